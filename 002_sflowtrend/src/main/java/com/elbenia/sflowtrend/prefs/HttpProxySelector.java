package com.elbenia.sflowtrend.prefs;

import com.elbenia.sflowtrend.support.ProxySettings;
import com.elbenia.sflowtrend.support.ProxySettings.ProxyType;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class HttpProxySelector extends ProxySelector {
	
	/**
	 * Also returned for systemDefault and none, so callers never get an empty list.
	 */
	private static final List<Proxy>		NO_PROXY_LIST			= Collections.singletonList(Proxy.NO_PROXY);
	private static final String				USE_SYSTEM_PROXIES_PROPERTY		= "java.net.useSystemProxies";		// System property to enable or disable system proxy selectors
	private static final Logger				LOG						= Logger.getLogger("com.elbenia.sflowtrend.util");
	
	/**
	 * Captured when this selector is created, before any call to setDefault replaces it, so calls
	 * passed to it do not come back here.
	 */
	private ProxySelector					systemSelector				= getDefault();
	
	private Pattern							nonProxyPattern				= null;					// compiled from configured non-proxy hosts
	private List<Proxy>						manualProxies				= Collections.emptyList();
	
	private ProxyType							mode;				// proxy type from the last configuration
	private ReentrantReadWriteLock				lock								= new ReentrantReadWriteLock();
	private Lock								readLock							= lock.readLock();
	private Lock								writeLock							= lock.writeLock();
	
	private boolean								failureLogged						= false;
	
	/**
	 * The property is set inside the write lock, so select never sees a new mode alongside old
	 * proxies. An unknown mode leaves the old pattern and proxies in place.
	 */
	public void configure(ProxySettings settings) {
		writeLock.lock();
		try {
			mode = settings.getType();
			switch(mode) {
					case none :
					case systemDefault :
						nonProxyPattern	= null;
						manualProxies	= NO_PROXY_LIST;
						break;
					case manual :
						nonProxyPattern	= createNonProxyPattern(settings.getNoProxyHosts());
						// The address is left unresolved so the proxy host is looked up when
						// connecting, not at configuration time.
						manualProxies	= Collections.singletonList(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(settings.getServer(), settings.getPort())));
						break;
			}
			
			/* Set the system properties for proxy selection accordingly. */
			System.setProperty(USE_SYSTEM_PROXIES_PROPERTY, mode == ProxyType.systemDefault ? "true" : "false");
		} finally {
			writeLock.unlock();
		}
	}

        @Override
	public List<Proxy> select(URI uri) {
	
		// Before configure is called, mode is null and the switch below throws
		// NullPointerException.
		if(uri == null)
			throw(new IllegalArgumentException("HttpProxySelector.select: null URI"));
	
		readLock.lock();
		try {
			/* Select the appropriate list of proxies to return
			 * depending on the type. */
			switch(mode) {
				case none :
					return(NO_PROXY_LIST);
				case systemDefault :
				case manual :
					
					String	host = uri.getHost();
					String	protocol = uri.getScheme();
	
					if(host == null || protocol == null)
						throw(new IllegalArgumentException("HttpProxySelector.select: null " + (host == null ? "host" : "protocol")));
					else if(protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https")) {
						/* If this is an HTTP(S) request: */
						
						/* Always bypass local hosts. */
						try {
							// This lookup runs while holding the read lock, so a slow DNS lookup
							// delays configure.
							if(InetAddress.getByName(host).isLoopbackAddress())
								return(NO_PROXY_LIST);
						} catch (UnknownHostException e) {
							/* This error is not fatal - unknown hosts and non-local hosts are treated the same. */
						}
						
						if(mode == ProxyType.systemDefault)
							return(systemSelector.select(uri));
						else {
							/* Is this host on the list of exceptions? */
							if(nonProxyPattern != null && nonProxyPattern.matcher(host).matches())
								return(NO_PROXY_LIST);
							else
								/* Return the manually-configured proxies. */
								return(manualProxies);
						}
					} else
						/* For other URI types, pass the request to the system proxy selector. */
						return(systemSelector.select(uri));
				default :
					throw(new IllegalArgumentException("HttpProxySelector.select: unknown proxy type: " + mode));
			}
		} finally {
			readLock.unlock();
		}
	}

        @Override
	public synchronized void connectFailed(URI uri, SocketAddress sockaddr, IOException ioe) {
		if(!failureLogged) {
			LOG.warning("HttpProxySelector.connectFailed: proxy connection failed for " + uri + " to " + sockaddr + ": " + ioe);
			failureLogged	= true;
		}
	}
	
	/**
	 * Transform a glob-style wildcard pattern into a Perl-type regular expression.  Supports * and ? wildcards, ! (for negation) and
	 * comma-separated lists delimited by braces.  All other regular expression characters except [ and ] are escaped.
	 */
	
	private static final String toRegex(String pattern) {
		StringBuilder	regex			= new StringBuilder(pattern.length());
		// Bracket and brace counters are not checked, so unbalanced input passes through and fails
		// later at Pattern.compile.
		int				inBrace			= 0, inSquare = 0;					// matched open and close braces and square bracket (character class) nesting
		int				lastSquareStart	= -1;								// start of last [] we encountered
		char[]			chars			= pattern.toCharArray();			// pattern to match

		for(int i = 0; i < chars.length; ++i) {
			char	c = chars[i];
			
			switch(c) {
					case '*' :
						if(inSquare == 0)
							regex.append(".*");
						else
							regex.append('*');
						break;
					case '?' :
						if(inSquare == 0)
							regex.append('.');
						else
							regex.append('?');
						break;
					case '[' :
						// Records the position just after '[' so a '!' or '^' placed there can be
						// recognised as negation.
						++inSquare; lastSquareStart = i + 1; regex.append('[');
						break;
					case ']' :
						--inSquare; regex.append(']');
						break;
					case '{' :
						++inBrace; regex.append('(');
						break;
					case '}' :
						--inBrace; regex.append(')');
						break;
					case ',' :
						if(inBrace > 0)
							regex.append('|');
						else
							regex.append(',');
						break;
					case '!' :
						/* Regular expressions use ^ for negation in a character class, while glob
						 * uses !. */
						if(lastSquareStart == i)
							regex.append('^');
						else
							regex.append('!');
						break;
					case '^' :
					case '$' :
					case '.' :
					case '+' :
					case '(' :
					case ')' :
					case '%' :
					case '@' :
					case '|' :
						// Inside a class these characters are literal, but a leading '^' would
						// negate the class, so it is escaped.
						if(inSquare == 0 || (lastSquareStart == i && c == '^'))
							regex.append('\\');
						regex.append(c);
						break;
					case '\\' :
						// Escaped characters are kept escaped. "\," drops the backslash so the
						// comma stays literal inside braces. "\Q" and "\E" are turned into a
						// literal backslash plus the letter.
						++i;
						if(i < chars.length) {
							char n = chars[i];
							switch(n) {
									case ',' :
										/* An escaped comma is taken literally. */
										break;
									case 'Q' :
									case 'E' :
										/* We need to escape the escape character. */
										regex.append("\\\\");
										break;
									default :
										regex.append('\\');
										break;
							}
							regex.append(n);
						} else
							regex.append('\\');
						break;
					default :
						regex.append(c);
						break;
			}
		}
		
		return(regex.toString());
	}
	
	private static Pattern createNonProxyPattern(String[] nonProxyPatterns) {
		Pattern			pattern = null;
		StringBuilder	sb		= new StringBuilder();
		
		for(String p : nonProxyPatterns) {
			try {
				Pattern hostPattern = Pattern.compile(toRegex(p));
				if(sb.length() > 0)
					sb.append("|");
				// Each glob is anchored on its own, for example "*.local" becomes "(^.*\.local$)",
				// and all of them are joined with '|'.
				sb.append("(^" + hostPattern.pattern() + "$)");
			} catch (PatternSyntaxException e) {
				// A bad entry is skipped and the rest still apply. If every entry is bad, null is
				// returned and no host bypasses the proxy.
				LOG.warning("HttpProxySelector.createNonProxyPattern: illegal non-proxy host pattern " + p + ": " + e.getLocalizedMessage());
			}
		}
		
		if(sb.length() > 0)
			pattern = Pattern.compile(sb.toString());
		
		return(pattern);
	}
	
        @Override
	public String toString() {
		StringBuilder sb = new StringBuilder("HttpProxySelector(type = ");
		
		sb.append(mode);
		if(mode == ProxyType.manual) {
			sb.append(", proxies = " ).append(manualProxies);
			if(nonProxyPattern != null)
				sb.append(", nonProxyPattern = ").append(nonProxyPattern.pattern());
		}
		sb.append(')');
		
		return(sb.toString());		
	}
}
