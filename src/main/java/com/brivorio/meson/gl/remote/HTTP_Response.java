/*
 * Builds complete HTTP/1.1 responses in a memory buffer and sends each one to the socket stream
 * with a single write and flush. write assembles the status line, connection and cache headers, a
 * content type chosen from the extension, an optional Content-Disposition, then the Content-Length
 * and the body. Callers may instead stage body bytes through getDataOutputStream and call close,
 * which sends them as a keep-alive response. Body sizes sent are added, in bits, to the shared
 * statistics object.
 */
package com.brivorio.meson.gl.remote;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class HTTP_Response
{
  private static Integer lock = new Integer(0);
  /**
   * Sequential id counter; each constructor call takes the next value.
   */
  private static int instanceCount = 0;
  private int instanceId = 0;
  /**
   * The mjpeg and boundary headers below are built from this value when the class initialises, so
   * later changes to it do not reach them.
   */
  public static String MJPEG_BOUNDARY = "mjpegboundary";
  public static final byte ctype[] = "Content-Type: text/html\r\n".getBytes();
  public static final byte js[] = "Content-Type: text/javascript\r\n".getBytes();
  public static final byte btype[] = "Content-Type: application/octet-stream\r\n".getBytes();
  public static final byte jtype[] = "Content-Type: application/x-java-archive\r\n".getBytes();
  public static final byte clength[] = "Content-Length: ".getBytes();
  public static final byte newline[] = "\r\n".getBytes();
  public static final byte doubleNewline[] = "\r\n\r\n".getBytes();
  public static final byte conkeep[] = "Connection: Keep-Alive\r\n".getBytes();
  public static final byte conclose[] = "Connection: close\r\n".getBytes();
  /**
   * Status text starts with a space so that, after httpVersion, the line reads "HTTP/1.1 200 OK".
   */
  public static final byte ok[] = " 200 OK\r\n".getBytes();
  public static final byte notFound[] = " 404 Not Found\r\n".getBytes();
  public static final byte serverVersion[] = "Acme v-OSK\r\n".getBytes();
  public static final byte httpVersion[] = "HTTP/1.1".getBytes();
  public static final byte nocache[] = "Cache-Control: no-cache\r\n".getBytes();
  public static final byte privateCache[] = "Cache-Control: private\r\n".getBytes();
  public static final byte jpeg[] = "Content-Type: image/jpeg\r\n".getBytes();
  public static final byte png[] = "Content-Type: image/png\r\n".getBytes();
  public static final byte gif[] = "Content-Type: image/gif\r\n".getBytes();
  public static final byte xml[] = "Content-Type: text/xml\r\n".getBytes();
  public static final byte mp4[] = "Content-Type: video/mp4\r\n".getBytes();
  public static final byte mpeg[] = "Content-Type: video/mpeg\r\n".getBytes();
  public static final byte pdf[] = "Content-Type: application/pdf\r\n".getBytes();
  
  public static final byte mjpeg[] = ("Content-Type: multipart/x-mixed-replace;boundary="+MJPEG_BOUNDARY+"\r\n").getBytes();
  public static final byte boundary[] = ("--"+MJPEG_BOUNDARY+"\r\n").getBytes();
  
  private DataOutputStream socketOut;
  private ByteArrayOutputStream buffer = new ByteArrayOutputStream(32*1024);
  private DataOutputStream bodyOut = new DataOutputStream(buffer);
  private MesonGLScreenCastStat stat;

  public HTTP_Response(DataOutputStream socketOut, MesonGLScreenCastStat stat) {
    this.socketOut = socketOut;
    this.stat = stat;
    instanceId = instanceCount++;
  }

  public DataOutputStream getDataOutputStream() {
    return bodyOut;
  }

  public void write(byte value[], String extension, String fileToken, boolean keepAlive) throws IOException
  {
    // Reset discards everything staged before, including bytes written through
    // getDataOutputStream. This is why close copies those bytes out before calling write.
    buffer.reset();
    bodyOut = new DataOutputStream(buffer);

    bodyOut.write(httpVersion);
    // A null value produces a 404 with no content type and Content-Length 0.
    bodyOut.write(value != null ? ok : notFound);
    if (keepAlive) {
      bodyOut.write(conkeep);
    }
    else {
      bodyOut.write(conclose);
    }
    if (fileToken == null)
      bodyOut.write(nocache);

    if (value != null) {
      // Matching is case-sensitive, so extension must be non-null here. jar, octet and any unknown
      // extension are sent as application/octet-stream.
      if (extension.equals("html") || extension.equals("htm"))
        bodyOut.write(ctype);
      else if (extension.equals("js"))
        bodyOut.write(js);
      else if (extension.equals("jar"))
        bodyOut.write(btype);
      else if (extension.equals("png"))
        bodyOut.write(png);
      else if (extension.equals("gif"))
        bodyOut.write(gif);
      else if (extension.equals("jpg") || extension.equals("jpeg"))
        bodyOut.write(jpeg);
      else if (extension.equals("pdf"))
        bodyOut.write(pdf);
      else if (extension.equals("xml"))
        bodyOut.write(xml);
      else if (extension.equals("mp4"))
        bodyOut.write(mp4);
      else if (extension.equals("mpeg"))
        bodyOut.write(mpeg);
      else
        bodyOut.write(btype);
    }
    if (fileToken != null) {
        // strip line breaks so the file name cannot inject extra header lines
        String contentDispositionLine = "Content-Disposition: inline; filename=" + fileToken.replace("\r", "").replace("\n", "")+"\r\n";
        bodyOut.write(contentDispositionLine.getBytes());
    }
    // For example, a 1500-byte body yields "Content-Length: 1500", a blank line and the bytes, and
    // adds 12000 bits to stat; header bytes are not counted.
    bodyOut.write(clength);
    if (value != null) {
      bodyOut.write(Integer.toString(value.length).getBytes());
      bodyOut.write(doubleNewline);
      bodyOut.write(value);
      stat.addBitsSent(value.length * 8);
    }
    else {
      bodyOut.write("0".getBytes());
      bodyOut.write(doubleNewline);
    }

    // Closing this stream leaves the ByteArrayOutputStream readable, and toByteArray returns a
    // copy of the whole response.
    bodyOut.close();
    socketOut.write(buffer.toByteArray());
    socketOut.flush();
  }

  /**
   * Copies the staged body bytes, then write resets the buffer and rebuilds it with headers
   * followed by those bytes. Any IOException is printed to standard output and rethrown.
   */
  public void close() throws IOException {
    try {
      bodyOut.close();
      byte data[] = buffer.toByteArray();
      write(data, "octet", null, true);
    } catch(IOException e) {
      e.printStackTrace(System.out);
      throw e;
    }
  }
}
