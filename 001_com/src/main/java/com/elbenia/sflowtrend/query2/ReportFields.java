/*
 * Parses the text parts of a query specification and assembles a Query from them. parseField and
 * parseFields drive a small recursive-descent Parser that reads quoted strings, numbers, plain
 * fields and function calls with nested arguments, looking up names through
 * AbstractFunction.parseField. parseView turns a view string into an agent, interface, datasource,
 * host or service filter, and parsePeriod maps a period name or a "start,end" pair to two dates.
 * createQuery ties these together: it works out the range and interval length, chains the base
 * filter, the report filter and a script filter, and builds the Select and SortOn that go into the
 * Query.
 */
package com.elbenia.sflowtrend.query2;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.database.query.function.AbstractFunction;
import com.elbenia.sflowtrend.database.query.function.FunctionArgument;
import com.elbenia.sflowtrend.database.query.function.IllegalParameterException;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.AppProtocol;
import com.elbenia.sflowtrend.query.Cursor;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query.MinuteDate;
import com.elbenia.sflowtrend.query.Table;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.records.Datasrc;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.server.ReportJob;

import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Turns the text parts of a query specification into the parts of a Query: field expressions such
 * as {@code rate(scale("label", octetsIn, 8.0))}, views, periods and filters.
 */
public class ReportFields {

    /**
     * How the rows of a query's intervals are brought together.
     */
    public enum Aggregation {
        /**
         * createQuery passes this constant to every Query it builds.
         */
        none
    }

    /**
     * The predefined time periods, each with its span in minutes. A span
     * of zero is a calendar period (today, yesterday, this week, last week).
     */
    public enum TimePeriod {
        last5Mins(5),
        last10Mins(10),
        last15Mins(15),
        last30Mins(30),
        lastHour(60),
        last6Hours(360),
        last12Hours(720),
        last24Hours(60 * 24),
        /**
         * A zero span is what sends range() to the calendar branch instead of subtracting minutes
         * from now.
         */
        today(0),
        yesterday(0),
        thisWeek(0),
        lastWeek(0);

        private final int spanMinutes;

        TimePeriod(int spanMinutes) {
            this.spanMinutes = spanMinutes;
        }

        /**
         * The start and end of the period that holds the given time.
         */
        Date[] range(Date now) {
            // Rolling periods end at now: lastHour with now at 10:30 gives 09:30 to 10:30. The
            // long literal makes the product a long.
            if (spanMinutes > 0) {
                return new Date[] { new Date(now.getTime() - spanMinutes * 60000L), now };
            }
            // Calendar.getInstance uses the default time zone and locale, so midnight and the
            // first day of the week follow the server's settings.
            Calendar start = Calendar.getInstance();
            start.setTime(now);
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            if (this == thisWeek || this == lastWeek) {
                // Moves to the first day of the Calendar's week; if that resolved to a time after
                // now, stepping back seven days keeps the start from lying after the end.
                start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
                if (start.getTime().after(now)) {
                    start.add(Calendar.DATE, -7);
                }
            }
            // today and thisWeek run from the computed midnight to now; yesterday and lastWeek end
            // at that midnight and start one or seven days before it, so with a Monday week start
            // lastWeek is previous Monday 00:00 to this Monday 00:00.
            if (this == today || this == thisWeek) {
                return new Date[] { start.getTime(), now };
            }
            // The end must be taken before add, because add changes the Calendar in place.
            Date end = start.getTime();
            start.add(Calendar.DATE, this == yesterday ? -1 : -7);
            return new Date[] { start.getTime(), end };
        }
    }

    /**
     * Parses one field: a key, value, time or metadata field name, or a function applied to quoted
     * strings, numbers and other fields.
     *
     * @throws QueryParseException if the text is not a known field or a well formed function
     */
    public static MetricDimension parseField(String text) throws QueryParseException {
        // The whole text must be one field: a bare quoted string or number parses but is not a
        // MetricDimension, and any text left after the field, such as a second field, is rejected.
        Parser p = new Parser(text);
        Object field = p.parseArg();
        p.skipSpace();
        if (!(field instanceof MetricDimension) || p.pos < text.length()) {
            throw new QueryParseException("ReportFields.parseField", ServerResource.queryUnknownField, text);
        }
        return (MetricDimension) field;
    }

