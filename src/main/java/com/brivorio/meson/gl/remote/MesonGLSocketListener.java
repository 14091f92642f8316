/*
 * Accepts TCP connections on one port and routes each one to one of eight logical slots, chosen by
 * the first byte read from the connection. Callers block in accept(logicalPort) until a socket
 * arrives for their slot, and each socket is handed out once. If a new connection arrives for a
 * slot still holding an unclaimed socket, the older socket is closed and replaced. After any
 * exception, the listening loop opens a new ServerSocket.
 */
package com.brivorio.meson.gl.remote;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public class MesonGLSocketListener implements Runnable
{
	private final int slotCount = 8;
	private int port;
	private Socket[] sockets = new Socket[slotCount];
	private int slot;
	private ServerSocket serverSocket;
	private Vector acceptedSockets = new Vector();
	
	public MesonGLSocketListener(int port)
	{
		this.port = port;
		new Thread(this, "Single Port Listening Thread").start();
	}
	
	public void run() 
	{
		System.err.println("v-OSK Server Single Socket Listening Thread started on port " + port);
        
		while(true)
		{
			try
			{
				serverSocket = new ServerSocket(port);
				serverSocket.setReuseAddress(true);
				while(true)
				{
					Socket socket = serverSocket.accept();
					// the first byte selects the logical slot
					slot = socket.getInputStream().read();
					// read returns -1 at end of stream; that value and any byte of 8 or more fall
					// back to slot 0.
					if (slot < 0 || slot >= slotCount)
						slot = 0;

					acceptedSockets.add(socket);
					
					synchronized(this)
					{
						if (sockets[slot] != null)
						{
							acceptedSockets.remove(sockets[slot]);
							try { sockets[slot].close(); } catch (Exception ce) { }
						}
						sockets[slot] = socket;
						notifyAll();
					}	
				}
			}
			catch(Exception e)
			{
				e.printStackTrace(System.err);
				try { if (serverSocket != null) serverSocket.close(); } catch (Exception ce) { }
			}				
		}
	}
	
	synchronized public Socket accept(int logicalPort)
	{
		// Values above the slot count are treated as absolute port numbers and offset by the
		// listening port; for example, port 5000 and 5003 give slot 3.
		if (logicalPort > slotCount)
			logicalPort -= port;
		
		// notifyAll wakes every waiter, so each one rechecks its own slot. Interrupts are ignored.
		while (sockets[logicalPort] == null)
		{
			try
			{
				wait();
			}
			catch(InterruptedException e)
			{
			}
		}
		
		Socket res = sockets[logicalPort];
		sockets[logicalPort] = null;
		acceptedSockets.remove(res);
		return res;
	}

}
