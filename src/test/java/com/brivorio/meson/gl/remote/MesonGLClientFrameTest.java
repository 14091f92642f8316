/*
 * Stands a plain listening socket in for the screen-cast server and checks that the thin client's
 * main, given that socket's address as codebase and protocol=tcp, connects and sends a log-on. The
 * slot byte must be below the connection count, and the log-on code must follow it.
 */
package com.brivorio.meson.gl.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.awt.Frame;
import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** The thin client's window, started on the address of a listening socket standing for the server. */
public class MesonGLClientFrameTest {

  @Test
  public void clientLogsOnAtTheAddressItIsGiven() throws Exception {
    // Port 0 takes a free port; the timeout makes accept fail after ten seconds rather than hang
    // if the client never connects.
    ServerSocket server = new ServerSocket(0);
    server.setSoTimeout(10000);
    MesonGLClientFrame.main(new String[] { "codebase=http://127.0.0.1:" + server.getLocalPort() + "/",
        "protocol=tcp" });
    Socket connection = server.accept();
    DataInputStream in = new DataInputStream(connection.getInputStream());
    assertTrue(in.read() < MesonGLSocketClient.CONN_COUNT);   // the connection's slot on one port
    assertEquals(MesonGLSocketClient.LOGON_REQUEST, in.readShort());
    connection.close();
    server.close();

    // The client's window is found by its first component, then stopped and disposed so it does
    // not outlive the test.
    Frame frames[] = Frame.getFrames();
    for (int i = 0; i < frames.length; i++)
      if (frames[i].getComponentCount() > 0 && frames[i].getComponent(0) instanceof MesonGLSocketClient) {
        ((Applet) frames[i].getComponent(0)).stop();
        frames[i].dispose();
      }
  }
}
