/*
 * Holds a method, path and body and turns them into a request message: toRequest serializes the
 * body with the locale's mapper, adds the caller's sequence number and passes false as the final
 * argument, throwing JacksonException if serialization fails.
 */
package com.elbenia.sflowtrend.jpow;

import com.elbenia.sflowtrend.e.servlet.AbstractServlet;

import java.util.Locale;

import tools.jackson.core.JacksonException;

public abstract class ResponseBuilder {
  private RequestMethod method;
  private String path;
  private Object body;

  protected ResponseBuilder(RequestMethod method, String path, Object body) {
    this.method = method;
    this.path = path;
    this.body = body;
  }

  JPoWletRequest toRequest(Locale locale, long seq) throws JacksonException {
    return new JPoWletRequest(method, path, seq, AbstractServlet.getMapper(locale).writeValueAsString(body), false);
  }
}
