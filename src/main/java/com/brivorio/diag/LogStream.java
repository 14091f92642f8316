package com.brivorio.diag;

import com.brivorio.i18n.Translator;

import java.io.OutputStream;
import java.io.PrintStream;
import java.text.NumberFormat;

/**
 * <p>Print stream that prefixes output with a timestamp and thread
 * header and watches for exception messages.</p>
 */
public
class LogStream extends PrintStream {
  static long startTime = System.currentTimeMillis();
  static Runnable outOfMemoryHandler = null;

  public static void
      setOutOfMemoryHandler(Runnable handler) {
    outOfMemoryHandler = handler;
  }

  Thread lastThread;

  long lastTime;

  static private NumberFormat timeFormat = NumberFormat.getNumberInstance();

  static {
    timeFormat.setMaximumFractionDigits(3);
    timeFormat.setMinimumFractionDigits(1);
  }

  boolean
      writingHeader = false;

  private void
      writeHeader() {
      if ( writingHeader ) return;

    try {
      writingHeader = true;
      long now = System.currentTimeMillis();
      Thread cthread = Thread.currentThread();

      if ( (lastThread != cthread)
          || ((lastTime + 1000) < now) ) {
        // note this calls super.println explicitly, to prevent
        // recursion
        super.println();
      super.println(
          Translator.get(
            this.getClass(),
            "logHeader",
            timeFormat.format(
              0.001 * (now-startTime)
              ),
            cthread.getName()
            )
          );

        lastTime = now;
        lastThread = cthread;
      }
    }
    finally {
        writingHeader = false;
    }
  }

  private void checkMessage(String x) {
      if ( x == null ) return;

      if ( x.indexOf("Exception") != -1 ) {
          if ( !lastThread.getName().startsWith("Image Fetcher") ) {
              Log.getInstance().markException();
          }
      }
      if ( x.indexOf("Non-Java exception raised, not handled!") != -1 ) {
          Log.getInstance().clearException();
      }
    if ( x.indexOf("NullPointerException") != -1 ) {
        println("<><><><><><>");
        new Throwable().printStackTrace();
        println("<><><><><><>");
    }

    if ( !outOfMemoryHandled && (x.indexOf("OutOfMemoryError") != -1) ) {
        if ( outOfMemoryHandler != null ) {
            Runnable oomh = outOfMemoryHandler;
            outOfMemoryHandler = null;
            outOfMemoryHandled = true;

            System.gc();
            System.gc();
            new Thread(oomh).start();
        } else {
            System.exit(3);
        }
    }
  }

  private boolean
    outOfMemoryHandled;

  public
  LogStream(OutputStream out)
  {
    super(out);
  }

  public
  LogStream(OutputStream out, boolean aflush)
  {
    super(out, aflush);
  }

  /**
   * Print a boolean value.  The string produced by <code>{@link
   * java.lang.String#valueOf(boolean)}</code> is translated into bytes
   * according to the platform's default character encoding, and these bytes
   * are written in exactly the manner of the <code>{@link
   * #write(int)}</code> method.
   *
   * @param      b   The <code>boolean</code> to be printed
   */
  public synchronized void
  print(boolean b) {
    writeHeader();
    super.print(b);
  }

  /**
   * Print a character.  The character is translated into one or more bytes
   * according to the platform's default character encoding, and these bytes
   * are written in exactly the manner of the <code>{@link #write(int)}</code>
   * method.
   *
   * @param      c   The <code>char</code> to be printed
   */
  public synchronized void
  print(char c) {
    writeHeader();
    super.print(c);
  }

  /**
   * Print an array of characters.  The characters are converted into bytes
   * according to the platform's default character encoding, and these bytes
   * are written in exactly the manner of the <code>{@link #write(int)}</code>
   * method.
   *
   * @param      s   The array of chars to be printed
   *
   * @throws  NullPointerException  If <code>s</code> is <code>null</code>
   */
  public synchronized void
  print(char s[]) {
    writeHeader();
    super.print(s);
  }

  /**
   * Print a double-precision floating-point number.  The string produced by
   * <code>{@link java.lang.String#valueOf(double)}</code> is translated into
   * bytes according to the platform's default character encoding, and these
   * bytes are written in exactly the manner of the <code>{@link
   * #write(int)}</code> method.
   *
   * @param      d   The <code>double</code> to be printed
   */
  public synchronized void
  print(double d) {
      writeHeader();
    super.print(d);
  }

  /**
   * Print a floating-point number.  The string produced by <code>{@link
   * java.lang.String#valueOf(float)}</code> is translated into bytes
   * according to the platform's default character encoding, and these bytes
   * are written in exactly the manner of the <code>{@link #write(int)}</code>
   * method.
   *
   * @param      f   The <code>float</code> to be printed
   */
  public synchronized void
  print(float f) {
      writeHeader();
      super.print(f);
  }

