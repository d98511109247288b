/*
 * Names the operations a socket message can carry and maps the four HTTP methods onto them.
 */
package com.elbenia.sflowtrend.jpow;

import com.elbenia.sflowtrend.support.HttpMethod;

import java.util.EnumMap;
import java.util.Map;

public enum JPoWMethod{
  get(),
  put(),
  post(),
  delete(),
  cont(),
  update();
  
  /**
   * Only DELETE, GET, POST and PUT are mapped, so fromHttpMethod returns null for any other
   * HttpMethod. cont and update have no HTTP counterpart.
   */
  private static Map<HttpMethod, JPoWMethod> methodsByHttpMethod =
      new EnumMap<>(HttpMethod.class);
  static {
    methodsByHttpMethod.put(HttpMethod.DELETE, delete);
    methodsByHttpMethod.put(HttpMethod.GET, get);
    methodsByHttpMethod.put(HttpMethod.POST, post);
    methodsByHttpMethod.put(HttpMethod.PUT, put);
  }
  
  static JPoWMethod fromHttpMethod(HttpMethod httpMethod){
    return methodsByHttpMethod.get(httpMethod);
  }
}
