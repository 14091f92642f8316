/*
 * Shows a dialog with an optional icon, a message label, a 0..100 progress bar and an optional
 * Cancel button, and runs a task that reports through a progress meter. The dialog registers
 * itself in its own ProgressBroadcaster, so start and completed calls are mapped and downsampled
 * there before they reach progress here; other displays can be added to receive the same events.
 * Modal runs start an ExecuteThread once the window opens and block until that thread hides the
 * dialog, while modeless runs call the task directly. Warnings and errors are collected and
 * returned as an Enumeration, or null if there were none.
 */
package com.brivorio.ui.progress;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * ProgressDialog is a concrete implementation of the ProgressMeter
 * interface. It provides a JDialog implementation which clients can use to
 * display progress to their users.
 */

public class ProgressDialog extends JDialog implements ProgressMeter
{
    private JLabel iconLabel;
    private JPanel messagePanel;
    private JLabel messageLabel;
    private JProgressBar progressBar;
    private JButton cancelButton;
    /**
     * Set by cancel and read by isInterrupted, both synchronized on the dialog, because the task
     * polls this flag from the worker thread.
     */
    private boolean interrupted = false;
    private boolean modal = false;
    /**
     * Holds warning and error texts with their prefixes, in arrival order; it is cleared at each
     * execute.
     */
    private Vector errors = new Vector();
    private ProgressBroadcaster displays = new ProgressBroadcaster(this);
    /**
     * True from the moment a modal execute creates the worker until the first window-opened or
     * window-activated event starts it.
     */
    private boolean threaded = false;
    private ExecuteThread worker = null;

    /**
     * Bits that tell the update Runnables in progress and message which widgets to change.
     */
    protected static final int FLAG_TEXT = 1;
    protected static final int FLAG_VALUE = 2;
    protected static final int FLAG_FOREGROUND = 4;


