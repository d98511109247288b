/*
 * Reads one JSON message into a tree and picks its concrete type by shape. An object with a
 * "method" key becomes a JPoWRequest; anything else becomes a JPoWResponse.
 */
package com.elbenia.sflowtrend.jpow;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class JPoWPacketDeserializer extends JsonDeserializer<CustomType> {

  @Override
  public CustomType deserialize(JsonParser parser, DeserializationContext context) throws IOException, JsonMappingException {
    ObjectCodec oc = parser.getCodec();
    // The whole tree is read first so the key can be checked before binding. treeToValue then
    // binds that same node without reading the stream again.
    JsonNode node = oc.readTree(parser);
    
    if(node.has(JPoWRequest.METHOD_KEY))
      return oc.treeToValue(node, JPoWRequest.class);
    else
      return oc.treeToValue(node, JPoWResponse.class);
  }
}
