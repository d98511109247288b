package com.elbenia.sflowtrend.jpow;

/**
 * Callbacks for a stream; both default to doing nothing, so subclasses override only what they
 * need.
 */
abstract class StreamListener
{
  /**
   * Called whenever a message is received
   *
   * @param ch message channel
   * @param msg text message
   */
  public void onMessage(int ch, String msg) {
  }

  /**
   * Called when an error occurs.
   *
   * @param t error exception, if any
   */
  public void onError(Throwable t) {
  }
}
