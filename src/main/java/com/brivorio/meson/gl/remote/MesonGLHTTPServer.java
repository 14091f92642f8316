/*
 * Runs a small HTTP server on the render server's port. A listening thread accepts sockets and
 * gives each one its own HTTPConnectionThread, which reads request lines in a loop and dispatches
 * on the first path segment of the URI. Input events and options go to the render server and are
 * answered with a small GIF. Tunnel requests decode a payload and run the binary session protocol
 * in processSession, mjpeg and screen requests pass the socket to the render server, and other
 * paths are served as files. Session ownership lives in currentSessionID through canAccept, and
 * client input refreshes lastActivityTime, which a headless watcher thread uses to exit the
 * process after inactivity.
 */
package com.brivorio.meson.gl.remote;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.gl.MesonGLApplet;
import com.brivorio.meson.gl.MesonGLProjector;
import com.brivorio.meson.gl.MesonGLWhiteboard;
import com.brivorio.meson.gl.pdf.MesonGLPDFViewer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.util.StringTokenizer;

/**
 * Implements Runnable so the constructor can run the accept loop in run() on a thread of its own.
 */
public class MesonGLHTTPServer implements Runnable, MesonGLServerInt
{
  /**
   * Returned as the body of the "version" request.
   */
  private static String version = "1";

  /**
   * Static switch for console tracing in the accept loop, every connection thread and
   * processSession.
   */
  public static boolean LOG = false;

  private MesonGLRenderServer renderServer;
  private Blackboard blackboard;
  private MesonGLApplet applet;
  /**
   * Zero means no session owns the server; set by logon and canAccept, cleared by logoff.
   */
  private long currentSessionID = 0;

  /**
   * Static, so every instance and the watcher thread share one timestamp; handlers refresh it on
   * client input.
   */
  private static long lastActivityTime;

  /**
   * The accept loop keeps running while this stays false.
   */
  private boolean stopped = false;
  /**
   * Incremented once per accepted connection; numbering starts at 0.
   */
  private static int connectionCounter = 0;
  private final String webRoot = "web";

  /**
   * Shared by all connection threads; sendDotGif fills it from the resource on first use and
   * reuses it afterwards.
   */
  private byte[] dotGifBytes;

  /**
   * Set by SIMULATE_TIMEOUT_REQUEST and cleared by the next writeFrameBytes, which then splits
   * that one frame.
   */
  private boolean splitNextWrite = false;

  /**
   * Changed only while synchronized on the server instance, and copied into the encoder's
   * THREADCOUNT after each change.
   */
  private int activeThreads = 0;

  public MesonGLHTTPServer(MesonGLRenderServer renderer, MesonGLApplet mesonGLApplet, Blackboard bb)
  {
    applet = mesonGLApplet;
    renderServer = renderer;
    blackboard = bb;

    // The constructor returns without waiting for the listening thread to bind the port.
    new Thread(this, "v-OSK HTTP Server Listening Thread ").start();

    // In headless presenter mode the clock starts at 0, so the server reads as idle until a client
    // acts; otherwise idle time is counted from construction.
    if (mesonGLApplet.isHeadlessPresenterMode())
    {
      lastActivityTime = 0;
    }
    else
      lastActivityTime = System.currentTimeMillis();
    // The inactivity watcher exists only in headless mode.
    if (MesonApplet.HEADLESS_MODE)
    {
      startHeadlessTimeoutWatcher();
    }
  }

  public void setActive()
  {
    lastActivityTime = System.currentTimeMillis();
  }

  public static long getLastActivityTime()
  {
    return lastActivityTime;
  }

  /**
   * Polls once per second. The elapsed time is divided by 1000 with integer division, so with a
   * timeout of 60 an idle time of 60.9 s gives 60 and keeps running, while 61.0 s gives 61 and
   * ends the process.
   */
  private void startHeadlessTimeoutWatcher()
  {
    new Thread(new Runnable()
    {
      public void run()
      {
        while (true)
        {
          try
          {
            // An interrupt only shortens this wait; the loop goes on.
            Thread.sleep(1000);
          }
          catch (InterruptedException ie)
          {
          }
          // The stat counts as active only if the last client input came less than one second ago.
          MesonGLRenderServer.stat.setActive(System.currentTimeMillis()
              - getLastActivityTime() < 1000);
          if ((System.currentTimeMillis() - getLastActivityTime()) / 1000 > MesonApplet.HEADLESS_MODE_TIMEOUT
              && !applet.isHeadlessPresenterMode())
          {
            System.err
                .println("Headless Meson process has been canceled due to client's inactivity. Timeout="
                    + MesonApplet.HEADLESS_MODE_TIMEOUT);
            // Ends the whole JVM with status 5; presenter mode never reaches this.
            System.exit(5);
          }
        }
      }
    }, "Headless Server Timeout Watcher Thread").start();
  }

