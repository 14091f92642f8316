package com.brivorio.diag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * <p>Represents a runnable object 'gobbling' up an input stream
 * and appending it to one or more output stream(s).</p>
 */
public
class InputStreamGobbler implements Runnable {
  /**
   * <p>Generates unique stream gobbler thread serial numbers.</p>
   */
  private static int nextThreadNumber() {
    synchronized ( counterLock ) {
      return threadCounter++;
    }
  }
  private static int threadCounter = 0;
  private static Object counterLock = new Object();

  /**
   * <p>Gobbler thread name.</p>
   */
  private String threadName;

  /**
   * <p>Input stream.</p>
   */
  private InputStream input;

  /**
   * <p>Output streams - any data received by this thread will be written
   * to these streams.</p>
   */
  private LinkedList outputs = new LinkedList();

  /**
   * <p>Indicates that the stream gobbling is finished.</p>
   */
  private boolean finished = false;

  /**
   * <p>If set, bytes of this value will be stripped.</p>
   */
  private int excludeByte = -1;

  /**
   * <p>Contains text we are searching for.</p>
   */
  private String searchTerm;

  /**
   * <p>Indicates if the search term was found.</p>
   */
  private boolean searchTermFound;

  /**
   * <p>Number of bytes to search before giving up.</p>
   */
  private int searchLimit;

  /**
   * <p>If set, then data will also be captured as messages, see
   * <code>Log</code>.</p>
   */
  private boolean logAsMessages;

  /**
   * <p>Constructs a new InputStreamGobbler object. The parameter
   * <code>out</code> may be <code>null</code>.</p>
   *
   * @param in input stream
   * @param out output stream or <code>null</code>
   */
  public
  InputStreamGobbler(InputStream in,
      OutputStream out) {
    this("InputStreamGobbler-" + nextThreadNumber(), in, out);
  }

  /**
   * <p>Constructor with defined thread name.</p>
   *
   * @param threadName name of the thread
   * @param in input stream
   * @param out output stream or <code>null</code>
   */
  public
  InputStreamGobbler(String threadName, InputStream in,
      OutputStream out) {
    this.threadName = threadName;
    this.input = in;
    if ( out != null ) {
      outputs.add(out);
    }
  }

  /**
   * <p>Causes all future received bytes to also be funneled into the
   * message log, see <code>Log</code>.</p>
   */
  public void
  logAsMessages() {
    logAsMessages = true;
  }

  /**
   * <p>Sets a term to search for.  The <code>searchLimit</code> is for
   * efficiency, if this value is reached without finding the term, the
   * thread will stop looking.</p>
   *
   * @param searchTerm case sensitive search term
   * @param searchLimit how far up the stream to look
   */
  public void
  setSearchTerm(String searchTerm,
      int searchLimit) {
    this.searchTerm = searchTerm;
    this.searchLimit = searchLimit;
  }

  /**
   * <p>Indicates whether or not the requested <code>searchTerm</code> was
   * located.  The final answer is only known once the thread is
   * finished.</p>
   *
   * @return true if the search term was found
   */
  public boolean
  isSearchTermFound() {
    return searchTermFound;
  }

  /**
   * <p>Defines a byte value to exclude from the resulting gobbled stream.</p>
   *
   * @param excludeByte byte value 0-255 to exclude from the output
   */
  public void
  setExcludeByte(int excludeByte) {
    this.excludeByte = excludeByte;
  }

  /**
   * <p>Starts a thread that gobbles up the input stream.</p>
   */
  public void
  startGobbling() {
    synchronized ( this ) {
      finished = false;
      Thread t = new Thread(this, threadName);
      t.start();
    } 
  }

  /**
   * <p>Waits up to the specified time for this thread to complete.
   * Returns earlier if the stream is finished before the timeout
   * expires.</p>
   *
   * @param maxWaitMillis maximum number of milliseconds to wait
   */
  public void
  waitFor(long maxWaitMillis)
      throws InterruptedException {
    synchronized ( this ) {
      long startTime = System.currentTimeMillis();

      while (
          !finished && (
          System.currentTimeMillis() - startTime < maxWaitMillis)
      ) {
        wait(10 + (maxWaitMillis / 5));
      } 
    } 
  }

  /**
   * <p>Appends another target output stream.</p>
   *
   * @param out another output stream
   */
  public void
  addOutput(OutputStream out) {
    if ( out != null ) {
      outputs.remove(out);
      outputs.add(out);
    }
  }

  /**
   * <p>'Gobbles' up the input stream.</p>
   */
  public void
  run() {
    try {
      searchTermFound = false;
      ByteArrayOutputStream search = null;
      if ( searchTerm != null ) {
        search = new ByteArrayOutputStream(1024);
      }

      int N;
      byte[] buffer = new byte[128];

      while ( (N = input.read(buffer, 0, buffer.length)) > 0 ) {
        if ( logAsMessages ) {
          Log.getInstance().recordBytes(buffer, N);
        }

        int P = N;
        if ( (excludeByte >= 0) && (excludeByte <= 255) ) {
          // compact the buffer in place, dropping excluded bytes
          int dst = 0;
          for (int src = 0; src < N; src++) {
            if ( (0xff & buffer[src]) != excludeByte ) {
              buffer[dst++] = buffer[src];
            } else {
              P--;
            }
          }
        }

        if ( P > 0 ) {
          Iterator i = outputs.iterator();
          while ( i.hasNext() ) {
            ((OutputStream) i.next()).write(buffer, 0, P);
          }
        }

        if ( search != null ) {
          search.write(buffer, 0, P);
          if ( search.toString().indexOf(searchTerm) >= 0 ) {
            searchTermFound = true;
            search = null;
          }
          else if ( search.size() > searchLimit ) {
            searchTermFound = false;
            search = null;
          }
        }
      }

      synchronized ( this ) { finished = true; }
    } catch (IOException ioe) {
      System.err.println(ioe);
    } 
  }
}
