package com.elbenia.sflowtrend.core;

import com.elbenia.sflowtrend.support.ProxySettings;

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

//
// Custom ProxySelector implementation to provide control over the proxy to a simple HTTP proxy
// if requested by the user.
//

public class HttpProxySelector extends ProxySelector {
    // no-proxy list
    private static final List<Proxy> NO_PROXY_LIST = Collections.singletonList(Proxy.NO_PROXY);

    // java.net property to enable system proxies if we are using the host system default
    private static final String SYSTEM_PROXIES_PROPERTY = "java.net.useSystemProxies";

    // package logger
    private static final Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.util");

    // item state
    private ProxySelector defaultSelector = ProxySelector.getDefault();
    private Pattern nonProxyPattern = null;
    private List<Proxy> proxies = Collections.emptyList();
    private ProxySettings.ProxyType type;

    // state read-write lock
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private Lock readLock = lock.readLock();
    private Lock writeLock = lock.writeLock();

    // "we've already reported a connection error" flag
    private boolean connectFailureLogged = false;

    //
    // Set configuration parameters.
    //

    public void setConfig(ProxySettings config) {
        writeLock.lock();
        try {
            // The type is assigned inside the switch expression, so select sees the new type under
            // the same write lock.
            switch (type = config.getType()) {
                case none:
                case systemDefault:
                    // we use no proxies
                    nonProxyPattern = null;
                    // Both none and systemDefault clear the non-proxy pattern; systemDefault
                    // delegates to the default selector in select instead of using this list.
                    proxies = NO_PROXY_LIST;
                    break;

                case manual:
                    // create our non-proxy pattern and proxy list
                    nonProxyPattern = createNonProxyPattern(config.getNoProxyHosts());
                    // The proxy address stays unresolved so its host name is resolved at
                    // connection time.
                    proxies = Collections.singletonList(new Proxy(Proxy.Type.HTTP,
                            InetSocketAddress.createUnresolved(config.getServer(), config.getPort())));
                    break;
            }

            // set the java.net default proxy mode flag
            System.setProperty(SYSTEM_PROXIES_PROPERTY,
                               type == ProxySettings.ProxyType.systemDefault ? "true" : "false");
        } finally {
            writeLock.unlock();
        }
    }

    // @see ProxySelector#select
    public List<Proxy> select(URI uri) {
        if (uri != null) {
            readLock.lock();
            try {
                // A null type, meaning setConfig was never called, makes this switch throw a
                // NullPointerException.
                switch (type) {
                    case none:
                        return NO_PROXY_LIST;

                    case systemDefault:
                    case manual:
                        String host = uri.getHost();
                        String protocol = uri.getScheme();

                        // Only the missing part is named in the message; if both are null, "host"
                        // is reported.
                        if (host == null || protocol == null) {
                            throw new IllegalArgumentException(
                                    "HttpProxySelector.select: null " +
                                    (host == null? "host" : "protocol"));
                        } else if (!protocol.equalsIgnoreCase("http") &&
                                   !protocol.equalsIgnoreCase("https")) {
                            // not an HTTP request, so fall back to the default proxy selector
                            return defaultSelector.select(uri);
                        }

                        try {
                            // This may perform a DNS lookup while the read lock is held; loopback
                            // hosts always bypass the proxy.
                            if (InetAddress.getByName(host).isLoopbackAddress())
                                return NO_PROXY_LIST;
                        } catch (UnknownHostException e) {
                            // unresolvable host: not treated as loopback
                        }

                        if (type == ProxySettings.ProxyType.systemDefault) {
                            // we use the host system default proxy
                            return defaultSelector.select(uri);
                        } else {
                            // if the host URI matches our non-proxy pattern we return the no-proxy
                            // list, otherwise we return our configured proxy
                            return nonProxyPattern != null && nonProxyPattern.matcher(host).matches()?
                                        NO_PROXY_LIST :
                                        proxies;
                        }

                    default:
                        throw new IllegalArgumentException(
                                        "HttpProxySelector.select: unknown proxy type: " + type);
                }
            } finally {
                readLock.unlock();
            }
        } else
            // null URI - throw exception to lend clarity to spec
            throw new IllegalArgumentException("HttpProxySelector.select: null URI");
    }

    /**
     * Synchronised so the logged-once flag is checked and set atomically across threads.
     */
    @Override // @see ProxySelector#connectFailed
    public synchronized void connectFailed(URI uri, SocketAddress sa, IOException e) {
        // just report the error once to avoid log flooding
        if (!connectFailureLogged) {
            LOG.warning("HttpProxySelector.connectFailed: proxy connection failed for " +
                            uri + " to " + sa + ": " + e);
            connectFailureLogged = true;
        }
    }

    // conversion constants
    private static final char COMMA = ',';
    private static final char WILDCARD = '*';
    private static final char SINGLE_WILDCARD = '?';

