/*
 * Serves the thin client over raw TCP: the constructor starts one daemon ConnectionThread per
 * connection slot, and each thread accepts a socket, then reads and answers requests until the
 * client logs off or the stream fails, and accepts the next. Each thread reads a request in
 * processRequest and either hands it to the shared MesonGLRenderServer or flips a global setting.
 * Every thread shares currentSessionID, and canAccept and the logoff case both lock this server
 * object while they read or change it, so only one client session is served at a time.
 */
package com.brivorio.meson.gl.remote;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.gl.MesonGLApplet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Raw TCP twin of MesonGLHTTPServer for the thin client MesonGLSocketClient. The client opens
 * CONN_COUNT connections: with SINGLE_PORT they all arrive on PORT and their first byte names
 * the slot (MesonGLSocketListener); otherwise connection j arrives on PORT+j. Each connection
 * carries requests of a short type and a long session id, followed by the type's data; screen
 * requests are answered with the encoded frame, which starts with the session id.
 */
public class MesonGLSocketServer implements MesonGLServerInt
{
    /**
     * When true, the request type of each request and the stack trace of each dropped connection
     * are printed to standard output.
     */
    public static boolean LOG = false;

    private MesonGLRenderServer renderServer;
    private MesonGLApplet applet;
    private MesonGLSocketListener listener;
    /**
     * Zero means no session is current.
     */
    private long currentSessionID = 0;

    public MesonGLSocketServer(MesonGLRenderServer renderer, MesonGLApplet mesonGLApplet, Blackboard bb)
    {
        renderServer = renderer;
        applet = mesonGLApplet;

        if (MesonApplet.SINGLE_PORT)
            listener = new MesonGLSocketListener(MesonGLRenderServer.PORT);
        // Each thread needs a slot index because without the listener, slot j binds its own
        // ServerSocket on PORT + j.
        for (int j = 0; j < MesonGLSocketClient.CONN_COUNT; j++)
            new ConnectionThread(j).start();
    }

    public long getSessionID()
    {
        return currentSessionID;
    }

    public void setActive()
    {
        MesonGLRenderServer.stat.setActive(true);
    }

    /** The single screenshot answers an HTTP request, so it goes out as an HTTP response. */
    public void writeResponse(DataOutputStream data, byte[] bytes, String mimeType, String additionalHeaders)
    throws IOException
    {
        new HTTP_Response(data, MesonGLRenderServer.stat).write(bytes, mimeType, additionalHeaders, false);
    }

    /**
     * A session id of 0 asks for a new session. Another client's session is refused while it made
     * a request in the last ten seconds.
     */
    public synchronized boolean canAccept(long sessionID)
    {
        // Refuses only while another session is current, outside headless mode, and the render
        // server has seen a request within SESSION_TIMEOUT milliseconds; once that time passes, a
        // new client takes over the session.
        if (currentSessionID != 0 && currentSessionID != sessionID
            && !MesonApplet.HEADLESS_MODE
            && System.currentTimeMillis() - renderServer.timeOfRecentRequest < SESSION_TIMEOUT)
            return false;
        // For example, a logon with id 0 and no session yet gets the current time in milliseconds
        // as its id, and requests that later carry that id pass the check above.
        currentSessionID = sessionID == 0 ? System.currentTimeMillis() : sessionID;
        return true;
    }

    /** Serves one connection slot, accepting a new connection whenever the last one ends. */
    class ConnectionThread extends Thread
    {
        private int slot;

        ConnectionThread(int slot)
        {
            super("v-OSK Socket Server Thread " + slot);
            this.slot = slot;
            // Daemon threads do not keep the JVM alive once the application exits.
            setDaemon(true);
        }

        public void run()
        {
            // Created lazily and kept across connections, so one bound port serves each later
            // connection of this slot.
            ServerSocket service = null;
            while (true)
            {
                Socket socket = null;
                try
                {
                    if (listener != null)
                        socket = listener.accept(slot);
                    else
                    {
                        if (service == null)
                        {
                            service = new ServerSocket(MesonGLRenderServer.PORT + slot);
                            service.setReuseAddress(true);
                        }
                        socket = service.accept();
                    }
                    // Disables Nagle's algorithm, so small replies such as session ids go out
                    // without delay.
                    socket.setTcpNoDelay(true);
                    socket.setSendBufferSize(MesonGLSocketClient.BUFFER_SIZE);
                    DataInputStream input = new DataInputStream(socket.getInputStream());
                    DataOutputStream output = new DataOutputStream(socket.getOutputStream());
                    // The loop ends when processRequest returns false on logoff, or when a read
                    // throws, for example with an EOFException when the client closes the socket;
                    // each reply is flushed before the next request is read.
                    while (processRequest(input, output))
                        output.flush();
                }
                catch (IOException ex)
                {
                    if (LOG) ex.printStackTrace(System.out);
                    // Without a listener and with no bound ServerSocket, the port could not be
                    // bound, so this thread ends instead of retrying.
                    if (service == null && listener == null) return;
                }
                try
                {
                    if (socket != null) socket.close();
                }
                catch (IOException ex)
                {
                }
            }
        }

