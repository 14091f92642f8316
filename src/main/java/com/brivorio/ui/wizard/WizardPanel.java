package com.brivorio.ui.wizard;

import com.brivorio.ui.KFrame;
import com.brivorio.ui.WrappedTextArea;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * A basic wizard panel having an area for wizard steps as a replacement
 * for the big area that other wizards display.  And of course there are
 * next/back/cancel/finish buttons
 *<p>
 * This is the basic component for wizards. You can also use the static 
 * functions <tt>showWizardDialog</tt> and <tt>showWizardFrame</tt> for more
 * basic behavior.
 *<p>
 * Use showWizardDialog if you want a dialog containing the wizard panel,
 * showWizardFrame for a frame of some preferred size.
 */
public class WizardPanel extends JComponent implements WizardModelListener {
    private JComponent stepPanel;
    private JLabel infoLabel;
	private ImageIcon infoIcon;
	private WrappedTextArea infoText;
    private JPanel infoPanel;
	
    private JPanel buttonPanel;
    private JButton nextButton;
    private JButton backButton;
    private JButton cancelButton;
    private JButton finishButton;
	
    private WizardModel model;

    /**
     * Used only when a step returns a null label.
     */
    private static final String NEXT_LABEL    = "Next >";
    private static final char   NEXT_MNEMONIC = 'N';

    private static final String BACK_LABEL    = "< Back";
    private static final char   BACK_MNEMONIC = 'B';

    private static final String CANCEL_LABEL    = "Cancel";
    private static final char   CANCEL_MNEMONIC = KeyEvent.VK_ESCAPE;

    private static final String FINISH_LABEL    = "Finish";
    private static final char   FINISH_MNEMONIC = KeyEvent.VK_ENTER;
	
    /**
     * The static method to run a wizard in a dialog.
     * @param owner the owner of the frame (may be null).
     * @param title the title of the wizard dialog.
     * @param model the model for this wizard.
     * @param modal true if the dialog should be modal, then the user
     * cannot run other windows of this application.
     * @return true if the wizard completed, or if the dialog is not modal.
     */
    public static boolean showWizardDialog(Component owner, String title,
                                           WizardModel model, 
                                           boolean modal) {
        // The panel registers with the model and calls initNotify() in its constructor, so the
        // first step is shown before the dialog exists.
        WizardPanel panel = new WizardPanel(model);
        // The dialog is parented to the owner's enclosing Frame, or to none if no enclosing Frame
        // is found.
        Frame parent = (Frame)SwingUtilities.getAncestorOfClass(
                Frame.class, owner);
        JDialog dialog = new JDialog(parent, title, modal);
		
        // A single cell with BOTH fill and weight 1.0 gives the panel all of the resizing.
        dialog.getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = gbc.weighty = 1.0;
        dialog.getContentPane().add(panel, gbc);
		
        // pack() runs first so that getSize() below returns the real size for centring.
        dialog.pack();
        if (parent != null) {
            Dimension pdim = parent.getSize();
            // Centres on the parent. For example, a 800x600 parent and a 400x300 dialog give
            // (200,150) relative to the parent, which is then converted to screen coordinates.
            Point p = new Point(pdim.width/2, pdim.height/2);
            Dimension dim = dialog.getSize();
            p.x -= dim.width/2;
            p.y -= dim.height/2;
            SwingUtilities.convertPointToScreen(p, parent);
            dialog.setLocation(p.x, p.y);
        }
		
        // Hides and disposes the dialog on cancel or finish and unregisters itself. For a modal
        // dialog, hiding is what lets setVisible(true) below return.
        model.addWizardModelListener(
            new WindowWizardListener(dialog) {
                public void wizardCancelled(WizardModelEvent evt) {
                    evt.getModel().removeWizardModelListener(this);
                    ((JDialog)getWindow()).setVisible(false);
                    getWindow().dispose();
                }
            
                public void wizardFinished(WizardModelEvent evt) {
                    evt.getModel().removeWizardModelListener(this);
                    ((JDialog)getWindow()).setVisible(false);
                    getWindow().dispose();
                }}
            );
		
        // if the user cancels the dialog, either finish or cancel
        // correctly.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        // Closing goes through the model rather than hiding the window directly. Finish is tried
        // first, then cancel. If the step vetoes, or neither is enabled, the window stays open.
        dialog.addWindowListener(
            new WindowAdapter() {
                private WizardModel wizardModel;
				
                {
                    wizardModel = model;
                }
				
                public void windowClosing(WindowEvent evt) {
                    if (wizardModel.getCurrentStep().isFinishEnabled()) 
                        wizardModel.finish();
                    else 
                        if (wizardModel.getCurrentStep().isCancelEnabled()) 
                            wizardModel.cancel();
                }
            	}
        	);
		
        // For a modal dialog, this blocks until the wizard listener hides it.
        dialog.setVisible(true);
		
        // A non-modal dialog returns at once, before any outcome, so the result only carries
        // meaning when modal.
        if (modal) 
            return (!model.isCancelled());
        else 
            return true;
    }
	
