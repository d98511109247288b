/*
 * Parses, rewrites and evaluates named filter headers that prefix query strings, and supplies the
 * default match hooks that concrete filters override. A static registry maps each built-in
 * filter's getName() to one shared instance. normalizeQuery expands a short '#name#rest' header
 * into '#name,expression#rest' using that registry, and prefixWithFilter writes the full form for
 * a ReportType. stripFilterHeader, stripFilterArgs and extractCondition take the full form apart
 * again. The match methods form a chain, matchesWithValueAndFlag calling matchesWithValue calling
 * matches, so a subclass overrides only the level it needs.
 */
package com.elbenia.sflowtrend.filter;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.decode.address.AgentAddress;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for filters used to select keys and values
 */

abstract public class AbstractFilter<KeyType,ValueType> {


    /**
     * filter headers are of the form #<name># e.g. #interVLAN#<expression>,
     * or #<name>,<filter expression>#<expression>.
     * the header always points to an instance of a AbstractFilter
     * class that overrides the matches() method.
     */

    private static final char openDelimiter='#';
    private static final char closeDelimiter='#';

    /**
     * Short header: optional leading whitespace, a word-character name between two '#', then the
     * rest of the query in group 2; a full header has a comma after the name, so it does not match
     * here.
     */
    static final Pattern headerPattern = Pattern.compile(
        "^\\s*#(\\w+)#(.*)$"
        );

    /**
     * Full header: group 1 is the name, group 2 the expression up to the first '#' after the comma
     * (lazy, at least one character), and group 3 the remaining condition.
     */
    private static final Pattern argsPattern = Pattern.compile(
        "^\\s*#(\\w+),(.+?)#(.*)$"
        );

    /**
     * Filled once by the static block; register stores by getName(), so a later filter with the
     * same name replaces an earlier one.
     */
    private static final Map<String,AbstractFilter<?,?>> filtersByName;

    static {
        filtersByName = new HashMap<String,AbstractFilter<?,?>>();
        register(new BroadcastFilter());
        register(new IpMulticastFilter());
        register(new InterVlanFilter());
        register(new WirelessFilter());
    }

    private static void register(AbstractFilter<?,?> filter) {
        filtersByName.put(filter.getName(),filter);
    }

    /**
     * Bottom of the match chain; the base version accepts nothing, so a subclass that overrides no
     * level matches no key.
     */
    public boolean matches(KeyType key) throws QueryException { return false; }

    // matchesWithValue() calls matches() by default
    public boolean matchesWithValue(KeyType key, ValueType value) throws QueryException {
        return matches(key);
    }

    /**
     * The default ignores both value and postQuiescent and just passes the key down the chain.
     */
    public boolean matchesWithValueAndFlag(KeyType key, ValueType value, boolean postQuiescent) throws QueryException {
        return matchesWithValue(key,value);
    }

    public boolean acceptsAgent(AgentAddress agent) {
        return true;
    }

    /**
     * The default ignores the timestamp, and acceptsAgent itself accepts every agent unless
     * overridden.
     */
    public boolean acceptsAgentAt(AgentAddress agent, long timestamp) {
        return acceptsAgent(agent);
    }

    public boolean isAgentScoped() {
        return agentScoped;
    }

    public boolean requiresValue() {
        return false;
    }

    public String getName() {
        return null;
    }

    public String getExpression() {
        return null;
    }

    /**
     * Set to true by the constructors of agent-restricted subclasses and read through
     * isAgentScoped().
     */
    protected boolean agentScoped = false;

    /**
     * Builds the full header '#name,expression#' with nothing after it.
     */
    private static String encode(AbstractFilter<?,?> filter) {
        return openDelimiter + filter.getName() + ',' + filter.getExpression() + closeDelimiter;
    }

    /**
     * Returns the shared registered instance, not a new one; an unregistered name raises
     * QueryException2 carrying that name.
     */
    static AbstractFilter<?,?> getQueryFilter(String name) throws QueryException2{
       AbstractFilter<?,?> filter = filtersByName.get(name);
        if (filter != null) return filter;
        else throw new QueryException2(
            "AbstractFilter.getQueryFilter",
            ServerResource.queryUnknownQueryFilter,
            name
            );
    }

    /**
     * Example: '#interVLAN#x > 1' becomes '#interVLAN,vlanSource != 0 && vlanDestination != 0 &&
     * vlanSource != vlanDestination#x > 1'. Queries already in full form or without a header come
     * back unchanged, and null stays null.
     */
    public static String normalizeQuery(String query) throws QueryException2 {
        if (query != null) {
            Matcher matcher = headerPattern.matcher(query);
            if (matcher.matches()) {
                AbstractFilter<?,?> filter = AbstractFilter.getQueryFilter(matcher.group(1));
                return new StringBuilder()
                    .append(openDelimiter).append(filter.getName()).append(',')
                    .append(filter.getExpression()).append(closeDelimiter)
                    .append(matcher.group(2))
                    .toString();
            } else return query;
        } else return null;
    }

    /**
     * Report types without a filter return the query as given; a null query with a filter yields
     * the bare header.
     */
    public static String prefixWithFilter(ReportType reportType, String query) {
        AbstractFilter<?,?> filter = reportType.getFilter();
        if (filter != null) {
            return query != null ?  encode(filter) + query : encode(filter);
        } else return query;

    }

    /**
     * Returns only the part after a full header, e.g. '#ieee80211Flow,isWireless#x' gives 'x';
     * short headers and plain queries pass through unchanged.
     */
    public static String stripFilterHeader(String query) {
        if (query != null) {
            Matcher matcher = argsPattern.matcher(query);
            if (matcher.matches()) {
                return matcher.group(3);
            } else return query;
        } else return null;
    }

    /**
     * Inverse of normalizeQuery: '#ieee80211Flow,isWireless#x' gives '#ieee80211Flow#x'.
     */
    public static String stripFilterArgs(String query) {
        if (query != null) {
            Matcher matcher = argsPattern.matcher(query);
            if (matcher.matches()) {
                return new StringBuilder()
                    .append(openDelimiter).append(matcher.group(1)).append(closeDelimiter)
                    .append(matcher.group(3))
                    .toString();
            } else return query;

        } else return null;
    }

    /**
     * Merges the header expression and trailing condition into one expression:
     * '#ipMulticast,isL3Multicast# x > 1' gives 'isL3Multicast && (x > 1)', while a blank
     * condition leaves just 'isL3Multicast'. Input without a full header, including null, is
     * returned unchanged.
     */
    public static String extractCondition(String query) {
        if (query != null) {
            Matcher matcher = argsPattern.matcher(query);
            if (matcher.matches()) {
                String expression = matcher.group(2);
                String condition =  matcher.group(3).trim();
                if (condition.length() > 0) {
                    expression = expression == null ?
                        condition
                        :
                        expression + " && (" + condition + ')'
                        ;
                }
                return expression;
            }
        }
        return query;
    }

}
