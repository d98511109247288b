package com.elbenia.sflowtrend.query2;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.address.NetworkAddress;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * Base class for all filters, which rule inclusion or exclusion of key/value pairs.
 */
public abstract class AbstractFilter<KeyType, ValueType> {
    /**
     * The same character opens and closes the rule name.
     */
    private static final char OPEN_DELIMITER = '#';
    private static final char CLOSE_DELIMITER = '#';

    /*
     * The simple pattern matches the short form "#ruleName#expression".
     * The full pattern matches the long form "#ruleName,secondaryName#expression".
     */
    static final Pattern SIMPLE_FILTER_PATTERN = Pattern.compile("^\\s*#(\\w+)#(.*)$");
    /**
     * The secondary name is matched lazily, so it stops at the first '#' after the comma.
     */
    private static final Pattern FULL_FILTER_PATTERN = Pattern.compile("^\\s*#(\\w+),(.+?)#(.*)$");

    /**
     * Registry of built-in rule filters, keyed by query name and filled once at class load.
     */
    private static final Map<String, AbstractFilter<?, ?>> FILTERS_BY_NAME = new HashMap<String, AbstractFilter<?, ?>>();

    private static void register(AbstractFilter<?, ?> filter) { FILTERS_BY_NAME.put(filter.getQueryName(), filter); }

    static {
        register(new BroadcastFilter<>());
        register(new MulticastFilter<>());
        register(new InterVlanFilter<>());
        register(new WirelessFlowFilter<>());
    }

    protected boolean agentLevel = false;

    /**
     * Test to see if the key/value pair should be included (for keys) or use
     * this to ignore info (such as bytes or rates) that are associated with
     * this key/value pair (for values).
     *
     * @param key the key
     * @return true if the pair is valid and false if it should be rejected
     */
    public boolean matches(KeyType key) throws QueryException {
        // Base filters reject everything unless a subclass overrides this.
        return false;
    }

    /**
     * Match items as with the {@link #matches(Object) matches()} method, but also include
     * the value.
     * <p>
     * By default just passes the key to {@link #matches(Object) matches()}.
     * </p>
     *
     * @param key The key
     * @param value The value
     * @return true if the value or key/value pair should be included, false to filter them out.
     */
    public boolean matchesWithValue(KeyType key, ValueType value) throws QueryException {
        // provide a default implementation that just tests the key
        return matches(key);
    }

    public boolean matchesWithFlag(KeyType key, ValueType value, boolean endInterval) throws QueryException {
        return matchesWithValue(key, value);
    }

    /**
     * A key check to filter by agent. A Filter object that does filter by agent should override this method.
     *
     * @param agent the agent
     * @return {@code true} if a member filter passes the agent. Otherwise {@code false}
     */
    public boolean matchesAgent(NetworkAddress agent) {
        return true;
    }

    /**
     * Filter an agent as {@link #matchesAgent(NetworkAddress) matchesAgent()} does, but at
     * a particular time.
     *
     * @param agent the agent
     * @param referenceTime the time at which to test
     * @return {@code true} if a member filter passes the agent. Otherwise {@code false}
     */
    public boolean matchesAgentAt(NetworkAddress agent, long referenceTime) {
        return matchesAgent(agent);
    }

    /**
     * Return true if this is filter operates on agents.
     *
     * @return true if this is filter operates on agents.
     */
    public boolean isAgentLevel() { return agentLevel; }

    /**
     * Indicate if the filter is <i>dynamic</i>.
     * <p>
     * By default, the method returns false. Filter types that are dynamic should override it.
     * </p>
     *
     * @return true if the filter is dynamic, false if it is not.
     */
    public boolean isDynamic() { return false; }

    public String getQueryName() { return null; }
    public String getSecondaryName() { return null; }

    private static String formatKey(AbstractFilter<?, ?> queryFilter) {
        // Builds the long-form prefix, e.g. "#ipMulticast,isL3Multicast#".
        return OPEN_DELIMITER + queryFilter.getQueryName() + ',' + queryFilter.getSecondaryName() + CLOSE_DELIMITER;
    }

