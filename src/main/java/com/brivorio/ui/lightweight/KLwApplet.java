/*
 * Hosts a lightweight desktop inside an AWT applet and offers a modal AWT dialog for moving text
 * into the lightweight clipboard. init builds the desktop, its root panel and shared background,
 * and destroy tears them down, both under one lock on the class object with a static count of live
 * instances. The applet listens to its own focus, the desktop's mouse, and the dialog's window,
 * buttons and text area, so these handlers decide where focus goes and what the dialog leaves in
 * the clipboard. Static helpers build titled border panels from mixed content and find the
 * enclosing applet of any component.
 */
package com.brivorio.ui.lightweight;

import com.brivorio.i18n.Translator;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import org.zaval.lw.LayoutContainer;
import org.zaval.lw.Layoutable;
import org.zaval.lw.LwApplet;
import org.zaval.lw.LwBorder;
import org.zaval.lw.LwBorderLayout;
import org.zaval.lw.LwBorderPan;
import org.zaval.lw.LwClipboardMan;
import org.zaval.lw.LwComponent;
import org.zaval.lw.LwContainer;
import org.zaval.lw.LwDesktop;
import org.zaval.lw.LwFlowLayout;
import org.zaval.lw.LwFocusManager;
import org.zaval.lw.LwImgRender;
import org.zaval.lw.LwLabel;
import org.zaval.lw.LwLayout;
import org.zaval.lw.LwListLayout;
import org.zaval.lw.LwPaintManImpl;
import org.zaval.lw.LwPaintManager;
import org.zaval.lw.LwPanel;
import org.zaval.lw.LwPopupManager;
import org.zaval.lw.LwToolkit;
import org.zaval.lw.LwTooltipMan;
import org.zaval.lw.LwViewMan;

	public  class KLwApplet extends LwApplet
		implements FocusListener, MouseListener, ActionListener, WindowListener, KeyListener, ReadyCheck
	{
		private LwDesktop desktop;
		private LwPanel rootPanel;
		/**
		 * Shared by every instance and created lazily by getBg; destroy sets it to null, so the
		 * next getBg loads the image again.
		 */
		private static LwImgRender bgImage;
		/**
		 * Number of instances between init and destroy; it is only changed while holding the class
		 * lock, and destroy uses it to decide when global toolkit state is released.
		 */
		private static int openCount = 0;

		private TextArea clipboardArea;
		private Dialog clipboardDialog;
		private Label messageLabel;
		private Button selectAllButton, clearButton, pasteButton, cancelButton;
		/**
		 * Becomes true in start and is never reset, so isReady reports whether start has run at
		 * least once.
		 */
		private boolean ready;

		/**
		 * The string itself is used as a marker: makeBorderPanel compares layout and content
		 * entries to it by identity, so only this constant, not an equal string, starts a new row.
		 */
		public static final String NEW_LINE = "nl";
		public static final String FLOW_LAYOUT = "flowLayout";

		public KLwApplet() {
			setBackground(Color.gray);
			setForeground(Color.black);
		}

		/**
		 * Marks this applet as ready; called from start().
		 */
		protected void setReady() {
			this.ready = true;
		}
		public boolean isReady() {
			return ready;
		}

		public static LwImgRender getBg() {
			if(bgImage == null) {
				bgImage = new LwImgRender(LwToolkit.getImage(KLwApplet.class,"main_bg.gif"), 2);
			}
			return bgImage;
		}
                /**
                 * Cached class object that init and destroy lock on, so instances in the same
                 * class loader serialise setup and teardown.
                 */
                static Class appletClass;
		/**
		 * Builds an AWT BorderLayout holding the lightweight desktop, and inside it a
		 * border-laid-out desktop with rootPanel in the centre. It also switches the shared paint
		 * manager to double buffering.
		 */
		public void init() {
                  Class lock;
                  if (appletClass == null)
                  {
                    lock = loadClass("com.brivorio.ui.lightweight.KLwApplet");
                    appletClass = lock;
                  }
                  else
                    lock = appletClass;
	 	  synchronized(lock) {
			// Counted before any setup so destroy's decrement keeps the count balanced.
			openCount++;

			setLayout(new BorderLayout());
			desktop = LwToolkit.createDesktop();
			((LwPaintManImpl)LwPaintManager.manager).useDoubleBuffer(true);
			add("Center", (Component) desktop);
			// The applet watches its own focus, and the desktop's mouse entry, to pass focus on to
			// the desktop or to a showing clipboard dialog.
			addFocusListener(this);
			((Component)desktop).addMouseListener(this);
			rootPanel = new LwPanel();
			desktop.setLwLayout(new LwBorderLayout());
			desktop.add(LwBorderLayout.CENTER, rootPanel);
			LwViewMan vm = desktop.getViewMan(true);
			LwImgRender bg = getBg();
				vm.setBg(bg);
			vm.setBorder(new LwBorder(1));
		   }
		}

		public void start() {
			super.start();
			setReady();
		}

                /**
                 * Runs under the same class lock as init. It clears focus and dismantles the
                 * component tree before the references are dropped, and releases shared toolkit
                 * state only when the last live instance goes.
                 */
                public void destroy() {
		   Class lock;
                  if (appletClass == null)
                  {
                    lock = loadClass("com.brivorio.ui.lightweight.KLwApplet");
                    appletClass = lock;
                  }
                  else
                    lock = appletClass;
		  synchronized(lock) {
			System.err.println("KLwApplet.destroy is called by " + this.getClass());
			// Clearing focus first keeps the focus manager from holding a component of the tree
			// being dismantled below.
			LwFocusManager.manager.requestFocus(null);
			fullyDismantle(desktop);
			removeAll();
			desktop = null;
			rootPanel = null;
			if (clipboardDialog != null) {
			    clipboardDialog.dispose();
			    // The dialog is owned by the hidden Frame made in openClipboardExchangeWindow, so
			    // that frame is disposed as well.
			    if (clipboardDialog.getOwner() != null)
			        clipboardDialog.getOwner().dispose();
			    clipboardDialog = null;
			}
			bgImage = null;
			openCount--;
			// Uses <= 0 rather than == 0, so the toolkit flush and switching double buffering off
			// also happen if the count has gone below zero.
			if (openCount <= 0) {
			    LwToolkit.flush();
			    ((LwPaintManImpl) LwPaintManager.manager).useDoubleBuffer(false);
			}
                  }
                }



// dismantles the given Layoutable
		public void fullyDismantle(Layoutable c) {
			if (c == null) return;
			if (c instanceof LwComponent) {
				LwComponent lc = (LwComponent)c;
				try {
					LwTooltipMan.manager.removeTooltipInfo(lc);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				try {
					LwPopupManager.manager.setPopup(lc, null);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (c instanceof LayoutContainer) {
				LayoutContainer lc = (LayoutContainer) c;
				for (int i = 0; i < lc.count(); i++) {
					fullyDismantle(lc.get(i));
				}
			}
			if (c instanceof LwContainer) {
				LwContainer lc = (LwContainer) c;
				lc.removeAll();
			}
		}

		/**
		* This method returns the root panel placed in the desktop
		*/
		public LwPanel getRootPanel() {
			return rootPanel;
		}

		/**
		* Validates this AWT container and then the lightweight desktop
		*/
		public void validate() {
			super.validate();
			if (desktop != null)
			    desktop.validate();
		}


		/**
		 * When the clipboard dialog is showing it keeps focus and stays in front; otherwise focus
		 * goes on to the desktop component so lightweight components get key input.
		 */
		public void focusGained(FocusEvent e) {
			if (desktop == null) return;
			if (clipboardDialog != null && clipboardDialog.isShowing()) {
				clipboardDialog.toFront();
				clipboardArea.requestFocus();
			}
			else {
				((Component)desktop).requestFocus();
			}
		}

		public void focusLost(FocusEvent e) {
		}

		public void mouseClicked(MouseEvent e) {}
		public void mouseExited(MouseEvent e) {}
		public void mousePressed(MouseEvent e) {}
		public void mouseReleased(MouseEvent e) {}
		public void mouseEntered(MouseEvent e) {
			if (desktop == null) return;
			if (clipboardDialog != null && clipboardDialog.isShowing()) {
				clipboardDialog.toFront();
				clipboardArea.requestFocus();
			}
			else if ((e.getModifiers() & e.BUTTON1_MASK) == 0) {
				((Component)desktop).requestFocus();
			}
		}


		public boolean openClipboardExchangeWindow() {
			return openClipboardExchangeWindow("Clipboard Exchange", null, "Paste");
		}


		/**
		* Opens a modal dialog for putting text into the lightweight clipboard
		* Returns false if the dialog was cancelled
		* (the "Cancel" button, Escape, or closing the window)
		*/
		public boolean openClipboardExchangeWindow(String title, String message, String action) {
			if (clipboardDialog == null) {
				// The owner is a new hidden Frame. The title passed here is replaced by setTitle
				// on every call.
				clipboardDialog = new Dialog(new Frame(), "Clipboard Exchange", true);
				clipboardArea = new TextArea(3, 40);
				clipboardArea.addKeyListener(this);
				clipboardDialog.addWindowListener(this);

				clipboardDialog.setLayout(new BorderLayout());
				messageLabel = new Label("");
				clipboardDialog.add(messageLabel, BorderLayout.NORTH);
				clipboardDialog.add(clipboardArea, BorderLayout.CENTER);

				Panel buttons = new Panel();
				buttons.setLayout(new FlowLayout());
				selectAllButton = new Button("Select All");
				clearButton = new Button("Clear");
				pasteButton = new Button("Paste");
				cancelButton = new Button("Cancel");
				buttons.add(selectAllButton);
				buttons.add(clearButton);
				buttons.add(pasteButton);
				buttons.add(cancelButton);
				selectAllButton.addActionListener(this);
				clearButton.addActionListener(this);
				pasteButton.addActionListener(this);
				cancelButton.addActionListener(this);

				clipboardDialog.add(buttons, BorderLayout.SOUTH);
			}

			clipboardDialog.setTitle(title);
			if (message == null) messageLabel.setVisible(false);
			else {
				messageLabel.setVisible(true);
				messageLabel.setText(message);
			}
			pasteButton.setLabel(action);

			clipboardDialog.pack();

			// put it in the middle
			Point location = getLocationOnScreen();
			Dimension size = getSize();
			Dimension dialogSize = clipboardDialog.getSize();
			// Example: applet at screen (100, 50) sized 400x300 with a packed 300x100 dialog gives
			// x = 100 + 50 = 150 and y = 50 + 100 = 150; a dialog larger than the applet near the
			// screen edge is clamped to 0.
			location.x += (size.width - dialogSize.width) / 2;
			location.y += (size.height - dialogSize.height) / 2;
			if (location.x < 0) location.x = 0;
			if (location.y < 0) location.y = 0;
			clipboardDialog.setLocation(location);

			// Preloads the current lightweight clipboard contents and selects them, so typing
			// replaces them.
			String clip = (String) LwClipboardMan.manager.get();
			if (clip != null) {
				clipboardArea.setText(clip);
			}
			clipboardArea.selectAll();
			clipboardDialog.show();  // blocking modal call
			return LwClipboardMan.manager.get() != null;
		}

        private String getClipboardText() {
               String t;
               t = clipboardArea.getText();
               // Replaces each non-breaking space (U+00A0) with an ordinary space before the text
               // goes to the clipboard.
               t = t.replace('\u00a0',' ');
               return t;
        }
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == pasteButton) {
				// Hiding the modal dialog returns control to the blocked show() in
				// openClipboardExchangeWindow, which then reads the clipboard value stored on the
				// next line.
				clipboardDialog.hide();
				LwClipboardMan.manager.put(getClipboardText());
				clipboardArea.setText("");
			}
			else if (e.getSource() == selectAllButton) {
				clipboardArea.selectAll();
				clipboardArea.requestFocus();
			}
			else if (e.getSource() == clearButton) {
				clipboardArea.setText("");
				clipboardArea.requestFocus();
			}
			else if (e.getSource() == cancelButton) {
				clipboardDialog.hide();
				// Storing null is what makes openClipboardExchangeWindow return false.
				LwClipboardMan.manager.put(null);
				clipboardArea.setText("");
			}
		}

		public void windowOpened(WindowEvent e) {
			clipboardArea.requestFocus();
		}
		/**
		 * Closing the window counts as cancel: the clipboard is set to null and the text is
		 * cleared.
		 */
		public void windowClosing(WindowEvent e) {
			if (e.getSource() == clipboardDialog) {
				clipboardDialog.hide();
				LwClipboardMan.manager.put(null);
				clipboardArea.setText("");
			}
		}
		public void windowClosed(WindowEvent e) {}
		public void windowIconified(WindowEvent e) {}
		public void windowDeiconified(WindowEvent e) {}
		public void windowActivated(WindowEvent e) {
			if (e.getSource() == clipboardDialog && clipboardDialog.isShowing()) {
				clipboardDialog.toFront();
				clipboardArea.requestFocus();
			}
		}
		/**
		 * Keeps the showing dialog above other windows even when it loses activation.
		 */
		public void windowDeactivated(WindowEvent e) {
			if (e.getSource() == clipboardDialog && clipboardDialog.isShowing()) {
				clipboardDialog.toFront();
			}
		}

		public void keyPressed(KeyEvent e) {
			if (e.getSource() != clipboardArea) return;
			// Ctrl+Enter accepts like Paste, storing the area's text as it is; plain Enter falls
			// through and is handled by the text area.
			if (e.getKeyCode() == e.VK_ENTER && e.isControlDown()) {
				clipboardDialog.hide();
				LwClipboardMan.manager.put(clipboardArea.getText());
				clipboardArea.setText("");
			}
			// Escape cancels the same way as the Cancel button.
			if (e.getKeyCode() == e.VK_ESCAPE) {
				clipboardDialog.hide();
				LwClipboardMan.manager.put(null);
				clipboardArea.setText("");
			}
		}
		public void keyReleased(KeyEvent e) {}
		public void keyTyped(KeyEvent e) {}


// makes a border panel from a title  and array of panels, labels

	public static LwBorderPan makeBorderPanel(Class clazz, String title, Object[] content, Object layout) {
			LwBorderPan borderPanel = new LwBorderPan();
			borderPanel.setXAlignment(1);
			borderPanel.add(LwBorderPan.TITLE,
				new LwLabel(Translator.get(clazz, title)));
			LwPanel panel = new LwPanel();
			LwPanel subPanel = panel;
			if(layout == FLOW_LAYOUT) panel.setLwLayout(new LwFlowLayout());
			else
			  if (layout == NEW_LINE) {
				panel.setLwLayout(new LwListLayout());
				subPanel = new LwPanel();
				subPanel.setLwLayout(new LwBoxLayout(1));
				panel.add(subPanel);
			  }
			  else
			    if (layout instanceof LwLayout) panel.setLwLayout((LwLayout)layout);
			Object currentConstraint = null;
			for (int i = 0; i < content.length; i++) {
				if (content[i] == NEW_LINE) {
					subPanel  = new LwPanel();
					subPanel.setLwLayout(new LwBoxLayout(1));
					panel.add(subPanel);
				}
				else if (content[i] instanceof LwComponent) {
					subPanel.add(currentConstraint, (LwComponent) content[i]);
					currentConstraint = null;
				}
				else if (content[i] instanceof Float || content[i] instanceof Integer) {
					currentConstraint = content[i];
				}
				else {
					subPanel.add(
						currentConstraint,
						new LwLabel(Translator.get(clazz, content[i].toString())));
					currentConstraint = null;
				}
			}
	        panel.setInsets(1, 4, 2, 4);
			borderPanel.add(LwBorderPan.CENTER, panel);
			return borderPanel;
		  }




	/**
	 * Climbs AWT parents and lightweight parents alternately as needed, returning the first
	 * KLwApplet found or null when the chain ends or meets another kind of object.
	 */
	public static KLwApplet getLwAppletParent(Object o) {
		if(o == null) return null;
		if(o instanceof KLwApplet) return (KLwApplet)o;
		if(o instanceof Component) return getLwAppletParent(((Component)o).getParent());
		if(o instanceof LwComponent) return getLwAppletParent(((LwComponent)o).getLwParent());
		return null;
	}

            /**
             * Turns a ClassNotFoundException into a NoClassDefFoundError carrying it as cause, so
             * callers need no checked-exception handling.
             */
            static Class loadClass( String className )
            {
              try
                 { return Class.forName( className ); }

              catch ( final ClassNotFoundException t )
                 { throw (NoClassDefFoundError) new NoClassDefFoundError().initCause( t ); }
            }
}
