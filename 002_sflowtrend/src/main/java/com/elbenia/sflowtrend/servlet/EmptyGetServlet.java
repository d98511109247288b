/*
 * Returns null from GET on the bare path; depth 0 rejects any sub-path.
 */
package com.elbenia.sflowtrend.servlet;

import javax.servlet.http.HttpServletRequest;

/**
 * Servlet that never returns any content.
 *
 */
public class EmptyGetServlet extends UntypedServlet
{
    public EmptyGetServlet() {
        super(0);
    }

    Object executeGet(final HttpServletRequest request, final String[] path)
    {
        return null;
    }
}
