/*
 * Holds one incoming socket request as bound from JSON. It splits the resource into the root path,
 * which is used for routing, and the remainder, which is used as path parameters. The data field
 * stays a raw JSON string that handlers parse later into their own entity type.
 */
package com.elbenia.sflowtrend.jpow;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.servlet.BaseServlet;
import com.elbenia.sflowtrend.servlet.SFTServletException;

import java.util.Arrays;

public class JPoWRequest implements CustomType {
  static final String METHOD_KEY   = "method";
  private static final String RESOURCE_KEY = "resource";
  private static final String SEQ_KEY      = "seq";
  private static final String DATA_KEY     = "data";
  private static final String CONTINUE_KEY = "continue";
  
  @JsonProperty(METHOD_KEY)   private JPoWMethod method;
  @JsonProperty(RESOURCE_KEY) private String resource;
  /**
   * The router copies this into the JPoWResponse it builds, so the peer can pair each reply with
   * its request.
   */
  @JsonProperty(SEQ_KEY)      private long seq;
  @JsonProperty(DATA_KEY)     private String data;
  @JsonProperty(CONTINUE_KEY) private boolean continued;
  
  @JsonIgnore private String rootPath;
  @JsonIgnore private String subPath;
  /**
   * Filled on the first getPathInfo call, not at construction.
   */
  @JsonIgnore private String[] pathInfo = null;
  
  @JsonCreator
  JPoWRequest(
      @JsonProperty(METHOD_KEY)   JPoWMethod method,
      @JsonProperty(RESOURCE_KEY) String resource,
      @JsonProperty(SEQ_KEY)      long seq,
      @JsonProperty(DATA_KEY)     String data,
      @JsonProperty(CONTINUE_KEY) boolean continued
      )
  {
    this.method = method;
    this.resource = resource;
    this.seq = seq;
    this.data = data;
    this.continued = continued;
    
    // Searching from index 1 skips a leading slash. For example, "/subscribe/a/b" gives rootPath
    // "/subscribe" and subPath "/a/b", while "/subscribe" has no later slash and gives subPath "".
    // resource is dereferenced here, so it must not be null.
    int firstSlash = resource.indexOf('/', 1);
    
    if(firstSlash > 0){
      rootPath = resource.substring(0, firstSlash);
      subPath = resource.substring(firstSlash);
    } else {
      rootPath = resource;
      subPath = "";
    }
  }
  
  final JPoWMethod getMethod(){
    return method;
  }

  final String getRootPath(){
    return rootPath;
  }
  
  /**
   * depth is the handler's pathDepth. If BaseServlet.splitPath gives more segments for subPath
   * than that, the request is refused with a 404 that names the full resource.
   */
  final String[] getPathInfo(int depth) throws SFTServletException{
    if(pathInfo == null){
      pathInfo = BaseServlet.splitPath(subPath);
      if(pathInfo.length > depth)
        throw new SFTServletException("Request.getPathInfo", 404, ServerResource.servletResourceNotFound, resource);
    }
    
    return pathInfo;
  }
  
  final String getData(){
    return data;
  }
  final long getSeq(){
    return seq;
  }
  
  @Override
  public String toString(){
    return method.toString() + " " + resource + " (" + seq + ")" 
        + ", pathInfo: " + Arrays.toString(pathInfo) + ", data: " + data;
  }
}
