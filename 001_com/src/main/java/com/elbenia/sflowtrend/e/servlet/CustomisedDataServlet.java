/*
 * Answers GET with sample data from the LocalServer, narrowed by an optional address segment and
 * an optional data source segment, plus a "customised" query flag.
 */
package com.elbenia.sflowtrend.e.servlet;

import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.server.LocalServer;

import org.eclipse.jetty.server.Request;

/**
 * <p>A servlet for obtaining customised sample data, optionally
 * restricted to an address and a data source.</p>
 * 
 *
 */
public class CustomisedDataServlet extends SimpleServlet {
	private static final String customisedParam="customised";

	private LocalServer service;

	public CustomisedDataServlet(LocalServer service) {
		super(2);
		this.service = service;
	}

	@Override
	Object executeGet(Request request, String[] pathInfo) throws HttpException {
		
		// sources counts the segments given as "ALL". For example, "/ALL/ALL" gives 2 with address
		// null and ds -1, while "/x/ALL" parses x as the address and gives 1.
		int sources=0;
		NetworkAddress address = null;
		long ds = -1;
		boolean customised=false;
		
		String customisedQuery=Request.extractQueryParameters(request).getValue(customisedParam);
		
		// When the parameter is absent, or has any value other than a case-insensitive "true",
		// customised stays false.
		if(customisedQuery!=null)
			customised=Boolean.parseBoolean(customisedQuery);
				
		if(pathInfo.length >= 1) {
			if(pathInfo[0].equals("ALL"))
				sources++;
			else
				address = QueryParser.parseAddress(pathInfo);
		}
		
		if(pathInfo.length == 2) {
			if(pathInfo[1].equals("ALL"))
				sources++;
			else
				ds = QueryParser.parseDataSource(pathInfo);
		}

		return service.getSamples(address, ds, sources, customised);
	}
}
