package com.elbenia.sflowtrend.server.jpow;

import com.elbenia.sflowtrend.jpow.EntityJPoWlet;
import com.elbenia.sflowtrend.jpow.JPoWletRequest;
import com.elbenia.sflowtrend.jpow.RequestContext;

/**
 * GET answers with no content (204), so a client can check that the socket is alive.
 */
public class WebSocketPingHandler extends EntityJPoWlet<Object> {

  public WebSocketPingHandler() {
    // There is no entity type, since GET reads no body.
    super(1, null);
  }

  @Override
  protected Object getEntity(JPoWletRequest request, String[] path, RequestContext requestContext) {
    // Null makes the reply a 204.
    return null;
  }
}
