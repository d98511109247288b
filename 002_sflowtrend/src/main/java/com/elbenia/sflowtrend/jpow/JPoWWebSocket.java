/*
 * Serves one socket connection. Each text frame is decoded, passed to the router, and any reply is
 * written back as JSON, while sendMessage pushes server-started messages with a rising sequence
 * number. The locale taken from the HTTP session fixes the mapper and the error language for the
 * whole connection. Observers that handlers register are told of close and error events.
 */
package com.elbenia.sflowtrend.jpow;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.servlet.EntityServlet;
import com.elbenia.sflowtrend.servlet.SFTServletException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;

public class JPoWWebSocket implements WebSocketListener{
  private static final Logger logger = Logger.getLogger("com.elbenia.sflowtrend.server.jpow");
  
  private HttpSession session;
  private Session socketSession;
  private JPoWRouter router;
  private ObjectMapper mapper;
  
  /**
   * Read from the session's "locale" attribute. Locale.getDefault() is used when there is no
   * session or no such attribute.
   */
  private Locale locale = null;
  
  /**
   * Guarded by its own monitor in addObserver and in the close and error callbacks.
   */
  private Set<SocketObserver> observers = new HashSet<>();
  
  /**
   * The seq of the next server-started message. It starts at 0 and rises by one on each
   * sendMessage call.
   */
  private long sequence = 0;

  public JPoWWebSocket(HttpSession session, JPoWRouter router){
    this.session = session;
    if(session != null)
      this.locale = (Locale)session.getAttribute("locale");
    if(this.locale == null){
      logger.warning("Could not determine locale for webSocket, using default");
      this.locale = Locale.getDefault();
    }
    this.mapper = EntityServlet.getMapper(locale);
    this.router = router;
    logger.log(Level.FINE, () -> "Created webSocket " + this);
  }
  
  @Override
  public void onWebSocketConnect(Session socketSession){
    // sendText writes through this session, so nothing can be sent before this callback has run.
    this.socketSession = socketSession;
    logger.log(Level.FINE, () -> "Connected to webSocket " + this + " from "
        + socketSession.getRemoteAddress());
  }
  
  @Override
  public void onWebSocketClose(int statusCode, String reason){
    logger.log(Level.FINE, () -> "WebSocket " + this + " closed");
    synchronized(observers){
      for(SocketObserver observer : observers)
        observer.onClose(statusCode, reason);
      // Clearing after notifying means each observer hears of the close once and is not kept after
      // the connection ends.
      observers.clear();
    }
  }
  
  @Override
  public void onWebSocketError(Throwable error){
    logger.log(Level.WARNING, () -> "Error on webSocket " + this
        + ", remote: " + socketSession.getRemoteAddress() + ": " + error);
    synchronized(observers){
      // Unlike close, an error leaves the observers registered.
      for(SocketObserver observer : observers)
        observer.onError(error);
    }
  }
  
  @Override
  public void onWebSocketBinary(byte[] bytes, int offset, int length){
    logger.log(Level.WARNING, () -> "Binary data received on webSocket " + this);
  }
  
  @Override
  public void onWebSocketText(String message){
    logger.log(Level.FINEST, () -> "Text received on webSocket " + this + ": " + message);
    try {
      // The frame is decoded and routed, and a reply is sent only when the router returns a
      // response.
      JPoWResponse reply = router.handle(mapper.readValue(message, CustomType.class), this);
      if(reply != null)
        sendText(mapper.writeValueAsString(reply));
    } catch (InvalidFormatException ex){
      logger.log(Level.WARNING, () -> "WebSocket " + this + ": invalid format: " + ex);
      // The frame could not be bound, so there is no request seq to echo. The error reply uses seq
      // 0 and a 405 message.
      JPoWResponse response = new JPoWResponse(0);
      response.setError(new SFTServletException("BaseJPoWlet.doDelete", 405, ServerResource.jpowletMethodNotAllowed), locale);
      try {
        sendText(mapper.writeValueAsString(response));
      } catch (IOException ex2) {
        logger.log(Level.WARNING, () -> "WebSocket " + this + ": IO exception: " + ex2);
      }
    } catch (IOException ex){
      // InvalidFormatException is an IOException, so it has to be caught in the clause above this
      // one. Any other read or write failure is only logged, and no reply is sent.
      logger.log(Level.WARNING, () -> "WebSocket " + this + ": IO exception: " + ex);
    }
  }

  void sendMessage(JPoWMessage message) throws JsonProcessingException, IOException{
    // The post-increment means the first message goes out with seq 0.
    sendText(mapper.writeValueAsString(message.toRequest(locale, sequence++)));
  }
  
  /**
   * Synchronized on this instance, so replies and pushed updates reach the remote endpoint one
   * call at a time.
   */
  private synchronized void sendText(String text) throws IOException{
    socketSession.getRemote().sendString(text);
  }
  
  final Locale getLocale(){
    return locale;
  }

  final HttpSession getSession(){
    return session;
  }

  final void addObserver(SocketObserver observer){
    synchronized(observers){
      observers.add(observer);
    }
  }
  
  @Override
  public String toString(){
    return "JPoWWebSocket(" + Integer.toHexString(System.identityHashCode(this)) + ")";
  }
}
