package com.elbenia.sflowtrend.web;

import com.elbenia.sflowtrend.http.MimeType;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * Sends an error status with a plain text message as the whole response.
 */
public class ErrorResponder {

    /**
     * Writing the message ends the response body, and the callback is completed when it has been
     * sent.
     */
    public static void sendError(Response response, int status, String message, Callback callback) {
        response.setStatus(status);
        // The content type is set before the write, which commits the headers.
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, MimeType.textPlain.getMimeType());
        // The newline is appended, and passing true ends the body; the write completes the
        // callback, whether it succeeds or fails.
        Content.Sink.write(response, true, message + '\n', callback);
    }
}
