/*
 * Extends SFTException with the HTTP status code to send, which BaseServlet reads through
 * getResponseCode when it turns the exception into an error response. Each constructor passes a
 * location string to the parent together with a message resource and arguments, a wrapped
 * SFTException, or a cause plus a resource, and then stores the code. toString appends the code to
 * the parent's text.
 */
package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.prefs.SFTException;

public class SFTServletException extends SFTException
{
    private int responseCode;

    public SFTServletException(final String loc,
                               final int responseCode,
                               final ServerResource m,
                               final Object ... args)
    {
        super(loc, m, args);
        this.responseCode = responseCode;
    }

    /**
     * Package-private, so only classes in this package can wrap an SFTException without a message
     * resource.
     */
    SFTServletException(final String loc, final int responseCode, final SFTException cause)
    {
        super(loc, cause);
        this.responseCode = responseCode;
    }

    public SFTServletException(final String loc,
                               final int responseCode,
                               final Exception ex,
                               final ServerResource m,
                               final Object ... args)
    {
        super(loc, ex, m, args);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String toString() {
        return "SFTServletException: " + super.toString() + ", responseCode: " + responseCode;
    }
}
