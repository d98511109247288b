/*
 * Base for messages the server starts itself. It holds a method, a resource path and a payload,
 * and toRequest turns them into a JPoWRequest whose data is the payload already written as a JSON
 * string with the locale's mapper.
 */
package com.elbenia.sflowtrend.jpow;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.elbenia.sflowtrend.servlet.EntityServlet;

import java.util.Locale;

public abstract class JPoWMessage {
  private JPoWMethod method;
  private String resource;
  private Object data;
  
  protected JPoWMessage(JPoWMethod method, String resource, Object data){
    this.method = method;
    this.resource = resource;
    this.data = data;
  }
  
  JPoWRequest toRequest(Locale locale, long seq) throws JsonProcessingException{
    return new JPoWRequest(method, resource, seq, EntityServlet.getMapper(locale).writeValueAsString(data), false);
  }
}
