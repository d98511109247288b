package com.elbenia.sflowtrend.server.servlet;

import com.elbenia.sflowtrend.e.servlet.SftServletHandler;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * Answers GET with no content, so a client can check that its session is alive. A path below the
 * endpoint is 404.
 */
public class PingServlet extends Handler.Abstract {

    @Override
    public boolean handle(Request request, Response response, Callback callback) {
        if(!"GET".equals(request.getMethod()))
            return false;
        // writeError completes the callback itself.
        if(SftServletHandler.splitPath(Request.getPathInContext(request)).length > 0)
            Response.writeError(request, response, callback, HttpStatus.NOT_FOUND_404);
        else {
            // 204 carries no body, so completing the callback ends the response.
            response.setStatus(HttpStatus.NO_CONTENT_204);
            callback.succeeded();
        }
        return true;
    }
}
