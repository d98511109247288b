/*
 * Carries the reply to one request: a status code in HTTP style, the request's seq, and the body
 * as a JSON string. The router builds it with only the seq, and handlers then fill it through
 * setResult or setError.
 */
package com.elbenia.sflowtrend.jpow;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.elbenia.sflowtrend.servlet.EntityServlet;
import com.elbenia.sflowtrend.servlet.SFTServletException;

import java.util.Locale;

public class JPoWResponse implements CustomType{
  private static final String RESPONSE_CODE_KEY = "responseCode";
  private static final String SEQ_KEY           = "seq";
  private static final String DATA_KEY          = "data";
  private static final String CONTINUE_KEY      = "continue";
  
  @JsonProperty(RESPONSE_CODE_KEY) private int responseCode;
  @JsonProperty(SEQ_KEY)           private long seq;
  @JsonProperty(DATA_KEY)          private String data;
  @JsonProperty(CONTINUE_KEY)      private boolean continued;

  /**
   * The router uses this before dispatch. responseCode stays 0 and data stays null until setResult
   * or setError runs.
   */
  JPoWResponse(long seq){
    this.seq = seq;
  }

  @JsonCreator
  public JPoWResponse(
      @JsonProperty(RESPONSE_CODE_KEY) int responseCode,
      @JsonProperty(SEQ_KEY)           long seq,
      @JsonProperty(DATA_KEY)          String data,
      @JsonProperty(CONTINUE_KEY)      boolean continued)
  {
    this.responseCode = responseCode;
    this.seq = seq;
    this.data = data;
    this.continued = continued;
  }
  
  void setError(SFTServletException ex, Locale locale){
    this.responseCode = ex.getResponseCode();
    // The data is replaced by the exception's message in the socket's locale, so no earlier result
    // text survives an error.
    this.data = ex.getMessage(locale);
  }
  
  void setResult(Object result, Locale locale){
    try {
      // The data is written before the code is chosen. A null result serializes as the JSON text
      // null and gets 204; anything else gets 200.
      this.data = EntityServlet.getMapper(locale).writeValueAsString(result);
      if(result != null)
        this.responseCode = 200;
      else
        this.responseCode = 204;  // Response code for "No Content"
    } catch (JsonProcessingException ex) {
      // Serialization failures leave the response unchanged
    }
  }
  
  @Override
  public String toString(){
    return responseCode + "(" + seq + "): " + data;
  }
}
