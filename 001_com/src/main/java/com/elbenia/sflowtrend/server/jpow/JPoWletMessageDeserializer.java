package com.elbenia.sflowtrend.server.jpow;

import com.elbenia.sflowtrend.jpow.JPoWletMessage;
import com.elbenia.sflowtrend.jpow.JPoWletRequest;
import com.elbenia.sflowtrend.jpow.JPoWletResponse;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ValueDeserializer;

/**
 * Reads incoming web socket JSON as a request when it has a "method" property, else as a
 * response, which the router ignores.
 */
public class JPoWletMessageDeserializer extends ValueDeserializer<JPoWletMessage> {

  @Override
  public JPoWletMessage deserialize(JsonParser parser, DeserializationContext context) {
    // The whole tree is read first so the "method" key can be checked before the target type is
    // chosen.
    JsonNode node = context.readTree(parser);
    if(node.has(JPoWletRequest.METHOD_KEY))
      return context.readTreeAsValue(node, JPoWletRequest.class);
    // Anything without "method", including malformed messages, is read as a response.
    return context.readTreeAsValue(node, JPoWletResponse.class);
  }
}