    // our proxy pattern conversion routine, which converts the user pattern to
    // java.util.regex.Pattern syntax
    private static final String toProxyRegex(String pattern) {
        StringBuilder string = new StringBuilder(pattern.length());
        int braceLevel = 0;
        int bracketLevel = 0;
        int bracketPos = -1;
        int pos;
        char c;
        char[] chars = pattern.toCharArray();

        // Converts a glob-like pattern to a regex. For example "*.example.{com,org}" becomes
        // ".*\.example\.(com|org)".
        for (pos = 0; pos < chars.length; pos++)
            switch (c = chars[pos]) {
                case '!':
                    // bracketPos is the index just after the most recent '[', so only a '!' in
                    // that exact position negates the class.
                    if (bracketPos == pos)
                        // ! at bracket beginning becomes ^
                        string.append('^');
                    else
                        // otherwise copy it out unchanged
                        string.append(c);

                    break;

                case '\\':
                    // escaped character
                    if (++pos >= chars.length)
                        // backslash at end of pattern - just copy it out
                        string.append('\\');
                    else {
                        switch (c = chars[pos]) {
                            case 'Q':
                            case 'E':
                                // \Q and \E are java.util.regex.Pattern constructs,
                                // so we convert the backslash into a double backslash
                                // so these are matched literally
                                string.append("\\\\");
                                break;

                            case COMMA:
                                // the backslash is for escaping a comma where it would
                                // otherwise be treated as a list separator, so we just ignore
                                // the backlash now
                                break;

                            default:
                                // any other escaped character: copy the backslash;
                                // regex will see this as an escape
                                string.append('\\');
                                break;
                        }

                        // The escaped character is always emitted, including the comma whose
                        // backslash was dropped.
                        string.append(c);
                    }
                    break;

                case '{':
                    // we have found the start of a multi-pattern pattern list;
                    // we replace the opening brace with an opening parenthesis
                    braceLevel++;
                    string.append('(');
                    break;

                case '}':
                    // we have found the end of a multi-pattern pattern list;
                    // we replace the closing brace with a closing parenthesis
                    braceLevel--;
                    string.append(')');
                    break;

                case COMMA:
                    // we replace commas inside braces (i.e. separating patterns in a group
                    // with the regex-equivalent OR pipe symbol, but leave commas outside
                    // curly braces as-is
                    string.append(braceLevel > 0? '|' : c);
                    break;

                case '[':
                    // we have found the start of a character class (i.e. match any of
                    // the following characters), so we update the character class position counter
                    bracketLevel++;

                    // we note the next input position so we know where to expect
                    // the first character of the character class (because nearer the top of
                    // the loop we look for ! immediately after class start)
                    bracketPos = pos + 1;

                    // there is no difference between the regex and user notation for
                    // character classes, so we just copy this starting opening bracket
                    // straight into the output
                    string.append('[');
                    break;

                case '%':
                case '@':
                case '(':
                case ')':
                case '^':
                case '+':
                case '$':
                case '.':
                case '|':
                    // these are regex-special, so outside a character class we escape them
                    if (bracketLevel == 0 || bracketPos == pos && c == '^')
                        // we're not within a character class, or we are at the
                        // character-class negation symbol, so we deliberately escape here
                        string.append('\\');

                    // just copy out the special character
                    string.append(c);
                    break;

                case ']':
                    // we have found the end of a character class, so adjust the character class
                    // level and copy to output unchanged
                    bracketLevel--;
                    string.append(c);
                    break;

                case WILDCARD:
                    if (bracketLevel == 0)
                        // wildcard outside a character class, so we replace
                        // it with a group of any number of arbitrary characters
                        string.append(".*");
                    else
                        // we have found a wildcard inside a character class, so we just
                        // copy it out (since * inside a class is just the literal character)
                        string.append(WILDCARD);

                    break;

                case SINGLE_WILDCARD:
                    if (bracketLevel == 0)
                        // we found a user pattern wildcard that matches exactly one character
                        // outside a character class, so we replace it with a regex single-item
                        // wildcard character
                        string.append('.');
                    else
                        // we found the wildcard character inside a class, so it is just interpreted
                        // literally, and we can just copy the symbol out unchanged
                        string.append(SINGLE_WILDCARD);

                    break;

                default:
                    // anything else is copied out unchanged
                    string.append(c);
                    break;
            }

        return string.toString();
    }

    //
    // Create a combined Pattern to represent the given non-proxy pattern list.
    //

    private static Pattern createNonProxyPattern(String[] patterns) {
        // combined pattern string
        StringBuilder nonProxyPattern = new StringBuilder();

        // for each list element
        for (String pattern : patterns) {
            Pattern regexPattern;

            // An invalid element is logged and skipped, so the other elements still take effect.
            try {
                // convert to regex format
                regexPattern = Pattern.compile(toProxyRegex(pattern));

                // add as an alternative
                if (nonProxyPattern.length() > 0)
                    nonProxyPattern.append("|");
                // Each element is anchored separately, so the "|" between elements cannot merge
                // with alternatives inside an element.
                nonProxyPattern.append("(^").append(regexPattern.pattern()).append("$)");
            } catch (PatternSyntaxException e) {
                LOG.warning("HttpProxySelector.createNonProxyPattern: illegal non-proxy host pattern " +
                                pattern + ": " + e.getLocalizedMessage());
            }
        }

        // empty pattern is no pattern
        return nonProxyPattern.length() > 0? Pattern.compile(nonProxyPattern.toString()) : null;
    }

    //
    // String-type conversion.
    //

    public String toString() {
        StringBuilder string = new StringBuilder("HttpProxySelector(type = ").append(type);

        if (type == ProxySettings.ProxyType.manual) {
            string.append(", proxies = ").append(proxies);

            if (nonProxyPattern != null)
                string.append(", nonProxyPattern = ").append(nonProxyPattern.pattern());
        }
        string.append(')');

        return string.toString();
    }

}
