package com.elbenia.sflowtrend.jpow;

/**
 * A message on the web socket: a request or a response. Incoming JSON is read as one by the
 * message deserializer, which picks the kind from the "method" property.
 */
public interface JPoWletMessage {
}
