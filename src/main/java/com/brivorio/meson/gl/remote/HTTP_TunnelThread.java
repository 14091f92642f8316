/*
 * Tunnels requests to a remote server over plain HTTP GET and puts numbered response frames, which
 * may arrive out of order, back in sequence. Each request runs on its own thread through run,
 * which reads the whole body, takes a frame number from it and inserts it into a static queue
 * sorted by frame number. sendRequestGetResponse blocks on that queue until the frame after the
 * last delivered one reaches the head. A watcher thread started at class load notices when that
 * frame is overdue and starts a thread that fetches it by number from tunnelRetry. All instances
 * share host, port, the queue and the frame counters through static fields.
 */
package com.brivorio.meson.gl.remote;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Vector;

/***************************************/

public class HTTP_TunnelThread implements Runnable {

	private boolean verbose = false;

	/**
	 * Read once, when the class is initialized; if it is true at that moment the lost-frame
	 * watcher is not started.
	 */
	public static boolean ON_SERVER = false;

	private final long retryIntervalMs = 1000;
	/**
	 * Static, so every instance and the watcher use the host and port given to the most recently
	 * constructed instance.
	 */
	private static String host;
	private static int port;
	private URLConnection connection;
	private DataInputStream responseStream;

	/**
	 * Path that run sends requestData to; when null, run uses tunnel.
	 */
	private String command;
	private byte[] requestData;
	/**
	 * Frames waiting to be handed out, in ascending frame-number order with no duplicates;
	 * sendRequestGetResponse waits on its monitor and run notifies it.
	 */
	private static Vector responseQueue = new Vector();
	/**
	 * Used only as the time parameter of data requests, so each query string differs.
	 */
	private static int sendCount = 0;

	/**
	 * Number of the last frame handed to a caller, so the next one expected is lastFrameNo + 1; -1
	 * makes sendRequestGetResponse accept whatever frame is at the head.
	 */
	private static int lastFrameNo = 0;
	/**
	 * Time the last frame was handed out; while it is 0 the watcher does nothing.
	 */
	private static long lastFrameTime = 0;
	private static long lostFrameTimeout = 500; // 0.5 sec
	/**
	 * When non-zero, run fetches this frame through tunnelRetry instead of sending requestData.
	 */
	private int retryFrameNo;
	/**
	 * Number of run calls in progress; each exit path of run decrements it exactly once.
	 */
	private static int activeThreads = 0;

	/***************************************/

	// queued response together with its frame number

	private static class Frame {

		int frameNo;
		DataInputStream stream;

	}

	/***************************************/

	static {

		if (!ON_SERVER)
			startWatcher();   // thread that watches out if frames are lost

	}

	/***************************************/

	public HTTP_TunnelThread(String host, int port) {
		this.host = host;
		this.port = port;

	}

	/***************************************/

	public static void setFrameNo(int frameNo) {

		// After setFrameNo(n), the next frame handed out must be n + 1 and the accepted window in
		// processFrame moves with it; n = -1 turns the order check off.
		lastFrameNo = frameNo;

	}

	/***************************************/

	public static int getThreadCount() {

		return activeThreads;

	}

	/**
	 * Synchronized so that concurrent run threads do not lose updates.
	 */
	private static synchronized void changeThreadCount(int delta) {

		activeThreads += delta;

	}

	/***************************************/

	public static void reset() {

		// Only the queued frames are dropped; lastFrameNo and lastFrameTime keep their values.
		responseQueue.removeAllElements();

	}

	/***************************************/

	public static void sendCommand(String command) {

		// Fire-and-forget request whose response body is thrown away; a failure is only printed,
		// so the caller gets no signal.
		try {

			URLConnection con;
			URL url;

			url = new URL("http://" + host + ":" + port + "/" + command);
			con = url.openConnection();

			con.setDoInput(true);
			con.setDoOutput(false);
			con.setUseCaches(false);

			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Accept", "octet-stream");
			con.connect();

			// Asking for the content length makes the connection send the request and read the
			// headers. The body is discarded by closing the stream.
			int length = con.getContentLength();
			con.getInputStream().close();

		}
		catch (Exception e) {

			e.printStackTrace(System.out);

		}


	}

	/***************************************/

