/*
 * Ties a client connection to the server's event feed. startStream keys the connection by session
 * id plus the client's connection UUID, registers it with the server along with the last update
 * the client saw, and cancels it when any message arrives. sendEvent then pushes each update batch
 * over the request context, wrapped in an EventEnvelope.
 */
package com.elbenia.sflowtrend.jpow;

import com.elbenia.sflowtrend.server.ConnectionId;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.api.model.UpdateBatch;

import java.io.IOException;

public class EventStreamResponder
{
  private RequestContext response;

  public static void startStream(ConnectionInfo connectionInfo, RequestContext response, LocalServer server) {

    // Any messages from the client indicate the close of the connection
    ConnectionId connectionId = new ConnectionId(response.getSessionId(), connectionInfo.getConnectionId());
    response.setListener(new StreamListener() {
      @Override
      public void onMessage(int ch, String msg) {
          server.cancelEvent(connectionId);
      }
    });

    EventStreamResponder eventStream = new EventStreamResponder(response);
    server.recordEvent(connectionId, connectionInfo.getLastServerUpdate(), eventStream);
  }

  private EventStreamResponder(RequestContext response) {
    this.response = response;
  }

  public void sendEvent(UpdateBatch updateBatch) throws IOException {
    response.send(new EventEnvelope(updateBatch));
  }
}