  /**
   * Binds the port and accepts connections until stopped is set; an IOException from binding or
   * accepting ends this listening thread for good.
   */
  public void run()
  {
    ServerSocket service = null;
    System.err.println("v-OSK HTTP Server Listening Thread started on port "
        + MesonGLRenderServer.PORT);
    try
    {
      service = new ServerSocket(MesonGLRenderServer.PORT);
      service.setReuseAddress(true);

      while (!stopped)
      {
        Socket socket = service.accept();

        if (LOG)
          System.out.println("MesonGLHTTPServer socket accepted "
              + socket.getPort() + " from client host "
              + socket.getInetAddress().getHostAddress());

        // Each connection gets a new thread, with no cap on how many run at once.
        new HTTPConnectionThread(socket).start();
      }

    }
    catch (IOException ex)
    {
      ex.printStackTrace(System.err);
    }

  }

  /**
   * Serves one socket for as many requests as arrive on it; as an inner class it shares the
   * server's GIF cache, split flag and session state.
   */
  class HTTPConnectionThread extends Thread
  {
    private Socket socket;
    // set when the render server takes the socket over and closes it itself
    private boolean socketHandedOver;
    private DataInputStream input;
    private DataOutputStream output;

    /**
     * The 15 s read timeout makes readRequestLine return null on an idle keep-alive connection,
     * which ends the thread. A linger time of 0 makes close reset the connection at once.
     */
    public HTTPConnectionThread(Socket socket)
    {
      try
      {
        this.socket = socket;
        this.socket.setKeepAlive(true);
        this.socket.setTcpNoDelay(true);
        this.socket.setSoTimeout(15000);
        this.socket.setSoLinger(true, 0);
        this.socket.setSendBufferSize(MesonGLSocketClient.BUFFER_SIZE);
        this.socket.setReceiveBufferSize(8192);
        this.socket.setTrafficClass(MesonGLSocketClient.IPTOS_LOWDELAY);
      }
      catch (SocketException se)
      {
        se.printStackTrace(System.err);
      }
    }

    /**
     * Loads the GIF resource in 4096-byte chunks on first use, then sends the cached bytes as a
     * keep-alive gif response.
     */
    private void sendDotGif() throws Exception
    {
      if (dotGifBytes == null)
      {
        DataInputStream resourceStream = new DataInputStream(
            MesonGLHTTPServer.class.getResourceAsStream("dot.gif"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = resourceStream.read(chunk)) != -1)
          bytes.write(chunk, 0, n);
        dotGifBytes = bytes.toByteArray();
        resourceStream.close();
      }

      writeHttpResponse(output, dotGifBytes, "gif", null, true);
    }

