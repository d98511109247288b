/*
 * Handles GET requests for samples. Up to two path segments select an agent and an interface, and
 * the literal "ALL" in either position raises a counter instead of selecting anything. The agent,
 * interface index, count and customised flag are passed to LocalServer.getSamples.
 */
package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.data.agents.Agent;
import com.elbenia.sflowtrend.e.LocalServer;

import javax.servlet.http.HttpServletRequest;

public class ReportServlet extends UntypedServlet {
    private static final String CUSTOMISED_PARAM = "customised";

    private LocalServer reportService;

    public ReportServlet(LocalServer reportService) {
        super(2);
        this.reportService = reportService;
    }

    @Override
    Object executeGet(HttpServletRequest request, String[] pathInfo) throws SFTServletException {
        Agent agent = null;
        // Defaults when nothing is selected are no agent, an ifIndex of -1 and a count of 0. For
        // example, /ALL/ALL gives a count of 2 with no agent, and /a/ALL gives a count of 1 with
        // the agent read from the path.
        long ifIndex = -1;
        int count = 0;

        // optional flag for customised results
        boolean customised = false;
        String customisedParameter = request.getParameter(CUSTOMISED_PARAM);
        if(customisedParameter != null)
            customised = Boolean.parseBoolean(customisedParameter);

        if(pathInfo.length >= 1) {
            if(pathInfo[0].equals("ALL"))
                count++;
            else
                agent = ServerUtil.getAgent(pathInfo);
        }

        if(pathInfo.length == 2) {
            // The interface segment is read only when exactly two segments are present, so a lone
            // agent segment leaves ifIndex at -1.
            if(pathInfo[1].equals("ALL"))
                count++;
            else
                ifIndex = ServerUtil.getIfIndex(pathInfo);
        }
        return reportService.getSamples(agent, ifIndex, count, customised);
    }

}
