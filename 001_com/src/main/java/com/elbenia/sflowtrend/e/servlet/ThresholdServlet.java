/*
 * Reads, sets and clears a counter threshold for one interface, addressed by two path segments
 * that QueryParser turns into a source address and an interface index. GET returns the stored
 * ThresholdSetting or gives 404, PUT stores the body, and DELETE stores null in its place.
 */
package com.elbenia.sflowtrend.e.servlet;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.threshold.IfCountersThreshold;
import com.elbenia.sflowtrend.threshold.ThresholdSetting;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.server.LocalServer;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Request;

import tools.jackson.core.type.TypeReference;

public class ThresholdServlet extends AbstractServlet<IfCountersThreshold>
{       
    private static final TypeReference<IfCountersThreshold> THRESHOLD_TYPE = new TypeReference<>() {};
    
    private LocalServer thresholdService;
    
    public ThresholdServlet(LocalServer thresholdService)
    {
        // A depth of 2 matches the two segments for the source and the interface index.
        super(2, THRESHOLD_TYPE);
        
        this.thresholdService = thresholdService;
    }
    
    /* AbstractServlet method overrides */
    
    @Override
    Object executeGet(Request request, String[] pathElements) throws HttpException
    {
        NetworkAddress sourceId = QueryParser.parseSourceId(pathElements);
        
        long ifIndex = QueryParser.parseIfIndex(pathElements);
        
        ThresholdSetting ifCountersThreshold = thresholdService.getThresholdValue(sourceId, ifIndex);
        
        // null means no threshold is stored for that interface; the 404 message names the
        // interface through interfaceQualified, formatted for the request locale.
        if (ifCountersThreshold != null)
        {
            return ifCountersThreshold;
        }
        
        throw new HttpException("ThresholdServlet.executeGet", HttpStatus.NOT_FOUND_404,
                ServerResource.servletUnknownInterface, 
                ServerResource.interfaceQualified.formatFor(getLocale(request), sourceId, ifIndex));
    }
    
    @Override
    Object executePut(Request request, String[] pathElements, IfCountersThreshold entity)
            throws HttpException
    {
        NetworkAddress sourceId = QueryParser.parseSourceId(pathElements);
                
        long ifIndex = QueryParser.parseIfIndex(pathElements);
        
        thresholdService.setThresholdValue(sourceId, ifIndex, entity);
        
        return null;
    }
    
    @Override
    Object executeDelete(Request request, String[] pathElements) throws HttpException
    {
        NetworkAddress sourceId = QueryParser.parseSourceId(pathElements);
                
        long ifIndex = QueryParser.parseIfIndex(pathElements);
             
        // A threshold is cleared by storing null through the same setter that PUT uses, and like
        // PUT this returns null.
        thresholdService.setThresholdValue(sourceId, ifIndex, null);

        return null;
    }

}