    /**
     * Parses a comma separated list of fields.
     */
    public static List<MetricDimension> parseFields(String text) throws QueryParseException {
        Parser p = new Parser(text);
        List<MetricDimension> result = new ArrayList<MetricDimension>();
        // Fields are read while a comma follows, so "a, b" yields two; a trailing comma makes
        // parseArg throw for a missing field at the end of the text.
        do {
            Object field = p.parseArg();
            if (!(field instanceof MetricDimension)) {
                throw new QueryParseException("ReportFields.parseFields", ServerResource.queryUnknownField, field);
            }
            result.add((MetricDimension) field);
        } while (p.accept(','));
        p.skipSpace();
        // Leftover text that is not a comma, as in "a b", is reported as a missing comma together
        // with the rest of the text.
        if (p.pos < text.length()) {
            throw new QueryParseException("ReportFields.parseFields", ServerResource.queryTokenExpected, ",", text.substring(p.pos));
        }
        return result;
    }

    // reads fields and function arguments from the text
    private static class Parser {
        private final String text;
        /**
         * Index of the next unread character; every method only moves it forward.
         */
        private int pos = 0;

        Parser(String text) {
            this.text = text;
        }

        void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        /**
         * Whitespace is skipped even when the character does not match, so pos may advance past
         * spaces on a false result.
         */
        boolean accept(char c) {
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        // a quoted string, a number, a field, or a function with its arguments
        Object parseArg() throws QueryParseException {
            skipSpace();
            if (pos >= text.length()) {
                throw new QueryParseException("ReportFields.parse", ServerResource.queryTokenExpected, "field", text);
            }
            char c = text.charAt(pos);
            // Either quote kind opens a string that ends at the next quote of the same kind; there
            // is no escape, so a string cannot hold its own quote character.
            if (c == '"' || c == '\'') {
                int end = text.indexOf(c, pos + 1);
                if (end < 0) {
                    throw new QueryParseException("ReportFields.parse", ServerResource.queryStringExpected, text.substring(pos));
                }
                String s = text.substring(pos + 1, end);
                pos = end + 1;
                return s;
            }
            int start = pos;
            // A name runs up to a parenthesis, comma, quote or whitespace, so "rate(x)" yields the
            // name "rate".
            while (pos < text.length() && "(),\"'".indexOf(text.charAt(pos)) < 0
                    && !Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            String name = text.substring(start, pos);
            if (name.isEmpty()) {
                throw new QueryParseException("ReportFields.parse", ServerResource.queryTokenExpected, "field", text.substring(start));
            }
            // The first character decides numbers: "8.0" or "-1" become Doubles, while "-x" fails
            // as a number and is never looked up as a field.
            if (Character.isDigit(c) || c == '-' || c == '+') {
                try {
                    return Double.valueOf(name);
                } catch (NumberFormatException ex) {
                    throw new QueryParseException("ReportFields.parse", ServerResource.queryDoubleExpected, name);
                }
            }
            // The lookup may give null, a plain field or a function prototype, and that decides
            // which of the checks below applies.
            MetricDimension field = AbstractFunction.parseField(name);
            if (!accept('(')) {
                // a bare function name is only a prototype, not a field
                if (field == null || field instanceof AbstractFunction) {
                    throw new QueryParseException("ReportFields.parse", ServerResource.queryUnknownField, name);
                }
                return field;
            }
            // Only a function may be followed by an argument list; "octetsIn(1)" is an unknown
            // field.
            if (!(field instanceof AbstractFunction)) {
                throw new QueryParseException("ReportFields.parse", ServerResource.queryUnknownField, name);
            }
            // Arguments recurse through parseArg, so they may be strings, numbers, fields or
            // nested calls; "f()" gives an empty list. withArgs checks them, and its
            // IllegalParameterException is turned into a parse error.
            List<Object> args = new ArrayList<Object>();
            if (!accept(')')) {
                do {
                    args.add(parseArg());
                } while (accept(','));
                if (!accept(')')) {
                    throw new QueryParseException("ReportFields.parse", ServerResource.queryTokenExpected, ")", text.substring(pos));
                }
            }
            try {
                return ((AbstractFunction) field).withArgs(args);
            } catch (IllegalParameterException ex) {
                throw new QueryParseException("ReportFields.parse", ex);
            }
        }
    }

    /**
     * Parses a view: empty for all agents; a list of agents; one agent, '>' and an ifIndex or a
     * datasource ("class:index"); "hosts(name or UUID, ...)"; or "service(NAME, agent, ...)".
     *
     * @throws QueryParseException if the view is not well formed
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static BaseFilter parseView(String view) throws QueryParseException {
        // Null or blank means no agent restriction, expressed as a null agent set.
        if (view == null || view.trim().isEmpty()) {
            return new FilterByAgentSet(null);
        }
        view = view.trim();
        // Each entry that parses as a UUID is matched by UUID and every other entry by name, so
        // one hosts view can fill both sets.
        if (view.startsWith("hosts(") && view.endsWith(")")) {
            Set<String> names = new HashSet<String>();
            Set<UUID> uuids = new HashSet<UUID>();
            for (String host : split(view.substring(6, view.length() - 1))) {
                try {
                    uuids.add(UUID.fromString(host));
                } catch (IllegalArgumentException ex) {
                    names.add(host);
                }
            }
            return new FilterByHostSet(names, uuids);
        }
        if (view.startsWith("service(") && view.endsWith(")")) {
            // The first entry must be an AppProtocol constant name in exact case; a missing or
            // unknown one both give queryUnknownViewService. With no agents after it, the agent
            // set passed on is null.
            List<String> parts = split(view.substring(8, view.length() - 1));
            AppProtocol service;
            try {
                service = AppProtocol.valueOf(parts.get(0));
            } catch (IllegalArgumentException | IndexOutOfBoundsException ex) {
                throw new QueryParseException("ReportFields.parseView", ServerResource.queryUnknownViewService, view);
            }
            Set<NetworkAddress> agents = parts.size() > 1 ? parseAgents(parts.subList(1, parts.size())) : null;
            return new FilterByService(service, agents);
        }
        int split = view.indexOf('>');
        if (split >= 0) {
            NetworkAddress agent = parseAgent(view.substring(0, split).trim());
            String source = view.substring(split + 1).trim();
            int colon = source.indexOf(':');
            try {
                if (colon < 0) {
                    return new InterfaceIndexFilter(agent, Long.parseLong(source));
                }
            } catch (NumberFormatException ex) {
                throw new QueryParseException("ReportFields.parseView", ServerResource.queryIllegalViewIfIndex, source);
            }
            try {
                Datasrc.DsClass dsClass = Datasrc.DsClass.values()[Integer.parseInt(source.substring(0, colon))];
                return new FilterByDatasrc(agent, new Datasrc(Long.parseLong(source.substring(colon + 1)), dsClass));
            } catch (NumberFormatException | IndexOutOfBoundsException ex) {
                throw new QueryParseException("ReportFields.parseView", ServerResource.queryIllegalViewDatasrc, source);
            }
        }
        // The hosts and service forms are tested before this because any other text is taken as a
        // comma list of agents. One distinct agent gives FilterByAgent, otherwise a set filter;
        // "a, a" collapses to one agent, and text of only commas yields an empty set, unlike the
        // null set of a blank view.
        Set<NetworkAddress> agents = parseAgents(split(view));
        return agents.size() == 1 ? new FilterByAgent(agents.iterator().next()) : new FilterByAgentSet(agents);
    }

    /**
     * Splits on commas, trims each part and drops empty ones, so "a,, b " gives [a, b].
     */
    private static List<String> split(String list) {
        List<String> result = new ArrayList<String>();
        for (String s : list.split(",")) {
            if (!s.trim().isEmpty()) {
                result.add(s.trim());
            }
        }
        return result;
    }

    private static Set<NetworkAddress> parseAgents(List<String> names) throws QueryParseException {
        Set<NetworkAddress> agents = new HashSet<NetworkAddress>();
        for (String name : names) {
            agents.add(parseAgent(name));
        }
        return agents;
    }

    private static NetworkAddress parseAgent(String name) throws QueryParseException {
        try {
            // An UnknownHostException from NetworkAddress.parse3 is reported as
            // queryIllegalViewSpec naming the agent text.
            return NetworkAddress.parse3(name);
        } catch (UnknownHostException ex) {
            throw new QueryParseException("ReportFields.parseView", ServerResource.queryIllegalViewSpec, name);
        }
    }

    /**
     * The start and end of a period: the name of a TimePeriod, or "start,end" given as ISO dates
     * (as LocalServer.formatDate writes them) or as milliseconds since the epoch.
     */
    static Date[] parsePeriod(String period, Date now) throws QueryParseException {
        // A period name is tried first; TimePeriod.valueOf rejects other text with
        // IllegalArgumentException, which sends it on to the "start,end" form, where exactly two
        // parts are required.
        try {
            return TimePeriod.valueOf(period).range(now);
        } catch (IllegalArgumentException ex) {
            String[] parts = period.split(",");
            if (parts.length == 2) {
                return new Date[] { parseTime(parts[0].trim(), period), parseTime(parts[1].trim(), period) };
            }
            throw new QueryParseException("ReportFields.parsePeriod", ServerResource.queryIllegalPeriod, period);
        }
    }

    private static Date parseTime(String time, String period) throws QueryParseException {
        try {
            // Each side is an ISO timestamp when LocalServer.isIsoTimestamp accepts it, otherwise
            // milliseconds since the epoch, so "0" is the epoch; a failure of either kind reports
            // the whole period text.
            return LocalServer.isIsoTimestamp(time) ? LocalServer.parseDate(time) : new Date(Long.parseLong(time));
        } catch (ParseException | NumberFormatException ex) {
            throw new QueryParseException("ReportFields.parsePeriod", ServerResource.queryIllegalPeriod, period);
        }
    }

    /**
     * A period as text, for report headings.
     */
    public static String formatPeriod(Date start, Date end) {
        // Both ends use LocalServer.formatDate, the ISO form parseTime also accepts.
        return LocalServer.formatDate(start) + " - " + LocalServer.formatDate(end);
    }

    /**
     * Builds the query of a specification over a table. The view, the report's own filter and the
     * JavaScript filter expression (with any "#rule#" prefix folded into it) must all pass. The
     * interval is in minutes; without one, the results are not split over time.
     *
     * @throws QueryParseException if a part of the specification is not well formed
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Query<ValueSource, Cursor> createQuery(AggregatorSpec spec,
            Table<? extends ValueSource, ? extends Cursor> table, List<MetricDimension> fields,
            BaseFilter baseFilter, AbstractFilter<? extends ValueSource, ? extends Cursor> queryFilter,
            Locale locale, String filter, String period, Integer interval, Date dataStart,
            MetricDimension sortField, boolean descending, boolean perInterval, int rowLimit,
            Set<Set<FunctionArgument>> groupings, Double minValue, boolean allowNullKeys, ReportJob job)
            throws QueryParseException {
        // Rolling and calendar periods are measured from a new MinuteDate taken as now.
        Date[] range = parsePeriod(period, new MinuteDate());
        // The interval length in minutes; without one it is the period length rounded up to whole
        // minutes, at least 1: a range of 5430000 ms gives (5430000 + 59999) / 60000 = 91, an
        // empty range gives 1.
        long minutes;
        if (interval != null) {
            // A given interval must be a positive number of minutes; zero or a negative value is
            // rejected.
            if (interval <= 0) {
                throw new QueryParseException("ReportFields.createQuery", ServerResource.queryIllegalInterval, interval);
            }
            minutes = interval;
        } else {
            // one interval over the whole period: the results are not split over time
            minutes = Math.max(1, (range[1].getTime() - range[0].getTime() + 59999) / 60000);
        }

        // Filters are chained in order: the view first, then the report's own filter, then the
        // script, each CompositeFilter wrapping the chain so far with the next filter.
        AbstractFilter filters = baseFilter;
        if (queryFilter != null) {
            filters = new CompositeFilter(filters, queryFilter);
        }
        // The filter text is expanded and combined into one expression; a null or blank result
        // adds no JavaScriptFilter. The script filter gets the table's filter key fields and value
        // fields.
        String script = AbstractFilter.combineFilterExpression(AbstractFilter.expandQueryFilter(filter));
        if (script != null && !script.trim().isEmpty()) {
            filters = new CompositeFilter(filters, new JavaScriptFilter(spec, script, job, locale,
                    table.getFilterKeyFields(), table.getValueFields()));
        }

        // Select is given baseFilter itself rather than the combined chain, and the fields as an
        // array.
        Select select = new Select(spec, baseFilter, minValue, allowNullKeys, fields.toArray(new MetricDimension[0]));
        SortOn sort;
        try {
            // A sort field that SortOn refuses with IllegalArgumentException is reported as
            // queryUnknownSortField; without a sort field there is no SortOn.
            sort = sortField != null ? new SortOn(sortField, descending, perInterval) : null;
        } catch (IllegalArgumentException ex) {
            throw new QueryParseException("ReportFields.createQuery", ServerResource.queryUnknownSortField, sortField);
        }
        // The interval reaches Query in milliseconds, minutes * 60000L; dataStart is wrapped in a
        // MinuteDate only when given, and whether a job is present is passed as the flag just
        // before groupings.
        return new Query<ValueSource, Cursor>((Table) table, range[0], range[1], minutes * 60000L,
                Aggregation.none, dataStart != null ? new MinuteDate(dataStart) : null, filters, select,
                sort, rowLimit, false, job != null, groupings, job);
    }
}