    public void run()
    {
      // Registers this thread before any request work, so the encoder sees the current number of
      // open connections.
      synchronized (MesonGLHTTPServer.this)
      {
        activeThreads++;

        MesonGLScreenCastEncoder.THREADCOUNT = activeThreads;
      }

      try
      {
        int connNumber = MesonGLHTTPServer.nextConnectionNumber();

        if (LOG)
          System.out.println("HTTPConnectionThread " + connNumber
              + " started " + socket.getPort());

        input = new DataInputStream(socket.getInputStream());
        output = new DataOutputStream(socket.getOutputStream());

        String httpRequest;

        // Each pass handles one request; the loop ends when readRequestLine returns null or any
        // exception escapes to the catch below.
        while (true)
        {
          httpRequest = readRequestLine(input);

          if (httpRequest == null)
            break;

          // For "GET /mouse?x=10&y=20 HTTP/1.1", i is 3 and j is the space before HTTP. The
          // substring trims to "/mouse?x=10&y=20", and stripping the slash leaves
          // "mouse?x=10&y=20".
          int i = httpRequest.indexOf(" ");
          int j = httpRequest.indexOf(" ", i + 1);
          String uri = httpRequest.substring(i, j).trim();

          uri = uri.substring(1); // strip leading "/"

          // The example above becomes ["mouse", "x", "10", "y", "20", null, ...].
          String[] param = tokenizeUrl(uri);

          // These flags are static, so one iPad request switches the encoder to a 4x1 thread
          // layout for all connections. Any request without client=iPad turns P_FRAMES_HORIZ off
          // again.
          String client = renderServer.getParam(param, "client"); 
          if (client!=null && client.equalsIgnoreCase("iPad"))
          {
            MesonApplet.CLIENT_IS_iPAD = true;
            MesonGLScreenCastEncoder.THREAD_COUNT_X = 4;
            MesonGLScreenCastEncoder.THREAD_COUNT_Y = 1;
            
            String render = renderServer.getParam(param, "render"); 
            MesonGLScreenCastEncoder.P_FRAMES_HORIZ = render!=null && render.equalsIgnoreCase("gl");
          }
          else
          {
            MesonGLScreenCastEncoder.P_FRAMES_HORIZ = false;
          }

          // From here uri is the bare path with the query removed.
          uri = param[0];

          String filename = null;

          if (LOG)
            System.out.println("HTTP CON " + connNumber + " of "
                + activeThreads + " uri=" + uri);

          // Resends a cached frame by number. An unknown number gets a response with no content,
          // so the client is not left waiting.
          if (uri.equalsIgnoreCase("tunnelRetry"))
          {
            int retryFrameNo = renderServer.getIntParam(param, "frameNo");

            if (LOG)
              System.out.println("HTTP CON " + connNumber + " of "
                  + activeThreads + " tunnelRetry for frameNo=" + retryFrameNo);

            byte[] responseBytes = renderServer.getCachedFrame(retryFrameNo);

            if (responseBytes == null)
            {
              if (LOG)
                System.out
                    .println("***** Invalid retry frame number " + retryFrameNo);
              HTTP_Response response = new HTTP_Response(output,
                  MesonGLRenderServer.stat);
              response.write(null, null, null, true);
              response.close();
            }
            else
            {
              HTTP_Response response = new HTTP_Response(output,
                  MesonGLRenderServer.stat);
              writeFrameBytes(response.getDataOutputStream(), responseBytes);
              response.close();
            }

          }
          else if (uri.equalsIgnoreCase("tunnelMouse"))
          {
            // Mouse events sent through the tunnel are answered with an empty 200 header of length
            // 0.
            lastActivityTime = System.currentTimeMillis();
            renderServer.handleMouseRequest(decodeDataParam(param));

            writeOkHeader(output, true);
          }
          else if (uri.equalsIgnoreCase("tunnel"))
          {
            lastActivityTime = System.currentTimeMillis();

            // Once set, this global flag also makes later html pages announce the http protocol
            // and stops jpeg/screen requests from taking the socket over.
            MesonApplet.HTTP_TUNNELING = true;
            DataInputStream req = decodeDataParam(param);
            HTTP_Response response = new HTTP_Response(output,
                MesonGLRenderServer.stat);

            // The session writes into the response's stream; close() is called only after
            // processSession returns.
            processSession(connNumber, req, response.getDataOutputStream());

            response.close();

          }
          else if (uri.equalsIgnoreCase("jpeg")
              || uri.equalsIgnoreCase("screen"))
          {
            // The socket goes to the render server. Unless tunneling, it stays there, so this
            // thread must not close it, and the loop pauses 200 ms before reading the next line.
            renderServer.setSingleScreenRequest(socket, output, param);
            socketHandedOver = !MesonApplet.HTTP_TUNNELING;
            Thread.sleep(200);

          }
          else if (uri.equalsIgnoreCase("mouse"))
          {
            // The GIF is sent before the event is handled, so the client's reply does not wait on
            // the render server.
            sendDotGif();

            renderServer.handleMouseRequestMJPEG(param);
            renderServer.mouseEventArrived = true;

            lastActivityTime = System.currentTimeMillis();
          }
          else if (uri.equalsIgnoreCase("option"))
          {
            sendDotGif();

            // Expects option?quality=value, so the name sits in param[1] and the value in
            // param[2].
            if (param[1].equals("quality"))
              renderServer.setQuality(param[2]);

            lastActivityTime = System.currentTimeMillis();

          }
          else if (uri.equalsIgnoreCase("touch"))
          {
            sendDotGif();

            renderServer.handleTouchRequest(param);
            renderServer.mouseEventArrived = true;

            lastActivityTime = System.currentTimeMillis();
          }
          else if (uri.equalsIgnoreCase("touchBundle"))
          {
            sendDotGif();

            renderServer.handleBundledTouchRequest(param);
            renderServer.mouseEventArrived = true;

            lastActivityTime = System.currentTimeMillis();
          }
          else if (uri.equalsIgnoreCase("zoom3d"))
          {
            sendDotGif();

            renderServer.handleZoom3DRequest(param);

            lastActivityTime = System.currentTimeMillis();
          }
          else if (uri.equalsIgnoreCase("enable"))
          {
            // Only feature=pdftoolbar in headless mode and feature=smartzoom get the GIF; other
            // features get the empty connection-close response.
            if (param[1].equals("feature"))
            {
              if (param[2].equals("pdftoolbar"))
              {
                if (MesonApplet.HEADLESS_MODE)
                {
                  sendDotGif();
                  applet.setToolbarVisible(false);
                }
                else
                  writeResponse(output, null, null, null);
              }
              else if (param[2].equals("smartzoom"))
              {
                MesonGLRenderServer.SMART_ZOOM = true;
                sendDotGif();
              }
              else
                writeResponse(output, null, null, null);
            }

            lastActivityTime = System.currentTimeMillis();
          }
          else if (uri.equalsIgnoreCase("pdfToolbar"))
          {
            // For pdfToolbar?action=setpage&page=7, param[3] is "page" and param[4] is "7".
            // Actions not listed here do nothing beyond the GIF.
            sendDotGif();

            if (param[1].equals("action"))
            {
              MesonGLPDFViewer pdfViewer = applet.getPdfViewer();
              String action = param[2];

              if (action.equals("zoomin"))
              {
                pdfViewer.pageZoom();
              }
              else if (action.equals("firstpage"))
              {
                pdfViewer.pageHome();
              }
              else if (action.equals("prevpage"))
              {
                pdfViewer.pageUp();
              }
              else if (action.equals("nextpage"))
              {
                pdfViewer.pageDown();
              }
              else if (action.equals("lastpage"))
              {
                pdfViewer.pageEnd();
              }
              else if (action.equals("close"))
              {
                pdfViewer.close();
              }

              // gotopage
              else if (action.equals("setpage"))
              {
                int pageNo = Integer.parseInt(param[4]);
                pdfViewer.setCurrentPage(pageNo);
              }
            }

            lastActivityTime = System.currentTimeMillis();
          }
          else if (uri.equalsIgnoreCase("keyevent"))
          {
            sendDotGif();

            renderServer.handleKeyEvent(param);
            renderServer.mouseEventArrived = true;

            lastActivityTime = System.currentTimeMillis();
          }
          else if (uri.equalsIgnoreCase("keychar"))
          {
            sendDotGif();

            renderServer.handleKeyChar(param);
            renderServer.mouseEventArrived = true;

            lastActivityTime = System.currentTimeMillis();
          }
          else if (uri.equalsIgnoreCase("keypressed"))
          {
            sendDotGif();

            // keypressed, keytyped and keyreleased call handleKey with 0, 1 and 2 respectively.
            renderServer.handleKey(param, 0);
            renderServer.mouseEventArrived = true;

            lastActivityTime = System.currentTimeMillis();
          }
          else if (uri.equalsIgnoreCase("keytyped"))
          {
            sendDotGif();

            renderServer.handleKey(param, 1);
            renderServer.mouseEventArrived = true;

            lastActivityTime = System.currentTimeMillis();
          }
          else if (uri.equalsIgnoreCase("keyreleased"))
          {
            sendDotGif();

            renderServer.handleKey(param, 2);
            renderServer.mouseEventArrived = true;

            lastActivityTime = System.currentTimeMillis();
          }
          else if (uri.equalsIgnoreCase("dot"))
          {
            sendDotGif();

            renderServer.handleDot(param);
            renderServer.mouseEventArrived = true;

            lastActivityTime = System.currentTimeMillis();
          }
          else if (uri.equalsIgnoreCase("version"))
          {
            writeHttpResponse(output, getVersion().getBytes(), "bin", null,
                true);
          }
          else if (uri.equalsIgnoreCase("toolbar"))
          {
            // toolbar?status returns the projector's XML or an empty response when there is no
            // projector; every other toolbar call gets the GIF and acts on button or reset.
            if (param[1].equals("status"))
            {
              MesonGLProjector projector = applet.getProjector();

              if (projector == null)
                writeResponse(output, null, null, null);
              else
              {
                String res = projector.getToolbarStatusXML(false);
                writeHttpResponse(output, res.getBytes(), "xml", null, true);
              }
            }
            else
            {
              sendDotGif();

              renderServer.mouseEventArrived = true;
              lastActivityTime = System.currentTimeMillis();

              MesonGLWhiteboard whiteboard = applet.getWhiteboard();

              if (param[1].equals("button"))
              {
                // A button press is dropped when no whiteboard exists.
                if (whiteboard != null) whiteboard.getToolbar()
                    .simulateButtonPressed(param[2]);

              }
              else if (param[1].equals("reset"))
              {
                applet.getProjector().resetPresenter();
              }
            }

          }
          else if (uri.equalsIgnoreCase("mjpeg"))
          {
            // Switches the socket to streaming settings with a shorter 3 s timeout, then writes
            // the response header directly with no length, since frames follow without end.
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(3000);
            socket.setSendBufferSize(renderServer.MJPEG_BUFFER_SIZE);
            socket.setTrafficClass(MesonGLSocketClient.IPTOS_LOWDELAY);

            output.write(HTTP_Response.httpVersion);
            output.write(HTTP_Response.ok);
            output.write(HTTP_Response.serverVersion);
            output.write(HTTP_Response.conkeep);
            output.write(HTTP_Response.privateCache);
            output.write(HTTP_Response.mjpeg);
            output.flush();

            renderServer.setMJPEGRequest(socket, param);
            // The render server now owns the socket and streams frames to it, so this thread will
            // not close it.
            socketHandedOver = true;
          }
          else
          {
            // "pdf" serves the applet's current document; a "file:" prefix is stripped, so
            // "file:/docs/a.pdf" becomes "/docs/a.pdf".
            if (uri.equalsIgnoreCase("pdf"))
            {
              filename = applet.getPdfDocument();

              if (filename != null && filename.startsWith("file:"))
                filename = filename.substring("file:".length());
              if (filename == null)
              {
                writeResponse(output, null, null, null);
                continue;
              }
            }
            else
            {
              // Other paths resolve under the "web" folder, relative to the process's working
              // directory.
              filename = webRoot + File.separator + uri;
            }

            File file = new File(filename);
            // paths leaving the web root are not served
            if (!file.exists() || !file.canRead() || file.isDirectory()
                || uri.indexOf("..") != -1)
            {
              // Rejected paths get the empty response with keepAlive false.
              writeResponse(output, null, null, null);
            }
            else
            {
              // Reads the whole file at once into a buffer sized by its length.
              byte[] buffer = new byte[(int) file.length()];
              DataInputStream fstr = new DataInputStream(new FileInputStream(
                  file));

              fstr.readFully(buffer);
              fstr.close();

              // "web/index.HTML" gives "html". With no dot, lastIndexOf gives -1 and the whole
              // path becomes the extension.
              String ext = filename.toLowerCase().substring(
                  filename.lastIndexOf(".") + 1);

              // Inserts a protocol param before the first closing applet tag: "http" when
              // tunneling, otherwise "tcp".
              if (ext.equalsIgnoreCase("html"))
              {
                String html = new String(buffer);
                int j0 = html.toLowerCase().indexOf("</applet>");
                if (j0 != -1)
                {
                  String prot = (MesonApplet.HTTP_TUNNELING ? "http" : "tcp");
                  html = html.substring(0, j0) + "<param name=\"protocol\" value=\""
                      + prot + "\">\n" + html.substring(j0);
                  buffer = html.getBytes();

                }
              }

              if (LOG)
                System.out.println("writeResponse " + filename
                    + " buffer.length=" + buffer.length + " to host "
                    + socket.getInetAddress().getHostAddress());

              // File responses are sent with keepAlive false.
              writeResponse(output, buffer, ext, null);
            }
          }
        }
      }
      catch (Exception io)
      {
        // Any failure, including a malformed request line, ends this connection.
        io.printStackTrace(System.err);
      }

      // A handed-over socket belongs to the render server and is closed there.
      if (!socketHandedOver)
      {
        try
        {
          socket.close();
        }
        catch (IOException ie)
        {
        }
      }

      // Unregisters the thread under the same lock used at start, keeping the encoder's count in
      // step.
      synchronized (MesonGLHTTPServer.this)
      {
        activeThreads--;
        MesonGLScreenCastEncoder.THREADCOUNT = activeThreads;
      }

      if (LOG)
        System.out.println("HTTPConnectionThread "
            + MesonGLHTTPServer.getConnectionCount() + " ended "
            + socket.getPort());

    }
  }

