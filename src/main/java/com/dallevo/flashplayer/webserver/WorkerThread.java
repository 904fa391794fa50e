/*
 * Serves one HTTP server connection on its own thread. run hands the connection and a single
 * context, created once per connection, to the HttpService repeatedly, one request per call. It
 * stops when the thread is interrupted, the connection closes or an error is logged, and then
 * always shuts the connection down.
 */
package com.dallevo.flashplayer.webserver;

import com.fennenia.log.L;

import java.io.IOException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpService;

class WorkerThread extends Thread {
    private final static String TAG = WorkerThread.class.getSimpleName();
    
  private final HttpService httpservice; 
  private final HttpServerConnection conn;

  public WorkerThread(
    final HttpService httpservice, 
    final HttpServerConnection conn
  ) {
    this.httpservice = httpservice;
    this.conn = conn;
  }

  @Override
public void run() {
    L.v("New connection thread");
  HttpContext context = new BasicHttpContext(null);
  try {
    // Checked before each request. Thread.interrupted() also clears the interrupt flag, so an
    // interrupt ends the loop only after the current request returns.
    while (!Thread.interrupted() && this.conn.isOpen()) {
      httpservice.handleRequest(this.conn, context);
    }
  } catch (ConnectionClosedException ex) {
    L.e("Client closed connection");
  } catch (IOException ex) {
    L.e("I/O error: " + ex.getMessage());
  } catch (HttpException ex) {
    L.e("Unrecoverable HTTP protocol violation: " + ex.getMessage());  
  } finally {
    try { 
        this.conn.shutdown(); 
    } 
    catch (IOException ignore) 
    {
    }
  }
}

}
