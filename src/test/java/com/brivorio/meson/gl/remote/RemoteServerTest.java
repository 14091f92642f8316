package com.brivorio.meson.gl.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.gl.MesonGLApplet;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.junit.After;
import org.junit.Test;

/**
 * The screen-cast servers on loopback, as far as they go without a GL context: the render server
 * is made without a drawable and the GL applet without its constructor, which needs the JOGL
 * natives.
 */
public class RemoteServerTest {

  private final boolean httpTunneling = MesonApplet.HTTP_TUNNELING, singlePort = MesonApplet.SINGLE_PORT;
  private final int port = MesonGLRenderServer.PORT;
  private final int threadsX = MesonGLScreenCastEncoder.THREAD_COUNT_X, threadsY = MesonGLScreenCastEncoder.THREAD_COUNT_Y;

  @After
  public void putTheSettingsBack() {
    MesonApplet.HTTP_TUNNELING = httpTunneling;
    MesonApplet.SINGLE_PORT = singlePort;
    MesonGLRenderServer.PORT = port;
    MesonGLScreenCastEncoder.THREAD_COUNT_X = threadsX;
    MesonGLScreenCastEncoder.THREAD_COUNT_Y = threadsY;
  }

  private static MesonGLApplet glApplet() throws Exception {
    Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
    f.setAccessible(true);
    Object unsafe = f.get(null);
    return (MesonGLApplet) unsafe.getClass().getMethod("allocateInstance", new Class[] { Class.class })
        .invoke(unsafe, new Object[] { MesonGLApplet.class });
  }

  /** Starts a render server with the given protocol on a free port and waits until it listens. */
  private static int startServer(boolean httpTunneling) throws Exception {
    ServerSocket free = new ServerSocket(0);
    int port = free.getLocalPort();
    free.close();
    MesonApplet.HTTP_TUNNELING = httpTunneling;
    MesonGLRenderServer.PORT = port;
    new MesonGLRenderServer(glApplet(), "shaders/MesonPDFAreaAveraging.glsl",
        Blackboard.getInstance("RemoteServerTest"), null, 640, 480);
    for (int i = 0; i < 100; i++) {
      try {
        new Socket("127.0.0.1", port).close();
        return port;
      } catch (IOException notYet) {
        Thread.sleep(50);
      }
    }
    throw new IOException("server does not listen on " + port);
  }

