/*
 * Accepts an EmailConfig as a PUT body and has the LocalServer test it. The returned text is
 * treated as diagnostics: an empty string means success with no body, and any other text becomes a
 * 400 carrying it.
 */
package com.elbenia.sflowtrend.e.servlet;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.support.EmailConfig;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Request;

import tools.jackson.core.type.TypeReference;

public class TestEmailConfigServlet extends AbstractServlet<EmailConfig> {
	
    private static final TypeReference<EmailConfig> typeRef = 
    		new TypeReference<EmailConfig>() {};

	 private LocalServer service;
	 
	public TestEmailConfigServlet(LocalServer service) {
		super(0, typeRef);
		this.service = service;
	}
	
	@Override
	Object executePut(Request request, String[] pathInfo,
			EmailConfig config) throws HttpException {
        String rc = service.testEmailConfig(config);
        
        if(rc.isEmpty())
        	return null;
        
        throw new HttpException("TestEmailConfigServlet.executePut",
        		HttpStatus.BAD_REQUEST_400,
	            ServerResource.servletEmailTestDiagnostics,
	            rc
				);
	}

}
