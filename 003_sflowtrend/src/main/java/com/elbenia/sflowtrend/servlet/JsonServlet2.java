/*
 * Fixes the JsonServlet type to Object and passes null where other servlets pass a TypeReference.
 */
package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.config.ApiOperation.ApiResource;

public class JsonServlet2 extends JsonServlet<Object> {
    protected JsonServlet2(ApiResource config, int maxDepth) {
        super(config, maxDepth, null);
    }
}