        /** False when the client logs off. */
        private boolean processRequest(DataInputStream input, DataOutputStream output)
        throws IOException
        {
            // Every request starts with these ten bytes: a two-byte type and an eight-byte session
            // id.
            int requestType = input.readShort();
            long sessionID = input.readLong();
            if (LOG) System.out.println("Socket slot " + slot + " requestType=" + requestType);

            switch (requestType)
            {
                case MesonGLSocketClient.SCREEN_REQUEST:
                    if (!canAccept(sessionID))
                    {
                        // A refused client gets a session id of 0 in place of a frame.
                        output.writeLong(0);
                        return true;
                    }
                    setActive();
                    // A pending log message is sent once: LOG_ACTION as a long, then the message
                    // length as a short, then the message bytes in the platform default charset.
                    // The field is cleared so the next frame does not repeat it.
                    if (MesonApplet.HEADLESS_MODE_LOG_ACTION != null)
                    {
                        byte[] msgBytes = MesonApplet.HEADLESS_MODE_LOG_ACTION.getBytes();
                        MesonApplet.HEADLESS_MODE_LOG_ACTION = null;
                        output.writeLong(MesonGLSocketClient.LOG_ACTION);
                        output.writeShort(msgBytes.length);
                        output.write(msgBytes);
                    }
                    MesonGLRenderServer.Request request = new MesonGLRenderServer.Request();
                    request.read(slot, input, output);
                    // The response bytes are written only after setRequest has handled the
                    // request.
                    renderServer.setRequest(request);
                    output.write(request.responseBytes);
                    MesonGLRenderServer.stat.addBitsSent(request.responseBytes.length * 8, true);
                    return true;

                case MesonGLSocketClient.MOUSE_REQUEST:
                    try
                    {
                        // An IOException means the connection is broken, so it is rethrown to end
                        // the request loop; any other failure in handling the event is printed and
                        // the connection stays open.
                        renderServer.handleMouseRequest(input);
                    }
                    catch (IOException ex)
                    {
                        throw ex;
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace(System.err);
                    }
                    return true;

                case MesonGLSocketClient.PING_REQUEST:
                    // The ping's int is read and discarded so that the next request starts at the
                    // right byte.
                    input.readInt();
                    return true;

                case MesonGLSocketClient.LOGON_REQUEST:
                    if (!canAccept(sessionID))
                    {
                        output.writeLong(0);
                        return true;
                    }
                    renderServer.FIRST_FRAME = 3;
                    renderServer.responseBytes = null;
                    // Replies with the session id that canAccept has just set, which is newly
                    // generated when the client sent 0.
                    output.writeLong(currentSessionID);
                    MesonGLZoom3D.resetDepthMap();
                    if (MesonGLApplet.isToolbarHidden() && MesonGLApplet.getClientSideToolbar().isEnabled())
                        MesonGLApplet.getClientSideToolbar().setStatusChanged();
                    return true;

                case MesonGLSocketClient.LOGOFF_REQUEST:
                    // Takes the same lock as canAccept. A logoff clears the session only if it
                    // comes from the current session's owner.
                    synchronized (MesonGLSocketServer.this)
                    {
                        if (sessionID == currentSessionID) currentSessionID = 0;
                    }
                    return false;

                case MesonGLSocketClient.ALIVE_REQUEST:
                    // Answered without canAccept, so any client can learn which session is
                    // current.
                    output.writeLong(currentSessionID);
                    return true;

                case MesonGLSocketClient.JAVA_1_REQUEST:
                    MesonApplet.HEADLESS_CLIENT_IS_JAVA_1 = true;
                    return true;

                case MesonGLSocketClient.AUDIO_LATENCY:
                    applet.setAudioLatency(input.readFloat());
                    return true;

                case MesonGLSocketClient.BENCHMARKING_REQUEST:
                    applet.benchmarkingMode = !applet.benchmarkingMode;
                    return true;

                case MesonGLSocketClient.DYNAMIC_PROGRESSIVE_REQUEST:
                    // Passes the negation of the current static flag, so each request switches
                    // progressive encoding.
                    renderServer.encoder.setProgressive(!MesonGLScreenCastEncoder.PROGRESSIVE_ENCODING);
                    return true;

                case MesonGLSocketClient.ADVANCE_ENCODING:
                    renderServer.ADVANCE_ENCODING = !renderServer.ADVANCE_ENCODING;
                    return true;

                case MesonGLSocketClient.LOW_QUALITY_REQUEST:
                    // Switches between 90 and 80; any other value becomes 90.
                    MesonGLScreenCastDecoder.JPEG_QUALITY = MesonGLScreenCastDecoder.JPEG_QUALITY == 90 ? 80 : 90;
                    return true;

                case MesonGLSocketClient.PFRAME_REQUEST:
                    MesonGLScreenCastEncoder.USE_P_FRAMES = !MesonGLScreenCastEncoder.USE_P_FRAMES;
                    return true;

                case MesonGLSocketClient.LIMIT_FPS_REQUEST:
                    MesonGLRenderServer.LIMIT_FPS = !MesonGLRenderServer.LIMIT_FPS;
                    return true;

                default:
                    // SIMULATE_TIMEOUT_REQUEST and SYNC_RESPONSE carry no data and need nothing here.
                    return true;
            }
        }
    }
}