  private static byte[] logon(long sessionID) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(MesonGLSocketClient.LOGON_REQUEST);
    out.writeLong(sessionID);
    return bytes.toByteArray();
  }

  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int c; (c = in.read()) != -1; ) out.write(c);
    in.close();
    return out.toString();
  }

  @Test
  public void httpServerAnswersAndTunnelsTheClientsRequests() throws Exception {
    int port = startServer(true);

    assertEquals("1", read(new URL("http://127.0.0.1:" + port + "/version").openStream()));
    // files are served from web/ only
    HttpURLConnection up = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/../pom.xml").openConnection();
    assertEquals(404, up.getResponseCode());

    // the thin client's log-on goes through PayloadEncoder and the URL, and is padded with 'A'
    // by the server (10 bytes give 14 characters)
    long before = System.currentTimeMillis();
    DataInputStream response = new HTTP_TunnelThread("127.0.0.1", port).sendRequestGetResponseDirect(logon(0), "tunnel");
    // a log-on opens a session named by the time, and tells the frame number
    long session = response.readLong();
    assertTrue(session >= before && session <= System.currentTimeMillis());
    assertEquals(0, response.readInt());
  }

  @Test
  public void httpServerClosesTheConnectionOfAFailedRequest() throws Exception {
    int port = startServer(true);
    Socket socket = new Socket("127.0.0.1", port);
    socket.setSoTimeout(3000);
    // without a GL context the applet has no PDF viewer, so the toolbar's request fails
    socket.getOutputStream().write("GET /pdfToolbar?action=nextpage HTTP/1.1\r\n\r\n".getBytes());
    try {
      while (socket.getInputStream().read() != -1) ;
    } catch (SocketTimeoutException open) {
      fail("the connection is left open");
    } catch (IOException reset) {
      // the server closes its sockets with linger 0
    }
    socket.close();
  }

  @Test
  public void socketServerKeepsTheClientsSessionOnEachConnection() throws Exception {
    MesonApplet.SINGLE_PORT = true;
    int port = startServer(false);
    // the client's connections come to the single port at once and name their slot in their
    // first byte; each logs on with the session the first one got
    Socket[] sockets = new Socket[MesonGLSocketClient.CONN_COUNT];
    for (int slot = sockets.length - 1; slot >= 0; slot--) {
      sockets[slot] = new Socket("127.0.0.1", port);
      sockets[slot].setSoTimeout(5000);
    }
    for (int slot = sockets.length - 1; slot >= 0; slot--) sockets[slot].getOutputStream().write(slot);
    long session = 0;
    for (int slot = 0; slot < sockets.length; slot++) {
      DataOutputStream out = new DataOutputStream(sockets[slot].getOutputStream());
      DataInputStream in = new DataInputStream(sockets[slot].getInputStream());
      out.write(logon(session));
      long answer = in.readLong();
      assertTrue(answer != 0);
      if (session != 0) assertEquals(session, answer);
      session = answer;
      out.writeShort(MesonGLSocketClient.ALIVE_REQUEST);
      out.writeLong(session);
      assertEquals(session, in.readLong());
    }
    for (int slot = 0; slot < sockets.length; slot++) sockets[slot].close();
  }

  @Test
  public void socketServerOutlivesAClientThatDropsBeforeNamingItsSlot() throws Exception {
    MesonApplet.SINGLE_PORT = true;
    int port = startServer(false);
    Socket dropped = new Socket("127.0.0.1", port);
    dropped.setSoLinger(true, 0);
    dropped.close();
    Thread.sleep(500);
    Socket socket = new Socket("127.0.0.1", port);
    socket.setSoTimeout(5000);
    socket.getOutputStream().write(0);
    socket.getOutputStream().write(logon(0));
    assertTrue(new DataInputStream(socket.getInputStream()).readLong() != 0);
    socket.close();
  }

  /** Encodes a key frame of four colour quarters, decodes it as the client does and draws it. */
  private static BufferedImage keyFrameThroughTheClient(int w, int h) throws IOException {
    int[] pixels = new int[w * h];
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++)
        pixels[y * w + x] = (y < h / 2 ? 0xff0000 : 0x0000ff) | (x < w / 2 ? 0 : 0x00ff00);
    byte[] frame = new MesonGLScreenCastEncoder(null, MesonGLScreenCastEncoder.JPEG_ENCODING, false)
        .encode(pixels, w, h, w, h, 1, true, false, -1, -1, 0, 1, 0, null, null, null, null);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
    in.readLong(); // session
    MesonGLScreenCastDecoder decoder = new MesonGLScreenCastDecoder();
    assertTrue(decoder.decode(in, false) > 0);
    BufferedImage drawn = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    decoder.drawImage(drawn.getGraphics(), 0, 0, 1);
    return drawn;
  }

  private static void assertColour(int expected, int actual) {
    for (int shift = 0; shift < 24; shift += 8)
      assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) < 48);
  }

  @Test
  public void keyFramesOfAnySizeAreDrawnWhole() throws Exception {
    // in four strips, of a size the strip count does not divide
    BufferedImage drawn = keyFrameThroughTheClient(301, 201);
    assertColour(0xff0000, drawn.getRGB(2, 2));
    assertColour(0xffff00, drawn.getRGB(298, 2));
    assertColour(0x0000ff, drawn.getRGB(2, 198));
    assertColour(0x00ffff, drawn.getRGB(298, 198));
    // in one strip
    MesonGLScreenCastEncoder.THREAD_COUNT_X = MesonGLScreenCastEncoder.THREAD_COUNT_Y = 1;
    drawn = keyFrameThroughTheClient(64, 48);
    assertColour(0xff0000, drawn.getRGB(2, 2));
    assertColour(0x00ffff, drawn.getRGB(61, 45));
  }
}