    /**
     * Take control of the thread for this wizard. If the wizard is modal
     * then this will return control only once the wizard is complete.
     * @param forWho the class for this wizard.
     * @param minSize the preferred size for the wizard panel (may be null).
     * @param model the model for this wizard.
     * @param modal whether or not to wait until the wizard is closed.
     * @return true if the wizard completed, or if it is not modal.
     * @see java.awt.Frame
     */
    public static boolean showWizardFrame(Class forWho, Dimension minSize,
                                          WizardModel model, 
                                          boolean modal) {
        JComponent panel = new WizardPanel(model);
        KFrame dialog = 
            new KFrame(forWho, null, new Rectangle(0,0,200,200), false);
		
        dialog.getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = gbc.weighty = 1.0;
        // Only the preferred size is set, and pack() then honours it. With null, the panel keeps
        // its own preferred size.
        if (minSize != null) 
            panel.setPreferredSize(minSize);
        dialog.getContentPane().add(panel, gbc);
		
        dialog.pack();
        // Centres on the whole screen, using the same arithmetic as showWizardDialog.
        Dimension pdim = Toolkit.getDefaultToolkit().getScreenSize();
        Point p = new Point(pdim.width/2, pdim.height/2);
        Dimension dim = dialog.getSize();
        p.x -= dim.width/2;
        p.y -= dim.height/2;
        dialog.setLocation(p.x, p.y);
		
        model.addWizardModelListener(
            new WindowWizardListener(dialog) {
                public void wizardCancelled(WizardModelEvent evt) {
                    evt.getModel().removeWizardModelListener(this);
                    // Hiding and notifyAll happen under the frame's monitor, so the modal wait
                    // below sees isVisible() false when it wakes.
                    synchronized (getWindow()) {
                        ((JFrame)getWindow()).setVisible(false);
                        getWindow().dispose();
                        getWindow().notifyAll();
                    }
                }
            
                public void wizardFinished(WizardModelEvent evt) {
                    evt.getModel().removeWizardModelListener(this);
                    synchronized (getWindow()) {
                        ((JFrame)getWindow()).setVisible(false);
                        getWindow().dispose();
                        getWindow().notifyAll();
                    }
                }
			}
        );
		
        // if the user cancels the dialog, either finish or cancel
        // correctly.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(
            new WindowAdapter() {
                private WizardModel wizardModel;
                {
                    wizardModel = model;
                }
                public void windowClosing(WindowEvent evt) {
                    if (wizardModel.getCurrentStep().isFinishEnabled()) 
                        wizardModel.finish();
                    else 
                        if (wizardModel.getCurrentStep().isCancelEnabled()) 
                            wizardModel.cancel();
                }
			}
        );
		
        dialog.setVisible(true);
        dialog.requestFocus();