	public void send(byte[] request, String command) throws Exception {

		this.command = command;

		String encodedRequest;
		String query;

		// A null request becomes an audio query stamped with the clock; otherwise the bytes go
		// through PayloadEncoder and then URL encoding into the data parameter, stamped with the
		// running sendCount.
		if (request == null) {

			encodedRequest = "";
			query = command + "?" + "data=audio&time=" + System.currentTimeMillis();

		}
		else {

			encodedRequest = PayloadEncoder.encode(request);

			try {
				encodedRequest = URLEncoder.encode(encodedRequest);
			}
			catch (Exception e) {

				// If URL encoding throws, the PayloadEncoder output is used unescaped.
				e.printStackTrace(System.err);

			}

			query = command + "?" + "data=" + encodedRequest + "&time=" + (sendCount++);

		}

		URL url = new URL("http://" + host + ":" + port + "/" + query);

		connection = url.openConnection();

		connection.setDoInput(true);
		connection.setDoOutput(false);
		connection.setUseCaches(false);

		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestProperty("Accept", "octet-stream");
		// Only opens the connection; the response is read later, when run or
		// sendRequestGetResponseDirect asks the connection for headers or the stream.
		connection.connect();

	}

	/***************************************/

	public DataInputStream sendRequestGetResponse(byte[] request, boolean waitForResponse) {

		// The send happens on a new thread; command is not set here, so run uses whatever command
		// this instance last held, or tunnel when there is none.
		requestData = request;

		Thread t = new Thread(this);
		t.start();

		if (waitForResponse) {
			synchronized (responseQueue) {
				// Waits until the head is exactly lastFrameNo + 1; frames further ahead stay
				// queued until the gap is filled by a late reply or a watcher retry. Example: with
				// lastFrameNo 7 and queue [9, 10], this keeps waiting until 8 arrives.
				while (responseQueue.size() == 0 ||
						(lastFrameNo != -1 && peekNextFrameNo() != lastFrameNo + 1)) {
					try {
						responseQueue.wait();
					}
					catch (InterruptedException e) {
					}
				}

				Frame frame = (Frame) responseQueue.firstElement();
				responseQueue.removeElement(frame);

				// The watcher measures its timeout from the lastFrameNo and lastFrameTime values
				// set here.
				lastFrameNo = frame.frameNo;

				if (verbose) {

					System.out.println("HTTP_TunnelingThread returns lastFrameNo=" + lastFrameNo);

				}

				lastFrameTime = System.currentTimeMillis();

				return frame.stream;

			}

		}

		// Without waiting, the response still lands in the queue for a later waiting call.
		return null;

	}


	/***************************************/

	public void sendRequestNoResponse(byte[] request, String command) {

		requestData = request;
		this.command = command;

		Thread t = new Thread(this);
		t.start();

	}

	/***************************************/

	public DataInputStream sendRequestGetResponseDirect(byte[] request, String command) {

		// Synchronous path that bypasses the frame queue: the caller gets the raw body stream and
		// must close it, and any failure gives null.
		try {
			requestData = request;

			send(request, command);

			// Asking for the content length makes the connection send the request and read the
			// headers.
			int length = connection.getContentLength();

			if (verbose) {
				System.out.println("HTTP_Tunnel sendRequestGetResponseDirect contentLength=" + length);
			}

			return new DataInputStream(connection.getInputStream());

		}
		catch (Exception e) {

			if (verbose) {

				e.printStackTrace(System.out);

			}

		}

		return null;

	}

	/***************************************/

