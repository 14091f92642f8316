/*
 * Writes log output to a new file and keeps recent messages in memory. The constructor creates a
 * uniquely named file under "logs", wraps it in a LogStream and points System.err and System.out
 * at it. record stores each message in a bounded list, prints it to that stream, and may raise a
 * Swing dialog or end the program. closeAndCopy appends the file to "appName.log" and echoes it to
 * the original console. The message list is guarded by synchronizing on itself, and
 * exceptionPending is set by markException and consumed when getMessages is called.
 */
package com.brivorio.diag;

import com.brivorio.i18n.Translator;
import com.brivorio.ui.Dialogs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * <p>Log that writes to a file and retains messages in memory.</p>
 */
public
class LogImpl extends Log {
  private File logFile;
  /**
   * consoleStream keeps the System.err that existed before redirection, so closeAndCopy can still
   * reach the real console.
   */
  private PrintStream logStream, consoleStream;

  /**
   * <p>Logged messages.</p>
   */
  private LinkedList messages = new LinkedList();

  /**
   * <p>Collects the current line of recorded bytes.</p>
   */
  StringBuffer lineBuffer = new StringBuffer();

  LogImpl() {
    // This must be captured before System.setErr below replaces it.
    consoleStream = System.err;

    try {
      File logDir = new File("logs");

      if ( !logDir.isDirectory() ) {
        logDir.mkdir();
      }

      boolean opened = false;

      // If a file with the generated name already exists, the loop retries with "-1", then "-2",
      // and so on after the milliseconds. The date is taken again on each try, and locking the
      // class keeps two instances in this JVM from racing for the same name.
      int serial = 0;
      synchronized ( LogImpl.class ) {
        do {
          logFile = new File(logDir,
              new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS" + (serial == 0?"":("-" + serial))).format(new Date()) + ".log");
          opened = logFile.createNewFile();

          if ( opened ) {
            logStream = new LogStream(new FileOutputStream(logFile));
          } else {
            serial++;
          }
        } while ( !opened );
      }

      // From here on, System.err and System.out writes pass through LogStream, which adds headers
      // and scans text for exceptions.
      System.setErr(logStream);
      System.setOut(logStream);
    } catch (IOException ex) {
      System.err.println("Unable to create log file...");
      ex.printStackTrace();
      // On failure, messages still print, but to the console instead of a file.
      logStream = System.err;
    } 
  }

  public
  String getFilePath() {
    return logFile.getAbsolutePath();
  }

  public void
  closeAndCopy() {
    try {
      // Closing first flushes the PrintStream, so the copy below reads the complete file.
      logStream.close();

      BufferedInputStream in = new BufferedInputStream(
          new FileInputStream(logFile));
      BufferedOutputStream out = new BufferedOutputStream(
          new FileOutputStream(super.appName + ".log", true));

      int c;

      while ( (c = in.read()) != -1 ) {
        out.write(c);
        consoleStream.write(c);
      }

      in.close();
      out.close();
      logFile.delete();
    } catch (Exception ex) {
    } 
  }

  /**
   * <p>Tracks whether or not an exception has occured recently.</p>
   */
  private boolean exceptionPending;

  /**
   * <p>Enumerates all of the messages.</p>
   *
   * @return an enumeration of log messages
   */
  public Enumeration
  getMessages() {
    synchronized ( messages ) {
      // Any pending exception warning is added before the snapshot is taken. The copy lets callers
      // iterate while other threads keep recording.
      addExceptionWarning();
      return new ListEnumeration(new LinkedList(messages));
    }
  }

  protected void
  record(int level, String msg) {
    addMessage(new Message(level, msg));
    logStream.println(msg);

    // Say messages alert only when alertOnWarnings is set, and shouts always alert. Trace and
    // whisper messages never alert.
    if ( level == LEVEL_SAY ) {
      if ( alertOnWarnings ) {
        alert(level, msg);
      }
    } else if ( level == LEVEL_SHOUT ) {
      alert(level, msg);
    }
  }

  /**
   * <p>Records bytes into the log.</p>
   *
   * @param buffer buffer of bytes to write
   * @param length number of bytes to write
   */
  void
  recordBytes(byte[] buffer, int length) {
    try {
      for ( int i = 0; i < length; i++ ) {
        // Byte 10 ends a line, and the collected text is recorded at whisper level. Other bytes
        // are read as ISO-8859-1 characters, and control bytes such as 13 are dropped.
        if ( buffer[i] == 10 ) {
          if ( lineBuffer != null ) {
            record(LEVEL_WHISPER, lineBuffer.toString());
          }

          lineBuffer.setLength(0);
        } else {
          char c = (char) (0xff & buffer[i]);

          if ( c >= ' ' ) {
            lineBuffer.append(c);
          }
        }
      }
    } catch (Exception ex) {
    }
  }

  void
  markException() {
    exceptionPending = true;
  }

  void clearException() { exceptionPending = false; }

  /**
   * <p>If an exception was logged recently, adds a warning message
   * unless the same warning was just added.</p>
   */
  void
  addExceptionWarning() {
    if ( !exceptionPending ) return;

    // The flag is cleared first, so one markException yields at most one warning.
    exceptionPending = false;

    String warnMsg = Translator.get(LogImpl.class, "exceptionWarning");

    synchronized ( messages ) {
      if ( messages.size() > 0 ) {
        Log.Message last = (Log.Message) messages.getLast();

        // sameAs is true only for identical text under one second old, so quick repeated calls do
        // not stack warnings.
        if ( last.sameAs(warnMsg) ) return;
      }

      addMessage(new Message(LEVEL_SAY, warnMsg));
    }
  }

  private void
  addMessage(Message m) {
    synchronized ( messages ) {
      messages.addLast(m);

      // One oldest entry is dropped per add. With logSize 250, the 251st message removes the
      // first.
      if ( messages.size() > logSize ) {
        messages.removeFirst();
      }
    }
  }

  private void
  alert(int level, String msg) {
    // In console mode no dialog is shown. A shout with terminateOnError copies the log out and
    // exits with status -1.
    if ( !showDialogs ) {
      if ( (level == LEVEL_SHOUT) && terminateOnError ) {
        Log.close();
        System.exit(-1);
      }

      return;
    }

    int colon = msg.indexOf(':');
    String title;

    // "Disk full: cannot save" gives the title "Disk full" and the message " cannot save". Text
    // without a colon gets the translated errorTitle.
    if ( colon == -1 ) {
      title = Translator.get(LogImpl.class, "errorTitle");
    } else {
      title = msg.substring(0, colon);
      msg = msg.substring(colon + 1);
    }

    // invokeLater shows the dialog on the Swing event thread without blocking the caller.
    SwingUtilities.invokeLater(new Alerter(level, msg, title));
  }

  private
  class Alerter implements Runnable {
    int level;
    String message;
    String title;

    public Alerter(int level, String message, String title) {
      this.level = level;
      this.message = message;
      this.title = title;
    }

    public void run() {
      if ( level == LEVEL_SHOUT ) {
        Dialogs.showMessageDialog(
            message, title,
            JOptionPane.ERROR_MESSAGE
        );
      } else {
        String[] options = {
            Translator.get(null, "ok"),
            Translator.get(LogImpl.class, "noMoreWarnings")
        };

        // Index 1 is the "noMoreWarnings" button, which turns off warning alerts for this log.
        if ( Dialogs.showOptionDialog(
                 message,
                 title,
                 JOptionPane.DEFAULT_OPTION,
                 JOptionPane.WARNING_MESSAGE,
                 null,
                 options,
                 options[0]
             )
             == 1 ) {
          LogImpl.this.setAlertOnWarnings(false);
        }
      }
    }
  }

  private
  class ListEnumeration implements Enumeration {
    private Iterator iterator;

    public ListEnumeration(List list) {
      iterator = list.iterator();
    }

    public boolean hasMoreElements() {
      return iterator.hasNext();
    }

    public Object nextElement() {
      return iterator.next();
    }
  }
}