  /**
   * Reads packets from the decoded payload, each a short type and a long session id followed by
   * type-specific data. Auxiliary packets change a setting and loop to read the next packet.
   * Screen, logon and logoff end the call with true, and a rejected session ends it with false.
   */
  private boolean processSession(int connNumber, DataInputStream socketInput,
      DataOutputStream socketOutput) throws IOException
  {
    int requestType;

    boolean auxPacket = false;

    while (true)
    {
      requestType = socketInput.readShort();

      if (LOG)
        System.out.println("requestType=" + requestType);

      long requestSessionID = socketInput.readLong();

      // Rejected when another live session owns the server or the render server is in MJPEG mode.
      if (!canAccept(requestSessionID) || renderServer.MJPEG)
      {
        if (LOG)
          System.out.println("Session REJECTED");

        // A session id of 0 tells the client it was refused.
        socketOutput.writeLong(0);

        return false;
      }

      renderServer.stat.setActive(true);

      // Each auxiliary type flips a global setting or records client data, then sets auxPacket so
      // the loop reads the packet after it.
      if (requestType == MesonGLSocketClient.JAVA_1_REQUEST)
      {
        MesonApplet.HEADLESS_CLIENT_IS_JAVA_1 = true;
        auxPacket = true;
      }
      else if (requestType == MesonGLSocketClient.AUDIO_LATENCY)
      {
        float audioLatency = socketInput.readFloat();

        applet.setAudioLatency(audioLatency);
        auxPacket = true;
      }
      else if (requestType == MesonGLSocketClient.SIMULATE_TIMEOUT_REQUEST)
      {
        splitNextWrite = true;
        auxPacket = true;
      }
      else if (requestType == MesonGLSocketClient.BENCHMARKING_REQUEST)
      {
        applet.benchmarkingMode = !applet.benchmarkingMode;
        auxPacket = true;
      }
      else if (requestType == MesonGLSocketClient.DYNAMIC_PROGRESSIVE_REQUEST)
      {
        renderServer.encoder
            .setProgressive(!MesonGLScreenCastEncoder.PROGRESSIVE_ENCODING);
        auxPacket = true;
      }
      else if (requestType == MesonGLSocketClient.ADVANCE_ENCODING)
      {
        renderServer.ADVANCE_ENCODING = !renderServer.ADVANCE_ENCODING;
        auxPacket = true;
      }
      else if (requestType == MesonGLSocketClient.LOW_QUALITY_REQUEST)
      {
        // Toggles between 90 and 80; any value other than 90 becomes 90.
        if (MesonGLScreenCastDecoder.JPEG_QUALITY == 90)
        {
          MesonGLScreenCastDecoder.JPEG_QUALITY = 80;
        }
        else
        {
          MesonGLScreenCastDecoder.JPEG_QUALITY = 90;
        }
        auxPacket = true;
      }
      else if (requestType == MesonGLSocketClient.PFRAME_REQUEST)
      {
        MesonGLScreenCastEncoder.USE_P_FRAMES = !MesonGLScreenCastEncoder.USE_P_FRAMES;
        auxPacket = true;
      }
      else if (requestType == MesonGLSocketClient.LIMIT_FPS_REQUEST)
      {
        MesonGLRenderServer.LIMIT_FPS = !MesonGLRenderServer.LIMIT_FPS;
        auxPacket = true;
      }
      else if (requestType == MesonGLSocketClient.SCREEN_REQUEST)
      {
        auxPacket = false;

        // A pending log message goes out once, ahead of the frame: the LOG_ACTION marker, a short
        // length, then the bytes. Clearing it afterwards keeps it from being sent again.
        if (MesonApplet.HEADLESS_MODE_LOG_ACTION != null) {
          socketOutput.writeLong(MesonGLSocketClient.LOG_ACTION);

          byte[] msgBytes = MesonApplet.HEADLESS_MODE_LOG_ACTION.getBytes();
          socketOutput.writeShort(msgBytes.length);
          socketOutput.write(msgBytes);
          
          MesonApplet.HEADLESS_MODE_LOG_ACTION = null;
        }

        MesonGLRenderServer.Request request = new MesonGLRenderServer.Request();

        // The request reads its own fields from the payload; request.responseBytes is written only
        // after setRequest has returned.
        request.read(connNumber, socketInput, socketOutput);

        renderServer.setRequest(request);

        writeFrameBytes(socketOutput, request.responseBytes);

        if (LOG)
          System.out.println(blackboard.getTimeMicros() + " HTTPThread "
              + connNumber + " ends sending frame="
              + HTTP_TunnelThread.frameNo(request.responseBytes) + " " + request.responseBytes.length
              + " bytes");
      }
      else if (requestType == MesonGLSocketClient.LOGON_REQUEST)
      {
        // Logon takes a new session id from the clock and resets the render server's first-frame
        // state. The reply is the id followed by the current frame number.
        currentSessionID = System.currentTimeMillis();

        renderServer.FIRST_FRAME = 3;
        renderServer.responseBytes = null;

        socketOutput.writeLong(currentSessionID);
        socketOutput.writeInt(renderServer.getFrameNo());

        MesonGLZoom3D.resetDepthMap();

        // A hidden toolbar with an enabled client-side toolbar is marked changed, so the new
        // session gets its status.
        if (MesonGLApplet.isToolbarHidden()
            && MesonGLApplet.getClientSideToolbar().isEnabled())
          MesonGLApplet.getClientSideToolbar().setStatusChanged();
      }
      else if (requestType == MesonGLSocketClient.LOGOFF_REQUEST)
      {
        // Clearing the id lets canAccept take any session next.
        currentSessionID = 0;

        return true;
      }

      // An unrecognized type leaves auxPacket as the previous packet set it.
      if (!auxPacket)
      {
        return true;
      }

    }
  }

