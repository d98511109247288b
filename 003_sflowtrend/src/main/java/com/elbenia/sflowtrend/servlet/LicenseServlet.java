/*
 * Accepts POSTed LicenseCredentials, already parsed by JsonServlet, and passes the license id and
 * key to the LocalServer's updateAgentSettings; no path segment is used. Success returns null,
 * which becomes 204, and an InvalidLicenseException is wrapped as the cause of a 400
 * SftServletException.
 */
package com.elbenia.sflowtrend.servlet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.elbenia.sflowtrend.agent.LocalServer;
import com.elbenia.sflowtrend.config.LicenseCredentials;
import com.elbenia.sflowtrend.config.ApiOperation.ApiResource;
import com.elbenia.sflowtrend.core.InvalidLicenseException;

import javax.servlet.http.HttpServletRequest;

/**
 * Update licensing information
 */
public class LicenseServlet extends JsonServlet<LicenseCredentials> {
	private static final TypeReference<LicenseCredentials> licenseType = new TypeReference<LicenseCredentials>() { };

	private LocalServer licenseService;
	public LicenseServlet(ApiResource resource, LocalServer licenseService) {
		super(resource, 0, licenseType);
		this.licenseService = licenseService;
	}
	@Override
	Object executePost(HttpServletRequest request, String[] pathSegments, LicenseCredentials entity)
			throws SftServletException {
    try {
		licenseService.updateAgentSettings(entity.getLicenseId(), entity.getKey());
		return null;
    } catch (InvalidLicenseException e) {
        throw new SftServletException("LicenseServlet.executePost", 400, e);
    }
	}

}
