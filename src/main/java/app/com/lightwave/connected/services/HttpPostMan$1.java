package app.com.lightwave.connected.services;

/**
 * Hands the stored response to the listener.
 */
class HttpPostMan$1 implements Runnable {
  final HttpPostMan postMan;

  HttpPostMan$1(final HttpPostMan man) {
    this.postMan = man;
  }

  public void run()
  {
    postMan.listener.onResponse(postMan.response);
  }
}
