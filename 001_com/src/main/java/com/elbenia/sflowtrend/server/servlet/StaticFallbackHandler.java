package com.elbenia.sflowtrend.server.servlet;

import org.eclipse.jetty.server.Handler;

/**
 * Serves what no route matched: the redirect of the bare context root first, then the static
 * files.
 */
public class StaticFallbackHandler extends Handler.Sequence {

    public StaticFallbackHandler(Handler rootRedirect, Handler resources) {
        // Order matters: the resources are tried only when the root redirect does not handle the
        // request.
        super(rootRedirect, resources);
    }
}
