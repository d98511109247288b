/*
 * Tests e-mail settings sent in a PUT request. The body is bound to EmailConfig and passed to
 * LocalServer.testEmailConfig, whose diagnostic text decides the outcome. Nothing in this class
 * stores the configuration.
 */
package com.elbenia.sflowtrend.servlet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.prefs.EmailConfig;
import com.elbenia.sflowtrend.e.LocalServer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Used to test Email notifications configuration settings
 *
 */
public class TestEmailConfigServlet extends EntityServlet<EmailConfig> {
    private static final TypeReference<EmailConfig> TYPE_OBJECT = new TypeReference<EmailConfig>() {};

    private LocalServer testEmailService;

    public TestEmailConfigServlet(LocalServer testEmailService) {
        super(0, TYPE_OBJECT);
        this.testEmailService = testEmailService;
    }

    @Override
    Object executePut(HttpServletRequest request, String[] pathInfo, EmailConfig emailConfig) throws SFTServletException {
        String diagnostics = testEmailService.testEmailConfig(emailConfig);
        // An empty diagnostics string counts as success and returns no body. Any other text is
        // sent back inside a 400 response.
        if(diagnostics.length() == 0)
            return null;
        else
            throw new SFTServletException("TestEmailConfigServlet.executePut", HttpServletResponse.SC_BAD_REQUEST, ServerResource.servletEmailTestDiagnostics, diagnostics);
    }

}
