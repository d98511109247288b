package com.elbenia.sflowtrend.jpow;

import com.elbenia.sflowtrend.SFlowTrend;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 * One web socket connection: routes incoming JSON text to the handlers and sends replies and
 * updates back. Bound to the HTTP session that existed at upgrade time, if any.
 */
public class RequestContext implements Session.Listener.AutoDemanding {
  private static final Logger logger = Logger.getLogger("com.elbenia.sflowtrend.server.jpow");
  /** HTTP session attribute holding the locale chosen at login. */
  private static final String LOCALE_ATTRIBUTE = "locale";

  private org.eclipse.jetty.server.Session session;
  private Session socketSession;
  private JPoWletRouter router;
  private ObjectMapper mapper;
  private Locale locale = null;
  private StreamListener listener;
  /** Sequence counter for server-initiated messages, starting at 0. */
  private long sequence = 0;

  public RequestContext(org.eclipse.jetty.server.Session session, JPoWletRouter router) {
    this.session = session;
    // With no HTTP session, or no locale stored in it, the connection falls back to the JVM's
    // default locale.
    if(session != null)
      this.locale = (Locale) session.getAttribute(LOCALE_ATTRIBUTE);
    if(this.locale == null) {
      logger.warning("Could not determine locale for webSocket, using default");
      this.locale = Locale.getDefault();
    }
    // The mapper reads JPoWletMessage with its deserializer.
    this.mapper = SFlowTrend.createObjectMapper(locale, true, false);
    this.router = router;
  }

  @Override
  public void onWebSocketOpen(Session socketSession) {
    this.socketSession = socketSession;
    logger.log(Level.FINE, () -> "Connected to webSocket " + this + " from " + socketSession.getRemoteSocketAddress());
  }

  @Override
  public void onWebSocketText(String message) {
    logger.log(Level.FINEST, () -> "Text received on webSocket " + this + ": " + message);
    // Read into a local once, so the null check and the call see the same listener even if a close
    // clears the field meanwhile.
    StreamListener l = listener;
    if(l != null)
      l.onMessage(0, message);
    try {
      // Nothing is sent when the router returns null.
      JPoWletResponse reply = router.route(mapper.readValue(message, JPoWletMessage.class), this);
      if(reply != null)
        sendText(mapper.writeValueAsString(reply));
    } catch(JacksonException | IOException ex) {
      logger.log(Level.WARNING, () -> "WebSocket " + this + ": " + ex);
    }
  }

  /**
   * The close reaches the stream listener as a last message, which ends its subscription.
   */
  @Override
  public void onWebSocketClose(int statusCode, String reason) {
    logger.log(Level.FINE, () -> "WebSocket " + this + " closed");
    StreamListener l = listener;
    // Cleared before the call, so the close is passed on once and no later message reaches the
    // ended subscription.
    listener = null;
    if(l != null)
      l.onMessage(statusCode, reason);
  }

  @Override
  public void onWebSocketError(Throwable error) {
    logger.log(Level.WARNING, () -> "Error on webSocket " + this + ": " + error);
    StreamListener l = listener;
    if(l != null)
      l.onError(error);
  }

  /**
   * Sends a server-initiated request built from the given builder.
   */
  void send(Object message) throws IOException {
    try {
      // Numbers server-initiated messages 0, 1, 2 and so on. Anything other than a ResponseBuilder
      // fails the cast with ClassCastException.
      sendText(mapper.writeValueAsString(((ResponseBuilder) message).toRequest(locale, sequence++)));
    } catch(JacksonException ex) {
      throw new IOException(ex);
    }
  }

  /**
   * Synchronized so replies and updates from different threads do not interleave; waits until
   * the text is sent.
   */
  private synchronized void sendText(String text) throws IOException {
    try {
      // Blocks until Jetty completes the send while holding the lock; a send failure arrives here
      // as an ExecutionException.
      Callback.Completable.with(c -> socketSession.sendText(text, c)).get();
    } catch(InterruptedException | ExecutionException ex) {
      throw new IOException(ex);
    }
  }

  void setListener(StreamListener listener) {
    this.listener = listener;
  }

  /**
   * The HTTP session of the connection, which identifies it together with the client's id.
   */
  org.eclipse.jetty.server.Session getSessionId() {
    // Returns the session itself, not its id; null when there was no session at upgrade time.
    return session;
  }

  Locale getLocale() {
    return locale;
  }

  @Override
  public String toString() {
    return "RequestContext(" + Integer.toHexString(System.identityHashCode(this)) + ")";
  }
}
