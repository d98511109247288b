/*
 * Represents a reply message with a status code, sequence number, data text and continue flag,
 * serialized as "responseCode", "seq", "data" and "continue". The router creates it with the
 * request's seq, and handlers then fill in the code and data through setError or setBody.
 */
package com.elbenia.sflowtrend.jpow;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.e.servlet.AbstractServlet;
import com.elbenia.sflowtrend.e.servlet.HttpException;

import java.util.Locale;

import tools.jackson.core.JacksonException;

public class JPoWletResponse implements JPoWletMessage
{
  private static final String RESPONSE_CODE_PROPERTY = "responseCode";
  private static final String SEQ_PROPERTY = "seq";
  private static final String DATA_PROPERTY = "data";
  private static final String CONTINUE_PROPERTY = "continue";

  @JsonProperty(RESPONSE_CODE_PROPERTY)
  private int responseCode;
  @JsonProperty(SEQ_PROPERTY)
  private long seq;
  @JsonProperty(DATA_PROPERTY)
  private String data;
  @JsonProperty(CONTINUE_PROPERTY)
  private boolean continued;

  /**
   * Starts with code 0 and null data until setError or setBody fills them in.
   */
  JPoWletResponse(long seq) {
    this.seq = seq;
  }

  @JsonCreator
  public JPoWletResponse(
    @JsonProperty(RESPONSE_CODE_PROPERTY) int responseCode,
    @JsonProperty(SEQ_PROPERTY) long seq,
    @JsonProperty(DATA_PROPERTY) String data,
    @JsonProperty(CONTINUE_PROPERTY) boolean continued)
  {
    this.responseCode = responseCode;
    this.seq = seq;
    this.data = data;
    this.continued = continued;
  }

  /**
   * Replaces any earlier code and data, so the error wins even if a body was set before.
   */
  void setError(HttpException e, Locale locale) {
    responseCode = e.getStatusCode();
    data = e.formatMessage(locale);
  }

  void setBody(Object object, Locale locale) {
    try {
      data = AbstractServlet.getMapper(locale).writeValueAsString(object);
      // The code depends on the object, not the text: a null object still serializes to the text
      // null but is reported as 204, and any other object as 200.
      if(object != null) {
        responseCode = 200;
      } else {
        responseCode = 204;
      }
    } catch(JacksonException e) {

    }
  }

  @Override
  public String toString() {
    return responseCode + "(" + seq + "): " + data;
  }
}