        // The calling thread blocks in wait() until the listener's notifyAll. This must not run on
        // the event dispatch thread, which handles the buttons that end the wizard. The loop
        // re-checks isVisible() after every wakeup.
        if (modal) {
            synchronized (dialog) {
                while (dialog.isVisible()) {
                    try {
                        dialog.wait();
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                        // An interrupt ends the wait early and reports the current cancel state,
                        // even though the frame may still be showing.
                        return (!model.isCancelled());
                    }
                }
            }		
            return (!model.isCancelled());
        }
        else 
            return true;
    }
	
    /**
     * Construct a wizard panel which will display the current wizard step
     * that the model is designated.
     * The wizard model should be created with a current step and this wizard
     * panel will bring up its UI.
     * @param model the model for this panel.
     */
    public WizardPanel(WizardModel model) {
        // The sub-panels are built before registering and initNotify(). The first
        // wizardCurrentStepChanged event calls showStepUI and updateButtons, which use stepPanel
        // and the buttons.
        this.model = model;
        setLayout(new BorderLayout(2,2));
		
        add(getInfoPanel(),"West");
        add(getUIPanel(),"Center");
        add(getButtonPanel(),"South");
		
        model.addWizardModelListener(this);
        // Fires the first current-step event, which shows the first step and sets the buttons.
        // With no current step, nothing fires and the defaults remain.
        model.initNotify();
    }
	
    /**
     * Get the information panel for this wizard.  This is just a panel 
     * in which to lay out information for the wizard.
     * @return the wizard information panel
     */
    private JComponent getInfoPanel() {
        if (infoPanel == null) {
            // The icon is reused for Image info. The info panel stays empty until updateButtons
            // adds a component.
            infoIcon = new ImageIcon();
            infoLabel = new JLabel();
            infoLabel.setVerticalAlignment(SwingConstants.TOP);
            infoText = new WrappedTextArea("");
            infoPanel = new JPanel(new BorderLayout());
            infoPanel.setBackground(Color.white);
        }
        return infoPanel;
    }
	
    /**
     * Get the buttons panel for this wizard, holding the
     * back/next/cancel/finish buttons.
     * @return the wizard button panel
     */
    private JComponent getButtonPanel() {
        if (buttonPanel == null) {
            JPanel panel = new JPanel(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(2,0,2,0);
			
            //back button
            gbc.gridx       = 0;
            gbc.gridy       = 0;
            gbc.anchor      = GridBagConstraints.EAST;
            gbc.weightx     = 1.0;

            backButton = new JButton(BACK_LABEL);
            backButton.setMnemonic(BACK_MNEMONIC);
            // Starts disabled; the first updateButtons call sets the real state.
            backButton.setEnabled(false);
            panel.add(backButton,gbc);
			
            // next button
            gbc.gridx++;
            gbc.anchor    = GridBagConstraints.WEST;
            gbc.weightx   = .2;

            nextButton = new JButton(NEXT_LABEL);
            nextButton.setMnemonic(NEXT_MNEMONIC);
            panel.add(nextButton,gbc);
			
            // cancel button
            gbc.gridx++;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.weightx = .2;
            gbc.weightx = .2;
            // The 16-pixel left gap separates Cancel and Finish from Back and Next. Finish reuses
            // these constraints.
            gbc.insets = new Insets(0,16,0,2);

            cancelButton = new JButton(CANCEL_LABEL);
            cancelButton.setMnemonic(CANCEL_MNEMONIC);
            panel.add(cancelButton, gbc);
			
            // finish button
            gbc.gridx++;

            finishButton = new JButton(FINISH_LABEL);
            finishButton.setMnemonic(FINISH_MNEMONIC);
            panel.add(finishButton,gbc);
			
            // One listener dispatches on the source button. It ignores the model's return value,
            // because successful moves come back as model events.
            ActionListener listener = 
                new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        if (evt.getSource() == nextButton) {
                            model.next();
                        }
                        else 
                            if (evt.getSource() == backButton) {
                                model.back();
                            }
                            else 
                                if (evt.getSource() == finishButton) {
                                    model.finish();
                                }
                                else 
                                    if (evt.getSource() == cancelButton) {
                                        model.cancel();
                                    }
                    }
                };
            backButton.addActionListener(listener);
            nextButton.addActionListener(listener);
            cancelButton.addActionListener(listener);
            finishButton.addActionListener(listener);
			
            buttonPanel = new JPanel(new BorderLayout());
            buttonPanel.add(panel,BorderLayout.EAST);
        }
        return buttonPanel;
    }
	
    /**
     * Is the finish button visible.
     */
    private void setFinishVisible(boolean visible) {
        finishButton.setVisible(visible);
    }
	
    /**
     * Is the finish button enabled.
     */
    private void setFinishEnabled(boolean enabled) {
        finishButton.setEnabled(enabled);
    }
	
    /**
     * Label for the finish button.
     */
    private void setFinishLabel(String label) {
        finishButton.setText(label != null ? label : FINISH_LABEL);
    }
	
    /**
     * Is the cancel button visible.
     */
    private void setCancelVisible(boolean visible) {
        cancelButton.setVisible(visible);
    }
	
    /**
     * Is the cancel button enabled.
     */
    private void setCancelEnabled(boolean enabled) {
        cancelButton.setEnabled(enabled);
    }
	
    /**
     * Label for the cancel button.
     */
    private void setCancelLabel(String label) {
        cancelButton.setText(label != null ? label : CANCEL_LABEL);
    }
	
    /**
     * Is the next button visible.
     */
    private void setNextVisible(boolean visible) {
        nextButton.setVisible(visible);
    }
	
    /**
     * Is the next button enabled.
     */
    private void setNextEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
    }
	
    /**
     * Label for the next button.
     */
    private void setNextLabel(String label) {
        nextButton.setText(label != null ? label : NEXT_LABEL);
    }
	
    /**
     * Is the back button visible.
     */
    private void setBackVisible(boolean visible) {
        backButton.setVisible(visible);
    }
	
    /**
     * Is the back button enabled.
     */
    private void setBackEnabled(boolean enabled) {
        backButton.setEnabled(enabled);
    }
	
    /**
     * Label for the back button.
     */
    private void setBackLabel(String label) {
        backButton.setText(label != null ? label : BACK_LABEL);
    }
	
    /**
     * Get the UI panel for this wizard.  This will request the model
     * for all the steps and add all their UI elements to the panel.
     * If this is to be modified, then getInfoPanel should be modified.
     * @return the parent component for this wizard.
     */
    public JComponent getUIPanel() {
        // Built once. All step UIs are stacked in one area with OverlayLayout, and only the
        // current one is visible. Only the steps the model lists here are added up front.
        if (stepPanel == null) {
            stepPanel = new JPanel();
            stepPanel.setLayout(new OverlayLayout(stepPanel));
            Iterator iter = model.getSteps();
            while(iter.hasNext()) {
                WizardStep step = (WizardStep)iter.next();
                Component stepUI = step.getStepUI();
                stepPanel.add(stepUI);
            }
        }
        return stepPanel;
    }
	
    /**
     * Make the right panel appear, go through each panel, make
     * it visible if the current UI.
     * @param curUI the current wizard step UI.
     */
    private void showStepUI(Component curUI) {
        int numComponents = stepPanel.getComponentCount();
        boolean foundUI = false;
        for (int i=0; i<numComponents; i++) {
            Component ui = stepPanel.getComponent(i);
            // Matched by identity, which relies on getStepUI() returning the same component each
            // time.
            if (ui == curUI) {
                ui.setVisible(true);
                foundUI = true;
            }
            else
                ui.setVisible(false);
        }
        // A UI not listed by getSteps() is added on its first display. It stays in the panel
        // afterwards and is hidden like the others.
        if (!foundUI) {
            stepPanel.add(curUI);
            curUI.setVisible(true);
        }
    }
	
    /**
     * Important that when implementing some of these methods to make
     * sure you reset the properties of this wizard.
     * @see com.brivorio.ui.wizard.WizardModelListener#wizardStepStateChanged(com.brivorio.ui.wizard.WizardModelEvent)
     */
    public void wizardStepStateChanged(WizardModelEvent evt) {
        updateButtons();
    }
	
    /**
     * Important that when implementing some of these methods to make
     * sure you reset the properties of this wizard.
     * @see com.brivorio.ui.wizard.WizardModelListener#wizardCurrentStepChanged(com.brivorio.ui.wizard.WizardModelEvent)
     */
    public void wizardCurrentStepChanged(WizardModelEvent evt) {
        WizardStep curStep = model.getCurrentStep();
        // Requires a current step; the model fires this event only after setting one.
        showStepUI(curStep.getStepUI());
        updateButtons();
    }
	
    /**
     * Important that when implementing some of these methods to make
     * sure you reset the properties of this wizard.
     * @see com.brivorio.ui.wizard.WizardModelListener#wizardCancelled(com.brivorio.ui.wizard.WizardModelEvent)
     */
    public void wizardCancelled(WizardModelEvent evt) {
        // no-op
    }
	
    /**
     * Important that when implementing some of these methods to make
     * sure you reset the properties of this wizard.
     * @see com.brivorio.ui.wizard.WizardModelListener#wizardFinished(com.brivorio.ui.wizard.WizardModelEvent)
     */
    public void wizardFinished(WizardModelEvent evt) {
        // no-op
    }
	
    /**
     * Updates the buttons of this wizard.  This will simply query the
     * model and update the buttons and the information panel.
     */
    protected void updateButtons() {
        WizardStep curStep = model.getCurrentStep();
        setBackLabel(curStep.getBackLabel());
        setBackVisible(curStep.isBackVisible());
        setBackEnabled(curStep.isBackEnabled());
		
        setNextLabel(curStep.getNextLabel());
        setNextVisible(curStep.isNextVisible());
        setNextEnabled(curStep.isNextEnabled());
		
        setCancelLabel(curStep.getCancelLabel());
        setCancelVisible(curStep.isCancelVisible());
        setCancelEnabled(curStep.isCancelEnabled());
		
        setFinishLabel(curStep.getFinishLabel());
        setFinishVisible(curStep.isFinishVisible());
        setFinishEnabled(curStep.isFinishEnabled());

		Component infoComponent;
        // Info may be an Image, an Icon, a Component, or any other object, which is shown as its
        // toString() text. Null leaves the info area empty.
        Object info = model.getCurrentInfo();
		if (info == null)
			infoComponent = null;
		else if (info instanceof Image) {
			// Image info goes into the shared ImageIcon, replacing the previous image.
			infoIcon.setImage((Image)info);
        	infoLabel.setIcon(infoIcon);
			infoComponent = infoLabel;
		}
		else if (info instanceof Icon) {
        	infoLabel.setIcon((Icon)info);
			infoComponent = infoLabel;
		}
		else if (info instanceof Component) {
			infoComponent = (Component)info;
		}
		else {
			infoText.setText(info.toString());
			infoComponent = infoText;
		}
        // Cleared on every update so that only the current info is shown. A Component given as
        // info is moved into this panel.
        infoPanel.removeAll();
		if (infoComponent != null)
	        infoPanel.add(infoComponent,"Center");
        infoPanel.revalidate();
        infoPanel.repaint();
    }
}
