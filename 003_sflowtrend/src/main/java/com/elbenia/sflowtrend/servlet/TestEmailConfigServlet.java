/*
 * Tests an EmailConfiguration sent by PUT by passing it to the LocalServer's testEmailConfig,
 * which returns diagnostic text. An empty string means success, and the method returns null. Any
 * other text is sent back in a 400 error through servletEmailTestDiagnostics.
 */
package com.elbenia.sflowtrend.servlet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.agent.LocalServer;
import com.elbenia.sflowtrend.config.ApiOperation.ApiResource;
import com.elbenia.sflowtrend.core.EmailConfiguration;

import javax.servlet.http.HttpServletRequest;

public class TestEmailConfigServlet extends JsonServlet<EmailConfiguration> {
	private static final TypeReference<EmailConfiguration> mailConfigType = new TypeReference<EmailConfiguration>() { };

	private LocalServer mailService;
	public TestEmailConfigServlet(ApiResource resource, LocalServer mailService) {
		super(resource, 0, mailConfigType);
		this.mailService = mailService;
	}
	@Override
	Object executePut(HttpServletRequest request, String[] pathSegments, EmailConfiguration entity)
			throws SftServletException {
		// testEmailConfig must return a non-null string, because length() is called on it
		// directly.
		String mailDbg = mailService.testEmailConfig(entity);
		if(mailDbg.length() == 0) {
			//everything fine - return 204
			return null;
		}
		throw new SftServletException("TestEmailConfigServlet.executePut", 400, 
				ServerResource.servletEmailTestDiagnostics, mailDbg);
	}

}