    /**
     * Take a query filter key of the form "#ruleName#expression", and return it in the internal
     * form "#ruleName,secondaryName#expression".
     *
     * @return the filter in long form, or the given string if it is not in short form
     * @throws QueryParseException if the rule name is not a known query filter
     */
    public static String expandQueryFilter(String queryFilter) throws QueryParseException {
        if(queryFilter != null) {
            Matcher filterMatcher = SIMPLE_FILTER_PATTERN.matcher(queryFilter);
            // Only the short form is expanded; a string already in long form matches neither group
            // layout here and is returned unchanged.
            if(filterMatcher.matches()) {
                // An unknown rule name throws QueryParseException instead of passing through.
                AbstractFilter<?, ?> realFilter = getQueryFilter(filterMatcher.group(1));
                return OPEN_DELIMITER + realFilter.getQueryName() + ',' + realFilter.getSecondaryName()
                        + CLOSE_DELIMITER + filterMatcher.group(2);
            }
            else {
                return queryFilter;
            }
        }
        return null;
    }

    /**
     * Precede the given filter expression with the (internal, long-form) filter name of the given report.
     * This method returns {@code null} if the report has no filter and filterExpression is null.
     *
     * @param reportType the report type
     * @param filterExpression the filter expression
     * @return a filter name and expression in the internal, long form ("#" ruleName ',' secondaryName '#' filterExpression)
     */
    public static String prependFilter(ReportType reportType, String filterExpression) {
        AbstractFilter<?, ?> reportFilter = reportType.getFilter();
        if(reportFilter != null) {
            if(filterExpression != null) {
                // For a multicast report with "x==1", this gives
                // "#ipMulticast,isL3Multicast#x==1".
                return formatKey(reportFilter) + filterExpression;
            }
            else {
                return formatKey(reportFilter);
            }
        }
        else {
            return filterExpression;
        }
    }

    /**
     * Strip off the long form (e.g., "#ruleName,secondaryName#") of the filter,
     * and return the filter expression that follows it. If a long form key is not detected, then return the key as given.
     *
     * @param queryFilter The query filter key
     * @return The query filter expression itself, without the filter name portion
     */
    public static String stripQueryPrefix(String queryFilter) {
        if(queryFilter != null) {
            Matcher filterMatcher = FULL_FILTER_PATTERN.matcher(queryFilter);
            if(filterMatcher.matches()) {
                return filterMatcher.group(3);
            }
            else {
                return queryFilter;
            }
        }
        return null;
    }

    /**
     * Take a key in long form and return it in short form.
     *
     * @param longForm The query filter key in long form such as "#ruleName,secondaryName#expression"
     * @return The query filter in short form such as "#ruleName#expression"
     */
    public static String toShortForm(String longForm) {
        if(longForm != null) {
            Matcher filterMatcher = FULL_FILTER_PATTERN.matcher(longForm);
            if(filterMatcher.matches()) {
                return OPEN_DELIMITER + filterMatcher.group(1) + CLOSE_DELIMITER + filterMatcher.group(3);
            }
            else {
                return longForm;
            }
        }
        return null;
    }

    /**
     * Extract the filter expression and any custom filter text, combined.
     *
     * @param compositeExpression an expression of the form "#ruleName,secondaryName#expression"
     * @return The query filter expression itself, combined with any custom filter logic
     */
    public static String combineFilterExpression(String compositeExpression) {
        if(compositeExpression != null) {
            Matcher longFilterMatcher = FULL_FILTER_PATTERN.matcher(compositeExpression);
            if(longFilterMatcher.matches()) {
                String configFilter = longFilterMatcher.group(2);
                // Leading and trailing spaces are trimmed from the custom text; if nothing is
                // left, only the secondary name is returned.
                String customFilter = longFilterMatcher.group(3).trim();
                if(customFilter.length() > 0) {
                    if(configFilter == null) {
                        configFilter = customFilter;
                    }
                    else {
                        // The custom text is put in parentheses, so its own || cannot bind across
                        // the &&: "isL3Multicast && (a || b)".
                        configFilter += " && (" + customFilter + ")";
                    }
                }
                return configFilter;
            }
            else {
                return compositeExpression;
            }
        }
        return null;
    }

    static AbstractFilter<?, ?> getQueryFilter(String name) throws QueryParseException {
        AbstractFilter<?, ?> filter = FILTERS_BY_NAME.get(name);
        if(filter != null) {
            return filter;
        }
        else {
            throw new QueryParseException("AbstractFilter.getQueryFilter",
                    ServerResource.queryUnknownQueryFilter, name);
        }
    }
}
