/*
 * Lists recent Log messages at or above a level chosen by radio buttons, refreshed every second by
 * a Swing Timer. refreshMessages reads the selected button and saves the level when it changes. It
 * rewrites a reusable pool of labels in order through updateLabel and drops any surplus. It stays
 * pinned to the bottom only if the view was already there. When Log has a file, a button opens its
 * full text through showLogFile.
 */
package com.brivorio.ui;

import com.brivorio.diag.Log;
import com.brivorio.i18n.Translator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;
import javax.swing.border.Border;

public class LogViewer extends KFrame {

    private JPanel contentPane;
    private JPanel levelPanel;
    private JPanel messagePanel;
    private JScrollPane scrollPane;
    /**
     * One button per Log level name, in Log's order; a button's index is the level value it
     * selects.
     */
    private JRadioButton[] levelButtons;
    /**
     * Pool of labels reused across refreshes; entry i is the i-th label added to messagePanel.
     */
    private Vector messageLabels = new Vector();
    private Border emptyBorder = BorderFactory.createEmptyBorder();
    private Border severeBorder = BorderFactory.createLineBorder(Color.black);
    
    /**
     * Index of the selected level; 0 shows no messages, and the stored value replaces the default
     * of 1.
     */
    private int filterLevel = 1;
    
    private boolean autoScroll = true;

    public LogViewer() {
        super(LogViewer.class, new Rectangle(525, 375, 495, 225));
       
        contentPane = (JPanel)getContentPane();

        levelPanel = new JPanel();
        levelPanel.setLayout(new BoxLayout(levelPanel, BoxLayout.X_AXIS));

        messagePanel = new JPanel();
        messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.Y_AXIS));
        
        scrollPane = new JScrollPane(messagePanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
     
        contentPane.add(levelPanel, BorderLayout.NORTH);
        contentPane.add(scrollPane, BorderLayout.CENTER);
        
        if( System.getProperty("os.name").startsWith("Mac") ) {
            JPanel buffer = new JPanel();
            buffer.setPreferredSize(new Dimension(15,15));
            contentPane.add(buffer, BorderLayout.SOUTH);
        }

        // If the stored level has no matching button, nothing starts selected, and the next
        // refresh resolves it to 0 and saves 0.
        filterLevel = 
            PropertyStore.getProperty(getClass().getName() + ".level", filterLevel);

        ButtonGroup bg = new ButtonGroup();
        String[] levels = Log.getInstance().getLevelNames();
        levelButtons = new JRadioButton[levels.length];
        for( int i = 0; i < levels.length; ++i ) {
            levelButtons[i]  = new JRadioButton(levels[i], i == filterLevel);
            bg.add(levelButtons[i]);
            levelPanel.add(levelButtons[i]);
            levelButtons[i].addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // The group also fires a deselection for the old button; only the selection
                    // triggers the immediate refresh.
                    if( e.getStateChange() == ItemEvent.SELECTED ) {
                        refreshMessages();
                        contentPane.revalidate();
                        contentPane.repaint();
                    }
                }
            });
        }
        
        if( Log.getInstance().getFilePath() != null ) {
            JButton detail = new JButton(Translator.get(getClass(), "viewDetail"));
            detail.addActionListener( new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    showLogFile();
                } 
            });
            levelPanel.add(detail);
        }

        // Runs regardless of changes, so new Log messages appear within about a second.
        new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refreshMessages();
            }
        }).start();
        
        validate();
    }

    private void refreshMessages() {
        try {
            JScrollBar vscroll = scrollPane.getVerticalScrollBar();
            // Measured before the labels change: true only when the view sits at the very bottom,
            // e.g. maximum 500, value 300, extent 200.
            autoScroll = (vscroll.getMaximum() == vscroll.getValue() + vscroll.getModel().getExtent());
            int selectedLevel = 0;
            for( int i = 0; i < levelButtons.length; ++i ) {
                if( levelButtons[i].isSelected() ) {
                    selectedLevel = i;
                }
            }
            if( selectedLevel != filterLevel ) {
                filterLevel = selectedLevel;
                PropertyStore.setProperty(getClass().getName() + ".level", filterLevel);
            }
            int cnt = 0;
            // A message passes when its level is at least the selected one; selected 2 shows
            // levels 2 and up, in Log's order.
            if( selectedLevel > 0 ) {
                Enumeration messages = Log.getInstance().getMessages();
                while( messages.hasMoreElements() ) {
                    Log.Message m = (Log.Message)messages.nextElement();
                    if( selectedLevel <= m.getLevel() ) {
                        updateLabel(cnt++, m);
                    }
                }
            }
            // Surplus labels must leave the panel before setSize drops their references; later
            // growth creates fresh labels.
            for( int j = cnt; j < messageLabels.size(); ++j ) {
                messagePanel.remove((JLabel)messageLabels.elementAt(j));
            }
            messageLabels.setSize(cnt);
            if( autoScroll ) {
                // Validating first makes the maximum include the new labels before jumping to the
                // bottom.
                scrollPane.validate();
                vscroll.setValue(vscroll.getMaximum() - vscroll.getModel().getExtent());
            }
            scrollPane.repaint();
        } catch( Exception ex ) {
            // errors during a refresh are ignored
        }
    }
    
    /**
     * Called with cnt counting up from 0, so the pool grows by at most one label per call. Serious
     * levels turn red, severe ones get a black border, and the tooltip shows the message age.
     */
    private void updateLabel(int cnt, Log.Message msg) {
        if( cnt >= messageLabels.size() ) {
            JLabel newLabel = new JLabel();
            messageLabels.addElement(newLabel);
            messagePanel.add(newLabel);
        }

        JLabel l = (JLabel)messageLabels.elementAt(cnt);
        
        int lvl = msg.getLevel();
        l.setForeground(  Log.isSerious(lvl) ? Color.red : Color.black);
        l.setBorder(      Log.isSevere(lvl)  ? severeBorder :  emptyBorder);
        l.setText(        msg.toString());
        l.setToolTipText( msg.getAge());
    }
    
    /**
     * Reads the file line by line, ending each line with a newline. On a read error, the message
     * is appended after any text already read, and the dialog, titled with the file path, still
     * opens at 800x600.
     */
    private void showLogFile() {
        String logFile = Log.getInstance().getFilePath();
        StringBuffer contents = new StringBuffer(10 * 1024);
        try {
		    BufferedReader rdr = new BufferedReader(new FileReader(logFile));
		    String line;
		    while( (line=rdr.readLine())!=null ) {
		        contents.append(line);
		        contents.append('\n');
		    }
		    rdr.close();
        } catch( final IOException ex ) {
            contents.append(ex.getMessage());
        }
        
        final JTextArea area = new JTextArea();
        area.setText(contents.toString());
        JScrollPane jsp = new JScrollPane(area);
        jsp.setPreferredSize(new Dimension(800, 600));
        Dialogs.showMessageDialog(jsp, logFile, JOptionPane.PLAIN_MESSAGE);
    }
}
