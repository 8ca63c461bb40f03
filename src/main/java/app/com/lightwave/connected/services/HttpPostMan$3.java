package app.com.lightwave.connected.services;

import android.accounts.NetworkErrorException;

/**
 * Forwards a network error to the listener without setting terminated or notifying any waiter.
 */
class HttpPostMan$3 implements Runnable {
  final HttpPostMan postMan;

  final NetworkErrorException exception;

  HttpPostMan$3(final HttpPostMan man, final NetworkErrorException error) {
    this.postMan = man;
    this.exception = error;
  }

  public void run() {
    this.postMan.listener.onError(this.exception);
  }
}
