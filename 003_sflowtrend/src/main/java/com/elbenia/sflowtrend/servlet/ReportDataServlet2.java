package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.agent.LocalServer;
import com.elbenia.sflowtrend.config.ApiOperation;
import com.elbenia.sflowtrend.decode.AgentAddress;

import javax.servlet.http.HttpServletRequest;

/**
 * Accepts requests to get data for reports.
 */
public class ReportDataServlet2 extends JsonServlet2 {
    private static final String customisedParam = "customised";
    private LocalServer reportSource;

    public
    ReportDataServlet2(ApiOperation.ApiResource apiResource, LocalServer reportSource) {
        // The second argument is passed to the base servlet and, judging by the checks below,
        // bounds the path identifiers to at most two.
        super(apiResource, 2);
        this.reportSource = reportSource;
    }

    @Override
    Object executeGet(HttpServletRequest request, String[] resourceId) throws SftServletException {
        int allCount = 0;
        AgentAddress agentAddress = null;
        long ifIndex = -1;
        boolean customised = false;

        String temp;

        temp = request.getParameter(customisedParam);
        if (temp != null) {
            customised = Boolean.parseBoolean(temp);
        }

        // Validate identifier(s).
        // Note - validation order is significant because if an identifier of "ALL" is given for the IfIndex
        // but the IPAddress is invalid, we must return an invalid IP address error rather than 'wildcard IfIndex".
        if (resourceId.length >= 1) {
            // A literal "ALL" leaves agentAddress null and raises allCount, so getSamples receives
            // a null address together with a count of wildcards.
            if (resourceId[0].equals("ALL")) {
                allCount += 1;
            } else {
                agentAddress = ServerUtil.getAgent(resourceId);
            }
        }

        // The interface index is read only when both identifiers are present, so ifIndex stays -1
        // when only an agent is given.
        if (resourceId.length == 2) {
            if (resourceId[1].equals("ALL")) {
                allCount += 1;
            } else {
                // This runs after the agent check above, so an invalid address is reported before
                // anything about the second identifier.
                ifIndex = ServerUtil.getIfIndex(resourceId);
            }
        }

        return reportSource.getSamples(agentAddress, ifIndex, allCount, customised);
    }
}