  /**
   * Returns the first line and skips the headers up to the blank line or end of stream. End of
   * stream, a read timeout or any IOException gives null.
   */
  private String readRequestLine(DataInputStream socketInput)
  {
    try
    {
      String firstLine = socketInput.readLine();

      if (firstLine == null)
      {
        return null;
      }

      String line = null;

      do
      {
        line = socketInput.readLine();

        if (line == null) break;

      }
      while (!(line.length() == 0));

      return firstLine;

    }
    catch (IOException ie)
    {
      if (LOG)
        ie.printStackTrace(System.out);
    }

    return null;
  }

  /**
   * Splits on ?, &, = and space into 128 fixed slots: the path, then name and value pairs.
   * StringTokenizer skips empty tokens, so "x=&y=2" gives x, y, 2, and an empty path makes
   * nextToken throw.
   */
  private String[] tokenizeUrl(String url)
  {
    int parCount = 0;

    String[] param = new String[128];

    StringTokenizer tokens = new StringTokenizer(url, "?&= ");

    param[parCount++] = tokens.nextToken(); // URL

    while (tokens.hasMoreTokens())
    {
      param[parCount++] = tokens.nextToken(); // parname

      if (tokens.hasMoreTokens()) param[parCount++] = tokens.nextToken(); // parvalue
    }

    // A null after the last token lets lookups stop there.
    param[parCount] = null;

    return param;
  }

