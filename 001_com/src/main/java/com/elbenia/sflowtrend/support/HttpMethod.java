package com.elbenia.sflowtrend.support;

/**
 * The HTTP request methods, named as they are sent.
 */
public enum HttpMethod {
    /**
     * Only POST and PUT are marked as carrying a body; DELETE is not.
     */
    GET(false), HEAD(false), POST(true), PUT(true), DELETE(false), OPTIONS(false), TRACE(false);

    /** Whether a request with this method carries a body. */
    private final boolean body;

    private HttpMethod(boolean body) {
        this.body = body;
    }

    /** Whether a request with this method carries a body (POST and PUT). */
    public boolean hasBody() {
        return body;
    }
}
