package com.brivorio.diag;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * <p>Output stream that forwards everything to a list of streams.</p>
 */
public
class MulticastOutputStream extends OutputStream {
  private Vector streams = new Vector(1);

  public
  MulticastOutputStream() {
  }

  public
  MulticastOutputStream(OutputStream out) {
    this();
    addOutput(out);
  }

  public void
  addOutput(OutputStream out) {
    streams.removeElement(out);
    streams.addElement(out);
  }


  /**
   * Writes the specified byte to every registered stream.
   *
   * @param      b the <code>byte</code>.
   * @exception  IOException  if an I/O error occurs.
   */
  public void
  write(int b)
      throws IOException {
    int count = streams.size();
    for ( int i = 0; i < count; i++ ) {
      ((OutputStream) streams.elementAt(i)).write(b);
    }
  }

  /**
   * Writes <code>b.length</code> bytes to every registered stream.
   *
   * @param      b the data to be written.
   * @exception  IOException  if an I/O error occurs.
   */
  public void
  write(byte[] b)
      throws IOException {
    int count = streams.size();
    for ( int i = 0; i < count; i++ ) {
      ((OutputStream) streams.elementAt(i)).write(b);
    }
  }

  /**
   * Writes <code>len</code> bytes from the specified byte array
   * starting at offset <code>off</code> to every registered stream.
   *
   * @param      b     the data.
   * @param      off   the start offset in the data.
   * @param      len   the number of bytes to write.
   * @exception  IOException  if an I/O error occurs.
   */
  public void
  write(byte[] b,
      int off,
      int len)
      throws IOException {
    int count = streams.size();
    for ( int i = 0; i < count; i++ ) {
      ((OutputStream) streams.elementAt(i)).write(b, off, len);
    }
  }

  /**
   * Flushes every registered stream.
   *
   * @exception  IOException  if an I/O error occurs.
   */
  public void
  flush()
      throws IOException {
    int count = streams.size();
    for ( int i = 0; i < count; i++ ) {
      ((OutputStream) streams.elementAt(i)).flush();
    }
  }

  /**
   * Closes every registered stream.
   *
   * @exception  IOException  if an I/O error occurs.
   */
  public void
  close()
      throws IOException {
    int count = streams.size();
    for ( int i = 0; i < count; i++ ) {
      ((OutputStream) streams.elementAt(i)).close();
    }
  }
}