  /**
   * Takes the "data" parameter, URL-decodes it and pads it with "A" until its length is a multiple
   * of 4, so length 10 gains two characters. The result is decoded into a stream.
   */
  private DataInputStream decodeDataParam(String[] param)
  {
    String base64data = renderServer.getParam(param, "data");
    try
    {
      base64data = URLDecoder.decode(base64data);
    }
    catch (Exception ex)
    {
      ex.printStackTrace(System.err);
    }

    while ((base64data.length() % 4) != 0)
      base64data = base64data + "A";

    byte[] data = PayloadEncoder.decode(base64data);

    return new DataInputStream(
        new ByteArrayInputStream(data));
  }

  /**
   * Builds the whole header in memory and sends it in one write and flush, with Content-Length 0.
   */
  private void writeOkHeader(DataOutputStream socketOutput, boolean keepAlive)
      throws IOException
  {
    ByteArrayOutputStream bstr = new ByteArrayOutputStream();
    DataOutputStream dstr = new DataOutputStream(bstr);

    dstr.write(HTTP_Response.httpVersion);
    dstr.write(HTTP_Response.ok);
    dstr.write(HTTP_Response.serverVersion);
    dstr.write(HTTP_Response.btype);

    if (keepAlive)
      dstr.write(HTTP_Response.conkeep);
    else
      dstr.write(HTTP_Response.conclose);

    dstr.write(HTTP_Response.nocache);
    dstr.write(HTTP_Response.clength);
    dstr.write("0".getBytes());
    dstr.write(HTTP_Response.doubleNewline);

    dstr.close();

    socketOutput.write(bstr.toByteArray());
    socketOutput.flush();
  }