    public ProgressDialog(Frame frame, String title, String message, Icon icon, boolean modal, boolean canCancel)
    {
        super(frame, title, modal);
        this.modal = modal;

        // Completed reports reach the bar at most once per 500 ms, unless progress has grown by at
        // least 1% of the task's subrange.
        displays.setInterval(500);
        getRootPane().setDoubleBuffered(false);

        Container pane = getContentPane();
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints con = new GridBagConstraints();
        // The same constraints object is reused for each component; GridBagLayout.setConstraints
        // copies it, so later changes don't affect components already added.
        pane.setLayout(gb);

        // icon
        if (icon != null) {
            con.anchor = GridBagConstraints.CENTER;
            con.fill = GridBagConstraints.NONE;
            con.insets.top = 5;
            con.insets.left = 5;
            con.insets.bottom = 5;
            con.insets.right = 0;
            con.gridx = 0;
            con.gridy = 0;

            iconLabel = new JLabel(icon);
            gb.setConstraints(iconLabel, con);
            pane.add(iconLabel);
        }

        // message, progress bar
        con.anchor = GridBagConstraints.CENTER;
        con.fill = GridBagConstraints.NONE;
        con.insets.top = 0;
        con.insets.left = 0;
        con.insets.bottom = 0;
        con.insets.right = 0;
        con.gridx = 1;
        con.gridy = 0;
        con.gridheight = 1;

        messagePanel = new JPanel(false);
        gb.setConstraints(messagePanel, con);
        pane.add(messagePanel);
        messagePanel.setLayout(new GridLayout(2, 1));

        // A null message becomes an empty label.
        if (message == null)
            message = "";

        messageLabel = new JLabel(message, SwingConstants.CENTER);
        messageLabel.setMinimumSize(new Dimension(300, 10));
        messagePanel.add(messageLabel);

        progressBar = new JProgressBar();
        progressBar.setMinimum(0);
        progressBar.setMaximum(100);
        progressBar.setValue(0);
        progressBar.setMinimumSize(new Dimension(300, 10));
        messagePanel.add(progressBar);

        // The panel is held at 300 by 35 so the two stacked rows keep a fixed size.
        messagePanel.setMinimumSize(new Dimension(300, 35));
        messagePanel.setPreferredSize(new Dimension(300, 35));

        // cancel button
        if (canCancel) {
            con.anchor = GridBagConstraints.CENTER;
            con.fill = GridBagConstraints.NONE;
            con.insets.top = 5;
            con.insets.left = 5;
            con.insets.bottom = 5;
            con.insets.right = 5;
            con.gridx = 0;
            con.gridy = 1;
            // Spans both columns, so the button sits below the icon and the message panel.
            con.gridwidth = 2;

            cancelButton = new JButton("Cancel");
            cancelButton.setActionCommand("Cancel");

            gb.setConstraints(cancelButton, con);
            pane.add(cancelButton);
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent action) {
                    if (action.getSource() == cancelButton)
                        cancel();
                }
            });
        }

        pack();
        setResizable(false);
    }


    /**
     * Only raises the flag; the task has to notice it through isInterrupted and stop on its own.
     */
    protected void cancel()
    {
        synchronized(this) {
            interrupted = true;
        }
        cancelButton.setEnabled(false);
    }


    /**
     * Takes a 0..1 fraction and clamps the truncated percent: 0.456 shows as 45 and 1.3 as 100.
     */
    public void progress(double prog)
    {
        // convert from 0..1 to 0..100
        int pc = (int)(prog * 100.0);
        if (pc > 100)
            pc = 100;
        else if (pc < 0)
            pc = 0;
        final int pc1 = pc;

        // Off the event thread, the update is queued with invokeLater. On the event thread, the
        // bar is set and painted at once with paintImmediately, because a task running on the
        // event thread would otherwise hold back normal repaints until it ends.
        new Runnable() {
            private int flags = FLAG_VALUE;
            private int value = pc1;
            private String text;
            private Color color;

            public void run() {
                if (SwingUtilities.isEventDispatchThread()) {
                    if ((flags & FLAG_VALUE) != 0)
                        progressBar.setValue(value);
                    if ((flags & FLAG_TEXT) != 0)
                        messageLabel.setText(text);
                    if ((flags & FLAG_FOREGROUND) != 0)
                        messageLabel.setForeground(color);
                    messagePanel.paintImmediately(0, 0, messagePanel.getWidth(), messagePanel.getHeight());
                } else {
                    // Reached only if run is called directly from another thread, since dispatch
                    // queues such calls instead.
                    System.err.println("Warning: progress reported to non-event dispatching thread.\n");
                }
            }

            public void dispatch(boolean blocking) {
                if (SwingUtilities.isEventDispatchThread()) {
                    run();
                } else {
                    if (blocking) {
                        try {
                            SwingUtilities.invokeAndWait(this);
                        } catch (Exception e) {
                            System.err.println("Exception: " + e);
                            e.printStackTrace();
                        }
                    } else {
                        SwingUtilities.invokeLater(this);
                    }
                }
            }
        }.dispatch(false);
    }


    /**
     * Warnings and errors are also recorded in errors with a prefix. For example, kind MSG_ERROR
     * with "disk full" colours the label red and records "Error: disk full". Unknown kinds show in
     * black and are not recorded.
     */
    public void message(String msg, int kind)
    {
        Color color = Color.black;
        switch (kind) {
        case MSG_INFO:
            color = Color.black;
            break;
        case MSG_WARNING:
            color = Color.blue;
            errors.addElement("Warning: " + msg);
            break;
        case MSG_ERROR:
            color = Color.red;
            errors.addElement("Error: " + msg);
            break;
        }
        final Color color1 = color;
        // Uses the same dispatch as progress, but changes only the label text and colour.
        new Runnable() {
            private int flags = FLAG_TEXT | FLAG_FOREGROUND;
            private int value;
            private String text = msg;
            private Color color = color1;

            public void run() {
                if (SwingUtilities.isEventDispatchThread()) {
                    if ((flags & FLAG_VALUE) != 0)
                        progressBar.setValue(value);
                    if ((flags & FLAG_TEXT) != 0)
                        messageLabel.setText(text);
                    if ((flags & FLAG_FOREGROUND) != 0)
                        messageLabel.setForeground(color);
                    messagePanel.paintImmediately(0, 0, messagePanel.getWidth(), messagePanel.getHeight());
                } else {
                    System.err.println("Warning: progress reported to non-event dispatching thread.\n");
                }
            }

            public void dispatch(boolean blocking) {
                if (SwingUtilities.isEventDispatchThread()) {
                    run();
                } else {
                    if (blocking) {
                        try {
                            SwingUtilities.invokeAndWait(this);
                        } catch (Exception e) {
                            System.err.println("Exception: " + e);
                            e.printStackTrace();
                        }
                    } else {
                        SwingUtilities.invokeLater(this);
                    }
                }
            }
        }.dispatch(false);
    }


    public void message(String msg)
    {
        message(msg, MSG_INFO);
    }


    public void title(String title)
    {
        setTitle(title);
    }


    public void post(Object obj)
    {
    }


    public synchronized boolean isInterrupted()
    {
        return interrupted;
    }


    /**
     * Tasks should report through this broadcaster, so that start and completed are mapped and
     * downsampled before they reach this dialog and any added displays.
     */
    public ProgressMeter meter()
    {
        return displays;
    }


    public void addProgressDisplay(ProgressDisplay display)
    {
        displays.addProgressDisplay(display);
    }


    public void removeProgressDisplay(ProgressDisplay display)
    {
        displays.removeProgressDisplay(display);
    }


    public void setInterval(int msec)
    {
        displays.setInterval(msec);
    }


    /**
     * Delegated so that the dialog itself can be handed to a task as the meter, as the modeless
     * static runs do.
     */
    public void start(String msg, double bpc, double epc)
    {
        displays.start(msg, bpc, epc);
    }


    public void completed(double pc)
    {
        displays.completed(pc);
    }


    /**
     * Shows a modeless dialog with Cancel and runs the task on the calling thread, so the task has
     * to poll isInterrupted to honour a cancel.
     */
    public static Enumeration newModelessInterruptableRun(ProgressTask task, Object[] args)
    {
        Frame frame = JOptionPane.getRootFrame();
        // An owner frame is created and installed when none is set.
        if (frame == null)
            JOptionPane.setRootFrame(frame = new Frame());
        ProgressDialog dialog = new ProgressDialog(frame, "Progress...", null, null, false, true);
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
        try {
            task.run(dialog, args);
        } finally {
            // Detaching the dialog from its own broadcaster stops further reports from reaching it
            // once it is disposed. The finally block closes the dialog even when the task throws.
            dialog.removeProgressDisplay(dialog);
            dialog.hide();
            dialog.dispose();
        }
        return dialog.getErrors();
    }


    /**
     * Same as the interruptable modeless run, but without a Cancel button.
     */
    public static Enumeration newBlockingRun(ProgressTask task, Object[] args)
    {
        Frame frame = JOptionPane.getRootFrame();
        if (frame == null)
            JOptionPane.setRootFrame(frame = new Frame());
        ProgressDialog dialog = new ProgressDialog(frame, "Progress...", null, null, false, false);
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
        try {
            task.run(dialog, args);
        } finally {
            dialog.removeProgressDisplay(dialog);
            dialog.hide();
            dialog.dispose();
        }
        return dialog.getErrors();
    }


    /**
     * Modal dialog without Cancel: execute returns only after the worker thread has run the task
     * and hidden the dialog.
     */
    public static Enumeration newSimpleRun(ProgressTask task, Object[] args)
    {
        Frame frame = JOptionPane.getRootFrame();
        if (frame == null)
            JOptionPane.setRootFrame(frame = new Frame());
        ProgressDialog dialog = new ProgressDialog(frame, "Progress...", null, null, true, false);
        dialog.setLocationRelativeTo(frame);
        dialog.execute(task, args);
        dialog.removeProgressDisplay(dialog);
        dialog.hide();
        dialog.dispose();
        return dialog.getErrors();
    }


    /**
     * Modal variant with a Cancel button; the task runs on an ExecuteThread.
     */
    public static Enumeration newInterruptableRun(ProgressTask task, Object[] args)
    {
        Frame frame = JOptionPane.getRootFrame();
        if (frame == null)
            JOptionPane.setRootFrame(frame = new Frame());
        ProgressDialog dialog = new ProgressDialog(frame, "Progress...", null, null, true, true);
        dialog.setLocationRelativeTo(frame);
        dialog.execute(task, args);
        dialog.removeProgressDisplay(dialog);
        dialog.hide();
        dialog.dispose();
        return dialog.getErrors();
    }


    public void execute(ProgressTask task)
    {
        execute(task, null);
    }


    public void execute(final ProgressTask task, final Object[] args)
    {
        // Errors from a previous execute are dropped.
        errors.removeAllElements();

        if (modal) {
            // The worker is only created here. processWindowEvent starts it once the dialog is
            // showing, because the modal setVisible below blocks until ExecuteThread hides the
            // dialog.
            worker = new ExecuteThread(this, task, meter(), args);
            threaded = true;
            if (SwingUtilities.isEventDispatchThread()) {
                try {
                    setVisible(true);
                } catch (Exception e) {
                }
            } else {
                try {
                    // invokeAndWait keeps the calling thread waiting until setVisible returns,
                    // that is, until the task has finished and the dialog is hidden.
                    SwingUtilities.invokeAndWait(new Runnable() {

                        public void run() {
                            setVisible(true);
                        }
                    });
                }
                catch (Exception e) {
                    System.err.println("Exception: " + e);
                    e.printStackTrace();
                }
            }
        } else {
            final Object[] fargs = {null, task, args};
            KRunnable worker = null;
            threaded = false;
            // Modeless: the task runs on the event thread right after the dialog is shown, so the
            // caller waits for the task, and progress repaints depend on paintImmediately.
            if (SwingUtilities.isEventDispatchThread()) {
                setVisible(true);
                ((ProgressTask)fargs[1]).run(meter(), (Object[])fargs[2]);
            } else {
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {

                        public void run() {
                            setVisible(true);
                            ((ProgressTask)fargs[1]).run(meter(), (Object[])fargs[2]);
                        }

                    });
                }
                catch (Exception e) {
                    System.err.println("Exception: " + e);
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Callers must check for null, which means there were no warnings or errors.
     */
    public Enumeration getErrors()
    {
        if (errors.size() == 0)
            return null;
        return errors.elements();
    }


    public void processWindowEvent(WindowEvent e)
    {
        if (e.getID() == WindowEvent.WINDOW_OPENED || e.getID() == WindowEvent.WINDOW_ACTIVATED) {
            // Activation can fire repeatedly, so clearing threaded first makes the worker start
            // only once.
            if (threaded && worker != null) {
                threaded = false;
                worker.start();
            }
        }
        super.processWindowEvent(e);
    }

}