  /**
   * Print an integer.  The string produced by <code>{@link
   * java.lang.String#valueOf(int)}</code> is translated into bytes
   * according to the platform's default character encoding, and these bytes
   * are written in exactly the manner of the <code>{@link #write(int)}</code>
   * method.
   *
   * @param      i   The <code>int</code> to be printed
   * @see        java.lang.Integer#toString(int)
   */
  public synchronized void
  print(int i) {
      writeHeader();
      super.print(i);
  }

  /**
   * Print a long integer.  The string produced by <code>{@link
   * java.lang.String#valueOf(long)}</code> is translated into bytes
   * according to the platform's default character encoding, and these bytes
   * are written in exactly the manner of the <code>{@link #write(int)}</code>
   * method.
   *
   * @param      l   The <code>long</code> to be printed
   * @see        java.lang.Long#toString(long)
   */
  public synchronized void
  print(long l) {
      writeHeader();
      super.print(l);
  }

  /**
   * Print an object.  The string produced by the <code>{@link
   * java.lang.String#valueOf(Object)}</code> method is translated into bytes
   * according to the platform's default character encoding, and these bytes
   * are written in exactly the manner of the <code>{@link #write(int)}</code>
   * method.
   *
   * @param      obj   The <code>Object</code> to be printed
   * @see        java.lang.Object#toString()
   */
  public synchronized void
  print(Object obj) {
      writeHeader();
      super.print(obj);
  }

  /**
   * Print a String.  The string is translated into bytes
   * according to the platform's default character encoding, and these bytes
   * are written in exactly the manner of the <code>{@link #write(int)}</code>
   * method.
   *
   * @param      s   The <code>String</code> to be printed
   */
  public synchronized void
  print(String s) {
      writeHeader();
      super.print(s);
      checkMessage(s);
  }

  /**
   * Terminate the current line by writing the line separator string.  The
   * line separator string is defined by the system property
   * <code>line.separator</code>, and is not necessarily a single newline
   * character (<code>'\n'</code>).
   */
  public synchronized void
  println() {
      writeHeader();
      super.println();
  }

  /**
   * Print a boolean and then terminate the line.  This method behaves as
   * though it invokes <code>{@link #print(boolean)}</code> and then
   * <code>{@link #println()}</code>.
   *
   * @param x The <code>boolean</code> to be printed
   */
  public synchronized void
  println(boolean x) {
      writeHeader();
      super.println(x);
  }

  /**
   * Print a character and then terminate the line.  This method behaves as
   * though it invokes <code>{@link #print(char)}</code> and then <code>{@link
   * #println()}</code>.
   *
   * @param x The <code>char</code> to be printed.
   */
  public synchronized void
  println(char x) {
      writeHeader();
      super.println(x);
  }

  /**
   * Print an array of characters and then terminate the line.  This method
   * behaves as though it invokes <code>{@link #print(char[])}</code> and then
   * <code>{@link #println()}</code>.
   *
   * @param x an array of chars to print.
   */
  public synchronized void
  println(char x[]) {
      writeHeader();
      super.println(x);
  }

  /**
   * Print a double and then terminate the line.  This method behaves as
   * though it invokes <code>{@link #print(double)}</code> and then
   * <code>{@link #println()}</code>.
   *
   * @param x The <code>double</code> to be printed.
   */
  public synchronized void
  println(double x) {
      writeHeader();
      super.println(x);
  }

  /**
   * Print a float and then terminate the line.  This method behaves as
   * though it invokes <code>{@link #print(float)}</code> and then
   * <code>{@link #println()}</code>.
   *
   * @param x The <code>float</code> to be printed.
   */
  public synchronized void
  println(float x) {
      writeHeader();
      super.println(x);
  }

  /**
   * Print an integer and then terminate the line.  This method behaves as
   * though it invokes <code>{@link #print(int)}</code> and then
   * <code>{@link #println()}</code>.
   *
   * @param x The <code>int</code> to be printed.
   */
  public synchronized void
  println(int x) {
      writeHeader();
      super.println(x);
  }

  /**
   * Print a long and then terminate the line.  This method behaves as
   * though it invokes <code>{@link #print(long)}</code> and then
   * <code>{@link #println()}</code>.
   *
   * @param x a The <code>long</code> to be printed.
   */
  public synchronized void
  println(long x) {
      writeHeader();
      super.println(x);
  }

  /**
   * Print an Object and then terminate the line.  This method behaves as
   * though it invokes <code>{@link #print(Object)}</code> and then <code>{@link
   * #println()}</code>.
   *
   * @param x The <code>Object</code> to be printed.
   */
  public synchronized void
  println(Object x) {
      writeHeader();
      super.println(x);
      if ( x != null ) checkMessage(x.toString());
  }

  /**
   * Print a String and then terminate the line.  This method behaves as
   * though it invokes <code>{@link #print(String)}</code> and then
   * <code>{@link #println()}</code>.
   *
   * @param x The <code>String</code> to be printed.
   */
  public synchronized void
  println(String x) {
      writeHeader();
      super.println(x);
      checkMessage(x);
  }

  public synchronized void
  write(byte buf[],
      int off, int len) {
      writeHeader();
      super.write(buf, off, len);
  }

  public synchronized void
  write(int b) {
      writeHeader();
      super.write(b);
  }
}
