/*
 * Accepts a POST whose body is a LicenseRequest, passes its agent and license to
 * LocalServer.updateAgent and returns null as the result. A LicenseException from the update
 * becomes a 400 error that wraps the original exception. With depth 0, any extra path segment is
 * rejected with 404 before the hook runs.
 */
package com.elbenia.sflowtrend.servlet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.elbenia.sflowtrend.prefs.LicenseException;
import com.elbenia.sflowtrend.e.LocalServer;
import com.elbenia.sflowtrend.server.model.LicenseRequest;

import javax.servlet.http.HttpServletRequest;

public class LicenseServlet extends EntityServlet<LicenseRequest>
{
    private static final TypeReference<LicenseRequest> licenseType = new TypeReference<LicenseRequest>() {};

    private LocalServer licenseService;

    public LicenseServlet(final LocalServer service) {
        super(0, licenseType);
        this.licenseService = service;
    }

    @Override
    Object executePost(final HttpServletRequest request, final String[] path,
                      final LicenseRequest entity) throws SFTServletException
    {
        try {
            licenseService.updateAgent(entity.getAgent(), entity.getLicense());
        }
        catch (LicenseException ex) {
            throw new SFTServletException("LicenseServlet.executePost", 400, ex);
        }
        return null;
    }
}
