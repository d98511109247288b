/*
 * Sets up a Jetty WebSocket endpoint where each upgrade creates a JPoWWebSocket from the upgrading
 * HTTP session and the shared JPoWRouter. The constructor reads the idle timeout in milliseconds
 * and an optional maximum text message size from ServerConfig. configure then installs the creator
 * and applies both limits to the factory.
 */
package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.ServerConfig;
import com.elbenia.sflowtrend.jpow.JPoWRouter;
import com.elbenia.sflowtrend.jpow.JPoWWebSocket;

import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.eclipse.jetty.websocket.server.JettyServerUpgradeRequest;
import org.eclipse.jetty.websocket.server.JettyServerUpgradeResponse;
import org.eclipse.jetty.websocket.server.JettyWebSocketCreator;
import org.eclipse.jetty.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.websocket.server.JettyWebSocketServletFactory;

public class WebSocketEndpointServlet extends JettyWebSocketServlet
{
    private static final Logger logger = Logger.getLogger("com.elbenia.sflowtrend.server.servlet");

    private JPoWRouter service;

    private Duration idleTimeout;

    /**
     * -1 means unset. configure applies the size only when it is above 0, so a configured 0 or
     * negative value also leaves the factory's default.
     */
    private int maxTextMessageSize = -1;

    public WebSocketEndpointServlet(final JPoWRouter service)
    {
        this.service = service;
        idleTimeout = Duration.ofMillis(ServerConfig.serverWebserverWebSocketIdleTimeout.getLong());
        final String size = ServerConfig.serverWebserverWebSocketMaxTextMessageSize.getString();
        // The literal "_default" leaves the size unset. Any other text must parse as an int;
        // otherwise a warning is logged and the size stays -1.
        if (!size.equals("_default")) {
            try {
                maxTextMessageSize = Integer.parseInt(size);
            }
            catch (NumberFormatException ex) {
                logger.log(Level.WARNING, () -> "Illegal value for maxTextMessageSize: " + size);
            }
        }
    }

    @Override
    public void configure(final JettyWebSocketServletFactory factory)
    {
        factory.setCreator(new JettyWebSocketCreator() {
            @Override
            public Object createWebSocket(final JettyServerUpgradeRequest req,
                                          final JettyServerUpgradeResponse resp)
            {
                // Called once per upgrade; the upgrade request's session is cast to HttpSession
                // and passed in with the shared router.
                return new JPoWWebSocket((HttpSession)req.getSession(), service);
            }
        });
        factory.setIdleTimeout(idleTimeout);
        if (maxTextMessageSize > 0) factory.setMaxTextMessageSize(maxTextMessageSize);
    }
}