	public void run() {

		boolean retry = false;

		changeThreadCount(1);

		/****************** tunnelRetry *********************************/

		// open retry connection and return ...
		try {

			do {

				// A retry thread first checks whether the missing frame has turned up in the
				// meantime, and if it has, ends without sending anything.
				if (retryFrameNo != 0) {

					if (peekNextFrameNo() == retryFrameNo) {   // we are still lucky

						changeThreadCount(-1);
						return;

					}

					openRetryConnection(retryFrameNo);

					retryFrameNo = 0;

				}
				else if (command != null) {

					send(requestData, command);

				}
				else {

					send(requestData, "tunnel");

				}

				int length = connection.getContentLength();

				if (verbose) {

					System.out.println("HTTP_Tunnel " + command + " contentLength=" + length + " retry=" + retry);

				}

				// Header field 0 is the HTTP status line; a line without 200 OK ends this thread
				// with nothing queued and no retry.
				if (connection.getHeaderField(0).indexOf("200 OK") == -1) {   // got non OK code - e.g. 400 bad request

					if (verbose) {

						System.out.println("HTTP_Tunnel GOT RESPONSE CODE " +
								connection.getHeaderField(0));

					}

					if (connection instanceof HttpURLConnection)
						((HttpURLConnection) connection).disconnect();

					changeThreadCount(-1);

					return;

				}


				if (length > 0) {

					byte[] content = new byte[length];

					responseStream = new DataInputStream(connection.getInputStream());

					responseStream.readFully(content);

					responseStream.close();

					// The body is wrapped again in memory so that frameNo can read and rewind it
					// and the queued frame's stream starts at the beginning of the content.
					DataInputStream ds = new DataInputStream(new ByteArrayInputStream(content));

					// we have to be able to process frames one by one out-of-order
					// synch on queue for each frame processed

					synchronized (responseQueue) {

						// A true result means the frame number fell outside the accepted window,
						// and the loop sends the same request again.
						retry = processFrame(ds, content);

						if (verbose) {
							System.out.println("***************** nextFrameNo()= " + peekNextFrameNo());
						}

						if (retry) // one more frame is arriving
							responseStream.close();

						// Wakes every waiting sendRequestGetResponse so each checks again whether
						// its frame is now at the head.
						responseQueue.notifyAll();
					}

				}
				else {

					// An empty body leaves nothing to queue, so the stream is closed and the loop
					// ends.
					connection.getInputStream().close();

					retry = false;

				}

			}
			while (retry);

		}
		catch (Exception e) {  // we have a special case when this it tunnelRetry

			// Any exception waits one second and then has a fresh instance repeat the same retry
			// or request on a new thread, so a failing server is tried again about once a second.
			pause(retryIntervalMs);

			if (retryFrameNo != 0) {

				new HTTP_TunnelThread(host, port).scheduleRetry(retryFrameNo);

			}
			else {

				new HTTP_TunnelThread(host, port).sendRequestNoResponse(requestData, command);

			}

		}

		changeThreadCount(-1);

	}

	/***************************************/

	private boolean processFrame(DataInputStream ds, byte[] content) {

		boolean retry = false;

		final int frameNumber = frameNo(ds, content);

		if (verbose) {
			System.out.println("HTTP_TUnnelingThread GOT frameNo=" + frameNumber);
		}

		// Example with lastFrameNo 10: frame 5 is dropped as late, frames 11 to 110 are queued,
		// and 111 or a negative number returns true so the caller asks again.
		if (frameNumber >= 0 && frameNumber <= lastFrameNo + 100) {   // only close frames, 100 frames away

			if (frameNumber < lastFrameNo + 1) {  // received frame too late - ignore

				if (verbose) {

					System.out.println("HTTP_TUnnelingThread OUT OF ORDER frameNo=" +
							frameNumber + " IGNORED");

				}

				retry = false;

			}
			else {

				// insert received frame in queue so only valid ones get first

				Frame frame = new Frame() {

					{
						frameNo = frameNumber;
						stream = ds;
					}

				};

				if (responseQueue.size() == 0) {  // first one

					responseQueue.addElement(frame);

				}
				else {

					// Keeps ascending order: scanning from the front, an equal number is a
					// duplicate and is dropped, the first larger number gets the new frame placed
					// before it, and otherwise the frame goes at the end. Example: queue [12, 15]
					// with frame 13 becomes [12, 13, 15].
					for (int i = 0; i < responseQueue.size(); i++) {

						Frame f = (Frame) responseQueue.elementAt(i);

						if (f.frameNo == frameNumber) { // seen it already

							if (verbose) {

								printResponseQueue();

							}

							// we are done

							return false;

						}

						else if (f.frameNo > frameNumber) {

							responseQueue.insertElementAt(frame, i);

							if (verbose) {

								printResponseQueue();

							}

							return false;

						}
					}

					responseQueue.addElement(frame);

				}

				if (verbose) {
					printResponseQueue();
				}

			}

		}
		else {  // only close frames, 100 frames away

			if (verbose) {

				System.out.println("HTTP_TUnnelingThread OUT OF ORDER frameNo=" +
						frameNumber + " IGNORED");

			}

			retry = true;

			if (verbose) {

				System.out.println("***************** Wrong frame number ***********************");

			}

		}

		return retry;

	}

	/***************************************/

	private void scheduleRetry(int frameNo) {

		// Runs on a new thread, so the watcher never blocks on the retry request.
		retryFrameNo = frameNo;

		Thread t = new Thread(this);

		t.start();

	}

	/***************************************/

	private void openRetryConnection(int frameNo) throws Exception {

		// Closes the input of this instance's previous connection before the field is reused;
		// fresh instances from scheduleRetry have none.
		if (connection != null)
			connection.getInputStream().close();

		String query = "tunnelRetry?frameNo=" + frameNo;

		URL url = new URL("http://" + host + ":" + port + "/" + query);

		connection = url.openConnection();

		connection.setDoInput(true);
		connection.setDoOutput(false);
		connection.setUseCaches(false);

		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestProperty("Accept", "octet-stream");
		connection.connect();

		if (verbose) {
			System.out.println("***************** RETRY " + frameNo);
		}

	}

