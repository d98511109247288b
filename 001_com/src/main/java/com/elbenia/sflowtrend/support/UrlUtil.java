package com.elbenia.sflowtrend.support;

import java.net.MalformedURLException;
import java.util.regex.Pattern;

/**
 * Utility class to manipulate URLs.
 */
public class UrlUtil
{
	/** Patterns used to add a query. */
	private static final Pattern queryPattern = Pattern.compile("\\?");
	
	/** Splitter for query components. */
	private static final Pattern ampersandPattern = Pattern.compile("&");
	
	/** Splitter for components inside a query. */
	private static final Pattern equalsPattern = Pattern.compile("=");
	
	/**
	 * Add a query to an URL.
	 * <p>
	 * Adding a query might result in the creation of a new query if the URL
	 * lacks one, or in overwriting a parameter already present in it; 
	 * otherwise the parameter is appended to the end of the query.
	 * </p>
	 * 
	 * @param url       URL to modify or create
	 * @param name      parameter name
	 * @param value     parameter value
	 * @return          resulting concatenated URL
	 * @throws MalformedURLException if the URL query cannot be parsed
	 */
	public static String addQuery(String url, String name, String value)
		throws MalformedURLException
	{
		StringBuilder builder = new StringBuilder();
		// Only the first "?" divides the URL, so split can never give more than two parts and the
		// final else branch is never reached.
		String[] urlComponents = queryPattern.split(url, 2);
		if (urlComponents.length == 1)
			return builder.append(url).append('?').append(name).append('=').append(value).toString();
		
		else if (urlComponents[1].length() == 0)
			return builder.append(url).append(name).append('=').append(value).toString();
		
		else if (urlComponents.length == 2)
		{
			// An empty query, as in "x?", is handled above by appending the parameter directly.
			String[] queries = ampersandPattern.split(urlComponents[1]);
			boolean replaced = false;
			builder.append(urlComponents[0]).append('?');
			for (int i=0; i < queries.length; i++)
			{
				// Each component is "name=value", "name=" or "name"; "a=b=c" throws.
				String[] v = equalsPattern.split(queries[i], -1);
				if (v.length > 2)
					throw new MalformedURLException("URLUtil.addQuery: " + url + " has a query with mutiple assignment");
				
				if (i > 0) // no separator for first element
					builder.append('&');
				builder.append(v[0]);
				
				// Every component with a matching name is replaced, and names and values are
				// compared and copied with no URL encoding or decoding.
				if (v[0].equals(name)) // intercept matching query component
				{
					builder.append('=').append(value);
					replaced = true;
				} else if (v.length == 2)
					builder.append('=').append(v[1]);
			}
			// For example, addQuery("p?a=1", "b", "2") gives "p?a=1&b=2", and addQuery("p?a=1",
			// "a", "2") gives "p?a=2".
			if (!replaced) // if query was not found, append it to the end
				builder.append('&').append(name).append('=').append(value);
			
			return builder.toString();
			
		} else
			throw new MalformedURLException("URLUtil.addQuery: " + url + " has multiple query parts");
	}
}
