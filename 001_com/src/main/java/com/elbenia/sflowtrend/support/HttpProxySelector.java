/*
 * A ProxySelector whose behaviour is set by configure from ProxySettings. In none mode every URI
 * goes direct. In systemDefault mode it delegates to the selector that was the default when this
 * object was created. In manual mode http and https go through one HTTP proxy, except for hosts
 * matching a pattern built from glob-style non-proxy entries. A read-write lock lets many select
 * calls run together while configure replaces mode, proxies and pattern as one step. configure
 * must be called before select, because mode starts null and switching on a null enum throws
 * NullPointerException.
 */
package com.elbenia.sflowtrend.support;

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
     * Shared one-element list meaning "connect directly", returned for none mode, loopback hosts
     * and bypassed hosts.
     */
    private static final List<Proxy> noProxyList = Collections.singletonList(Proxy.NO_PROXY);
    private static final String USE_SYSTEM_PROXIES_PROPERTY = "java.net.useSystemProxies";
    private static final Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.util");

    /**
     * Captured at construction, so if this object is later installed as the default, systemDefault
     * delegation still reaches the earlier selector and not itself.
     */
    private ProxySelector systemSelector = ProxySelector.getDefault();
    private ProxySettings.ProxyType mode;
    private Pattern nonProxyPattern = null;
    private List<Proxy> proxies = Collections.emptyList();
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private Lock readLock = lock.readLock();
    private Lock writeLock = lock.writeLock();
    /**
     * Guarded by the synchronized connectFailed, so only the first proxy failure is logged.
     */
    private boolean reported = false;

    public void configure(ProxySettings settings) {
        writeLock.lock();
        try {
            mode = settings.getType();
            // proxies and nonProxyPattern are read only in manual mode. The other two modes reset
            // them so toString shows no stale values.
            switch (mode) {
            case none:
            case systemDefault:
                proxies = noProxyList;
                nonProxyPattern = null;
                break;

            case manual:
                nonProxyPattern = createNonProxyPattern(settings.getNoProxyHosts());
                // createUnresolved keeps the host name unresolved, so configure does no DNS
                // lookup. Resolution is left to the connection.
                proxies = Collections.singletonList(new Proxy(Proxy.Type.HTTP,
                        InetSocketAddress.createUnresolved(settings.getServer(), settings.getPort())));
                break;
            }
            // Set for every mode, so switching away from systemDefault turns the JDK's use of
            // operating-system proxy settings back off.
            System.setProperty(USE_SYSTEM_PROXIES_PROPERTY,
                    mode == ProxySettings.ProxyType.systemDefault ? "true" : "false");
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public List<Proxy> select(URI uri) {
        // The ProxySelector contract requires IllegalArgumentException for a null URI. The same
        // applies below for a missing host or scheme.
        if (uri == null) throw new IllegalArgumentException("HttpProxySelector.select: null URI");
        readLock.lock();
        List<Proxy> proxyList;
        try {
            switch (mode) {
            case none:
                proxyList = noProxyList;
                break;

            case systemDefault:
            case manual:
                String host = uri.getHost();
                String protocol = uri.getScheme();
                if (host == null || protocol == null)
                    throw new IllegalArgumentException("HttpProxySelector.select: null " +
                            (host == null ? "host" : "protocol"));

                // Only http and https get the loopback, bypass and manual-proxy handling. Any
                // other scheme is handed to the system selector, even in manual mode.
                if (protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https")) {
                    //
                    // Loopback hosts are always reached directly
                    //
                    try {
                        if (InetAddress.getByName(host).isLoopbackAddress()) {
                            proxyList = noProxyList;
                            break;
                        }
                    } catch (UnknownHostException e) {
                        // fall-through
                    }
                    // In systemDefault mode the non-proxy pattern is never consulted; configure
                    // leaves it null there anyway.
                    if (mode == ProxySettings.ProxyType.systemDefault) {
                        proxyList = systemSelector.select(uri);
                        break;
                    }
                    // matches() needs the whole host to match, on top of the ^...$ anchors built
                    // by createNonProxyPattern.
                    if (nonProxyPattern != null && nonProxyPattern.matcher(host).matches()) {
                        proxyList = noProxyList;
                        break;
                    }
                    proxyList = proxies;
                } else {
                    proxyList = systemSelector.select(uri);
                }
                break;

            default:
                throw new IllegalArgumentException("HttpProxySelector.select: unknown proxy " +
                    "type: " + mode);
            }
        } finally {
            readLock.unlock();
        }
        return proxyList;
    }

    @Override
    public synchronized void connectFailed(URI uri, SocketAddress socketAddress, IOException e) {
        if (! reported) {
            LOG.warning("HttpProxySelector.connectFailed: proxy connection failed for " + uri +
                    " to " + socketAddress + ": " + e);
            reported = true;
        }
    }

    //
    // Converts a non-proxy host glob ({a,b}, [..], *, ?) into a regular expression
    //
    private final static String toNonProxyRegex(String pattern) {
        // Example trace: "*.internal.{lan,test}" becomes ".*\.internal\.(lan|test)". Stars and
        // question marks outside brackets become ".*" and ".", dots are escaped, braces become a
        // group, and commas inside braces become alternation.
        StringBuilder buffer = new StringBuilder(pattern.length());
        int curlyLevel = 0;
        int squareLevel = 0;
        // Index just after the latest '['. A '!' or '^' at that position is the first character of
        // a bracket class.
        int classIndex = -1;
        char[] chars = pattern.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            switch (ch) {
                case '{':
                    curlyLevel++;
                    buffer.append('(');
                    break;

                case '}':
                    curlyLevel--;
                    buffer.append(')');
                    break;

                case '[':
                    squareLevel++;
                    classIndex = i + 1;
                    buffer.append(ch);
                    break;

                case ']':
                    squareLevel--;
                    buffer.append(ch);
                    break;

                case ',':
                    if (curlyLevel > 0) buffer.append('|');
                    else buffer.append(ch);
                    break;

                case '*':
                    if (squareLevel == 0) buffer.append(".*");
                    else buffer.append(ch);
                    break;


                case '?':
                    if (squareLevel == 0) buffer.append('.');
                    else buffer.append(ch);
                    break;


                case '.':
                case '(':
                case ')':
                case '+':
                case '|':
                case '^':
                case '$':
                case '@':
                case '%':
                    // Outside brackets these characters are escaped to be literal. Inside a class
                    // only a leading '^' is escaped, so "[^a]" matches '^' or 'a' instead of
                    // negating.
                    if (squareLevel == 0 || (classIndex == i && ch == '^'))
                        buffer.append('\\');
                    buffer.append(ch);
                    break;

                case '!':
                    // Glob negation: "[!0-9]" becomes "[^0-9]". A '!' anywhere else stays literal.
                    if (classIndex == i) buffer.append('^');
                    else buffer.append(ch);
                    break;

                case '\\':
                    // The backslash escapes the next pattern character, which is consumed here.
                    i++;
                    if (i >= chars.length) {
                        // A trailing lone backslash is kept as is. Pattern.compile rejects it, so
                        // createNonProxyPattern drops that entry.
                        buffer.append('\\');
                    } else {
                        switch (ch = chars[i]) {
                            case 'Q':
                            case 'E':
                                // ignore quotes
                                buffer.append("\\\\");
                                break;

                            case ',':
                                // "\," adds no backslash, giving a literal comma that is not
                                // turned into '|' inside braces.
                                break;

                            default:
                                buffer.append('\\');
                                break;
                        }
                        buffer.append(ch);
                    }
                    break;

                default:
                    buffer.append(ch);
                    break;
            }
        }
        return buffer.toString();
    }
    /**
     * Each entry is translated and compiled alone, so one invalid entry is logged and skipped
     * without losing the others. Valid entries are anchored and joined: {"localhost", "*.lan"}
     * gives "(^localhost$)|(^.*\.lan$)". The result is null when the array is empty or no entry is
     * valid, which select treats as "bypass nothing".
     */
    private static Pattern createNonProxyPattern(String[] nonProxyHosts) {
        StringBuilder expr = new StringBuilder();

        for (String pattern : nonProxyHosts) {
            try {
                Pattern check = Pattern.compile(toNonProxyRegex(pattern));
                if (expr.length() > 0) expr.append("|");
                expr.append("(^").append(check.pattern()).append("$)");
            } catch (PatternSyntaxException e) {
                LOG.warning("HttpProxySelector.createNonProxyPattern: illegal non-proxy " +
                        "host pattern " + pattern + ": " + e.getLocalizedMessage());
            }
        }
        return expr.length() > 0 ? Pattern.compile(expr.toString()) : null;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder("HttpProxySelector(type = ");
        buffer.append(mode);
        // Proxies and the pattern are shown only in manual mode, the one mode that uses them.
        if (mode == ProxySettings.ProxyType.manual) {
            buffer.append(", proxies = ").append(proxies);
            if (nonProxyPattern != null) buffer.append(", nonProxyPattern = ").append(nonProxyPattern.pattern());
        }
        buffer.append(')');
        return buffer.toString();
    }
}
