/*
 * Accepts a PUT on the root path only, because the depth is 0. It binds the request data to a
 * SubscribeRequest and registers a subscription for this socket. The null result makes the reply
 * 204.
 */
package com.elbenia.sflowtrend.jpow;

import com.fasterxml.jackson.core.type.TypeReference;
import com.elbenia.sflowtrend.e.LocalServer;

public class SubscribeJPoWlet extends TypedJPoWlet<SubscribeRequest>{
  private static final TypeReference<SubscribeRequest> TYPE_REFERENCE =
      new TypeReference<SubscribeRequest>() {};
  private LocalServer services;
  
  public SubscribeJPoWlet(LocalServer services){
    super(0, TYPE_REFERENCE);
    this.services = services;
  }  
  
  @Override
  protected Object putEntity(JPoWRequest request, String[] pathInfo, SubscribeRequest subscribeRequest, JPoWWebSocket jpowws){
    SubscriptionHandler.subscribe(subscribeRequest, jpowws, services);

    return null;
  }
}
