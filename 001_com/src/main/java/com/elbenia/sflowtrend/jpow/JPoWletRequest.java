package com.elbenia.sflowtrend.jpow;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.e.servlet.SftServletHandler;

import java.util.Arrays;

/**
 * Request sent on the web socket, in either direction. The resource is the path that the router
 * matches; data is the JSON body as text.
 */
public class JPoWletRequest implements JPoWletMessage {
  /** The deserializer recognises requests by this property. */
  public static final String METHOD_KEY = "method";
  private static final String RESOURCE_KEY = "resource";
  private static final String SEQ_KEY = "seq";
  private static final String DATA_KEY = "data";
  private static final String CONTINUE_KEY = "continue";

  /**
   * Jackson builds instances through the annotated constructor; the field annotations give the
   * property names used when an instance is written.
   */
  @JsonProperty(METHOD_KEY) private RequestMethod method;
  @JsonProperty(RESOURCE_KEY) private String path;
  /**
   * Requests sent by the server carry the counter from RequestContext.send here.
   */
  @JsonProperty(SEQ_KEY) private long seq;
  @JsonProperty(DATA_KEY) private String body;
  @JsonProperty(CONTINUE_KEY) private boolean continued;

  @JsonCreator
  JPoWletRequest(
      @JsonProperty(METHOD_KEY) RequestMethod method,
      @JsonProperty(RESOURCE_KEY) String path,
      @JsonProperty(SEQ_KEY) long seq,
      @JsonProperty(DATA_KEY) String body,
      @JsonProperty(CONTINUE_KEY) boolean continued) {
    this.method = method;
    this.path = path;
    this.seq = seq;
    this.body = body;
    this.continued = continued;
  }

  final RequestMethod getMethod() {
    return method;
  }

  final String getPath() {
    return path;
  }

  /**
   * The path segments from pathIndex on: "/a/b/c" with index 1 gives ["b", "c"].
   */
  final String[] getPathSegments(int pathIndex) {
    String[] segments = SftServletHandler.splitPath(path);
    // Math.min keeps the start within bounds, so an index past the end gives an empty array
    // instead of an exception.
    return Arrays.copyOfRange(segments, Math.min(pathIndex, segments.length), segments.length);
  }

  final String getBody() {
    return body;
  }

  final long getSeq() {
    return seq;
  }

  @Override
  public String toString() {
    // Shows the whole body, which can be long.
    return method + " " + path + " (" + seq + "), data: " + body;
  }
}