  /**
   * Public entry that always answers with keepAlive false.
   */
  public void writeResponse(DataOutputStream socketOutput, byte[] content,
      String ext, String filename) throws IOException
  {
    writeHttpResponse(socketOutput, content, ext, filename, false);
  }

  private void writeHttpResponse(DataOutputStream socketOutput, byte[] content,
      String ext, String filename, boolean keepAlive) throws IOException
  {
    HTTP_Response response = new HTTP_Response(socketOutput, renderServer.stat);
    response.write(content, ext, filename, keepAlive);
  }

  /**
   * Normally writes the frame and counts its bits in the stats. After a simulate-timeout request
   * it writes the first half (50 of 101 bytes), waits 5 s, then writes the remaining 51 without
   * counting them.
   */
  private void writeFrameBytes(DataOutputStream socketOutput,
      byte[] responseBytes) throws IOException
  {
    if (splitNextWrite)
    {
      splitNextWrite = false;

      int len = responseBytes.length;
      int half = len / 2;

      socketOutput.write(responseBytes, 0, half);

      sleepQuietly(5000);

      socketOutput.write(responseBytes, half, len - half);
    }
    else
    {
      socketOutput.write(responseBytes);
      renderServer.stat.addBitsSent(responseBytes.length * 8, true);
    }

  }

