package com.elbenia.sflowtrend.server.jpow;

import com.elbenia.sflowtrend.jpow.ConnectionInfo;
import com.elbenia.sflowtrend.jpow.EntityJPoWlet;
import com.elbenia.sflowtrend.jpow.EventStreamResponder;
import com.elbenia.sflowtrend.jpow.JPoWletRequest;
import com.elbenia.sflowtrend.jpow.RequestContext;
import com.elbenia.sflowtrend.server.LocalServer;

import tools.jackson.core.type.TypeReference;

/**
 * PUT opens the event stream of this web socket: server updates since the time the client names
 * are pushed to it.
 */
public class WebSocketConnectHandler extends EntityJPoWlet<ConnectionInfo> {
  /**
   * The PUT body is read as ConnectionInfo, which names where the stream starts.
   */
  private static final TypeReference<ConnectionInfo> TYPE_REFERENCE = new TypeReference<ConnectionInfo>() {};

  private LocalServer services;

  public WebSocketConnectHandler(LocalServer services) {
    super(1, TYPE_REFERENCE);
    this.services = services;
  }

  /**
   * A null result makes the reply a 204.
   */
  @Override
  protected Object putEntity(JPoWletRequest request, String[] path, ConnectionInfo connectionInfo, RequestContext requestContext) {
    // The stream is started on this request's context, so updates go to the same socket that sent
    // the PUT.
    EventStreamResponder.startStream(connectionInfo, requestContext, services);
    // The reply carries no entity.
    return null;
  }
}
