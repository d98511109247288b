/*
 * Links an event subscription to a socket. subscribe registers the subscription with the server
 * and arranges for it to be cancelled when the socket closes. Each handler instance pushes updates
 * back over its socket as update messages.
 */
package com.elbenia.sflowtrend.jpow;

import com.elbenia.sflowtrend.e.LocalServer;
import com.elbenia.sflowtrend.e.Subscription;
import com.elbenia.sflowtrend.server.api.UpdatePayload;

import java.io.IOException;

public class SubscriptionHandler {
  private JPoWWebSocket webSocket;

  static void subscribe(SubscribeRequest request, JPoWWebSocket webSocket, LocalServer server){
    Subscription subscription = new Subscription(webSocket.getSession(), request.getEventType());
    // The observer is registered before postEventAt, so the cancel hook is already in place by the
    // time the server holds the subscription.
    webSocket.addObserver(new SocketObserver() {
      @Override
      public void onClose(int statusCode, String reason) {
        server.cancelEventRequest(subscription);
      }
    });
    
    SubscriptionHandler handler = new SubscriptionHandler(webSocket);
    server.postEventAt(subscription, request.getParameters(), handler);
  }
  
  private SubscriptionHandler(JPoWWebSocket webSocket){
    this.webSocket = webSocket;
  }

  public void sendUpdate(UpdatePayload payload) throws IOException{
    webSocket.sendMessage(new JPoWUpdate(payload));
  }
}