  /**
   * Synchronized so threads cannot claim the session at once. A different id is refused only
   * outside headless and iPad mode, and only while the last request is younger than
   * SESSION_TIMEOUT. Otherwise the caller's id is adopted, or a new one is made from the clock
   * when it sends 0.
   */
  public synchronized boolean canAccept(long sessionID)
  {
    if (currentSessionID != 0 && currentSessionID != sessionID)
      if (!MesonApplet.HEADLESS_MODE && !MesonApplet.CLIENT_IS_iPAD
          && System.currentTimeMillis() - renderServer.timeOfRecentRequest < SESSION_TIMEOUT)
        return false;

    if (sessionID == 0)
    {
      currentSessionID = System.currentTimeMillis();
    }
    else
    {
      currentSessionID = sessionID;
    }

    return true;
  }

  public long getSessionID()
  {
    return currentSessionID;
  }

  /**
   * Sleeps the given milliseconds; an interrupt just ends the sleep early.
   */
  private void sleepQuietly(long t)
  {
    try
    {
      Thread.sleep(t);
    }
    catch (InterruptedException ie)
    {
    }
  }

  /**
   * Returns the value before incrementing, so the first connection is number 0.
   */
  private static int nextConnectionNumber()
  {
    return connectionCounter++;
  }

  /**
   * Equals the number of connections numbered so far.
   */
  private static int getConnectionCount()
  {
    return connectionCounter;
  }

  private static String getVersion()
  {
    return version;
  }
}
