/*
 * Lists the request methods a message can carry and maps HTTP DELETE, GET, POST and PUT onto them;
 * fromHttpMethod returns null for any other HTTP method, and cont and update have no HTTP source.
 */
package com.elbenia.sflowtrend.jpow;

import com.elbenia.sflowtrend.support.HttpMethod;

import java.util.EnumMap;
import java.util.Map;

public enum RequestMethod
{
  get, put, post, delete, cont, update;

  private static Map<HttpMethod, RequestMethod> httpMethods = new EnumMap<>(HttpMethod.class);
  static {
    httpMethods.put(HttpMethod.DELETE, delete);
    httpMethods.put(HttpMethod.GET, get);
    httpMethods.put(HttpMethod.POST, post);
    httpMethods.put(HttpMethod.PUT, put);
  }

  static RequestMethod fromHttpMethod(HttpMethod method) {
    return httpMethods.get(method);
  }

}
