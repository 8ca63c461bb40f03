package app.com.lightwave.connected.services;

import java.io.IOException;

class HttpPostMan$2 implements Runnable {
  final HttpPostMan postMan;

  final IOException exception;

  HttpPostMan$2(final HttpPostMan man, final IOException error) {
    this.postMan = man;
    this.exception = error;
  }

  /**
   * Reports the error, marks the request terminated and wakes any thread waiting on this
   * runnable's monitor.
   */
  public void   run() {
    this.postMan.listener.onError(this.exception);
    this.postMan.terminated = true;
    synchronized (this) {
      this.postMan.terminated = true;
      this.notify();
    }
  }
}