	/***************************************/

	private void printResponseQueue() {

		// print it

		System.out.print("Responses: ");
		for (int i = 0; i < responseQueue.size(); i++) {
			Frame f = (Frame) responseQueue.elementAt(i);
			System.out.print(f.frameNo + " ");
		}
		System.out.println();

	}

	/***************************************/

	public static int frameNo(DataInputStream ds, byte[] content) {

		// Reads the big-endian 32-bit frame number at bytes 32 to 35 of the body, shifted further
		// in for log packets; content shorter than 36 bytes, or too short for the shifted offset,
		// gives 1.
		int frameNoOffset = 0;


		if (content.length < 36)
			return 1;

		try {

			long sessionID = ds.readLong();

			// When the leading long equals LOG_ACTION, a short length follows and the frame number
			// sits past that header: with len 20 the offset is 30, bytes 62 to 65 are read, and
			// the body needs at least 66 bytes.
			if (sessionID == MesonGLSocketClient.LOG_ACTION) {

				int len = ds.readShort();

				frameNoOffset = len + 2 + 8;

			}

			// Rewinds to the start of the byte array so the same stream can be queued and read
			// from the beginning.
			ds.reset();


		}
		catch (Exception e) {
		}

		// A negative short length can make the offset negative; that case and a body that is too
		// short both fall back to 1.
		if (frameNoOffset < 0 || content.length - 36 < frameNoOffset)
			return 1;

		int frameNo =
				((content[32 + frameNoOffset] & 0xff) << 24) |
						((content[33 + frameNoOffset] & 0xff) << 16) |
						((content[34 + frameNoOffset] & 0xff) << 8) |
						(content[35 + frameNoOffset] & 0xff);
		return frameNo;
	}

	/***************************************/

	public static int frameNo(byte[] content) {

		DataInputStream ds = new DataInputStream(new ByteArrayInputStream(content));

		return frameNo(ds, content);

	}

	/***************************************/

	private static int peekNextFrameNo() {

		// -1 stands for an empty queue, which the watcher treats as the expected frame being
		// absent.
		if (responseQueue.size() == 0) {

			return -1;

		}

		return ((Frame) responseQueue.firstElement()).frameNo;

	}

	/***************************************/

	private void pause(long t) {

		try {
			Thread.sleep(t);
		}
		catch (InterruptedException e) {
		}

	}

	/***************************************/

	private static void startWatcher() {

		Runnable r =
				new Runnable() {
					public void run() {

						for (; ;) {

							try {

								// Polls every 100 ms; once a frame has been delivered and more
								// than lostFrameTimeout has passed since then, it requests
								// lastFrameNo + 1 if the queue head is not that frame.
								Thread.sleep(100);

								if (getLastFrameTime() > 0) {

									if (System.currentTimeMillis() - getLastFrameTime()
											> getLostFrameTimeout()) {
										if (getNextFrameNo() == -1 ||
												getNextFrameNo() != getLastFrameNo() + 1) {   // delay to catch up

											// Resetting the timestamp spaces retries out by the
											// timeout. Example: frame 7 handed out at 0 ms and the
											// queue still empty at 600 ms starts
											// tunnelRetry?frameNo=8, and the next attempt comes no
											// sooner than about 1100 ms.
											setLastFrameTime(System.currentTimeMillis());

											scheduleRetryOn(
													new HTTP_TunnelThread(getHost(), getPort()),
													getLastFrameNo() + 1);

										}

									}
								}
							}
							catch (Exception e) {
							}

						}

					}

				};

		Thread t = new Thread(r, "Lost Frames Watcher Thread");
		t.start();

	}

	/***************************************/

	static long getLastFrameTime() {

		return lastFrameTime;

	}

	/***************************************/

	static long getLostFrameTimeout() {

		return lostFrameTimeout;

	}

	/***************************************/

	static int getNextFrameNo() {

		return peekNextFrameNo();

	}

	/***************************************/

	static int getLastFrameNo() {

		return lastFrameNo;

	}

	/***************************************/

	static long setLastFrameTime(long time) {

		return lastFrameTime = time;

	}

	/***************************************/

	static String getHost() {

		return host;

	}

	/***************************************/

	static int getPort() {

		return port;

	}

	/***************************************/

	static void scheduleRetryOn(HTTP_TunnelThread t, int frameNo) {

		t.scheduleRetry(frameNo);

	}

	/***************************************/

}
