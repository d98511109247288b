/*
 * Checks how ReportFields turns text into metric fields, views, periods and filters, and how
 * AbstractFilter joins a report type's own filter with a user's expression. It also covers
 * CountFunction accumulators counting distinct keys, and a JavaScriptFilter that stops when its
 * job says so. A last test checks that PredefinedQuery.main writes a query table with one entry
 * per report type. Localisation is created once before any test runs.
 */
package com.elbenia.sflowtrend.query2;

import static org.junit.jupiter.api.Assertions.*;

import com.elbenia.sflowtrend.SFlowTrend;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.database.query.function.Accumulator;
import com.elbenia.sflowtrend.database.query.function.CountFunction;
import com.elbenia.sflowtrend.database.query.function.RateFunction;
import com.elbenia.sflowtrend.database.query.function.ScaleFunction;
import com.elbenia.sflowtrend.query.IfCountersKey;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.TableDefinitions;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.support.LocalisedString;

import java.io.File;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import tools.jackson.core.type.TypeReference;

/** The text forms of fields, views, periods and filters, and the generated query table. */
class ReportFieldsTest {

    @BeforeAll
    static void localisation() {
        SFlowTrend.createLocalisation();     // as the program does at start
    }

    @Test
    void fieldsReadBackFromTheirLabels() throws Exception {
        // The round trip needs parseField to rebuild an equal function tree from the label text
        // alone: a rate of octetsIn scaled by 8, named by the localised "bitsIn" label.
        MetricDimension bits = new RateFunction(new ScaleFunction(
                LocalisedString.create(ValueField.labels, "bitsIn"), ValueField.octetsIn, 8.0));
        MetricDimension count = new CountFunction(null, SFlowField.srcAddr, SFlowField.destAddr);
        assertEquals(bits, ReportFields.parseField(bits.getLabel(null)));
        assertEquals(count, ReportFields.parseField(count.getLabel(null)));
        // Spaces around the comma are accepted, and two names give two fields.
        assertEquals(2, ReportFields.parseFields("sourceAddress , bytesTotal").size());
        // Each bad string is one failure case: an unknown name, a function without arguments, an
        // unclosed parenthesis, a stray closing parenthesis, and a scale factor that is not a
        // number; the string doubles as the assertion message.
        for (String bad : new String[] {"noSuchField", "rate", "rate(bytesTotal", "sourceAddress)", "scale(bytesTotal, x)"}) {
            assertThrows(QueryParseException.class, () -> ReportFields.parseField(bad), bad);
        }
    }

    @Test
    void viewsPickTheirFilters() throws Exception {
        // No view gives an agent set filter, one address an agent filter, and a comma list an
        // agent set. A '>' suffix adds an interface index, and its colon form selects a data
        // source filter; hosts(...) and service(...) give host set and service filters.
        assertInstanceOf(FilterByAgentSet.class, ReportFields.parseView(null));
        assertInstanceOf(FilterByAgent.class, ReportFields.parseView("10.0.0.1"));
        assertInstanceOf(FilterByAgentSet.class, ReportFields.parseView("10.0.0.1,10.0.0.2"));
        assertInstanceOf(InterfaceIndexFilter.class, ReportFields.parseView("10.0.0.1>7"));
        assertInstanceOf(FilterByDatasrc.class, ReportFields.parseView("10.0.0.1>0:7"));
        assertInstanceOf(FilterByHostSet.class, ReportFields.parseView("hosts(web1,6ba7b810-9dad-11d1-80b4-00c04fd430c8)"));
        assertInstanceOf(FilterByService.class, ReportFields.parseView("service(http,10.0.0.1)"));
        // The text after '>' must be numeric, and service needs more than one argument.
        assertThrows(QueryParseException.class, () -> ReportFields.parseView("10.0.0.1>x"));
        assertThrows(QueryParseException.class, () -> ReportFields.parseView("service(nothing)"));
    }

    @Test
    void periods() throws Exception {
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.MARCH, 4, 15, 30, 0);
        // The reference time is 15:30 local time on 4 March.
        Date[] yesterday = ReportFields.parsePeriod("yesterday", c.getTime());
        // The expected end is midnight at the start of the reference day. Milliseconds are cleared
        // because Calendar.getInstance keeps the current millisecond and set does not reset it.
        c.set(2026, Calendar.MARCH, 4, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        assertEquals(c.getTime(), yesterday[1]);
        assertEquals(24 * 3600000L, yesterday[1].getTime() - yesterday[0].getTime());
        // An explicit "start,end" pair in epoch milliseconds is taken as given, whatever the
        // reference date.
        assertEquals(3600000L, ReportFields.parsePeriod("0,3600000", new Date())[1].getTime());
        assertThrows(QueryParseException.class, () -> ReportFields.parsePeriod("lastYear", new Date()));
    }

    @Test
    void reportFiltersJoinTheScriptFilter() throws Exception {
        // The report type's own test comes first, and the user's expression is parenthesised, so
        // its operators cannot bind across the join.
        String prefix = AbstractFilter.prependFilter(ReportType.topL3Multicasts, "sourcePort == 53");
        assertEquals("isL3Multicast && (sourcePort == 53)", AbstractFilter.combineFilterExpression(prefix));
        // A #name# token expands to a predefined expression.
        assertEquals("isWireless", AbstractFilter.combineFilterExpression(AbstractFilter.expandQueryFilter("#ieee80211Flow#")));
        // A report type with no filter of its own and no user expression gives null rather than an
        // empty string.
        assertNull(AbstractFilter.prependFilter(ReportType.topSources, null));
    }

    @Test
    void countCountsDistinctKeys() throws Exception {
        NetworkAddress a = NetworkAddress.of(InetAddress.getByName("10.0.0.1"));
        NetworkAddress b = NetworkAddress.of(InetAddress.getByName("10.0.0.2"));
        CountFunction agents = new CountFunction(null, SFlowField.agent);
        // Keys (a,1), (a,2) and (b,1) merge into one accumulator counting only the agent field, so
        // the two interface indexes on agent a count once. That gives 2, which percentOf(0)
        // returns here.
        Accumulator acc = agents.newAccumulator(new IfCountersKey(a, 1), null);
        acc.add(agents.newAccumulator(new IfCountersKey(a, 2), null));
        acc.add(agents.newAccumulator(new IfCountersKey(b, 1), null));
        assertEquals(2, acc.percentOf(0));
    }

    @Test
    void scriptFilterStopsWithItsJob() throws Exception {
        IfCountersKey key = new IfCountersKey(NetworkAddress.of(InetAddress.getByName("10.0.0.1")), 3);
        Set<SFlowField> fields = EnumSet.of(SFlowField.ifIndex);
        // The supplier is polled as the job's stop flag; with false the script runs and ifIndex ==
        // 3 matches the key built with index 3.
        assertTrue(new JavaScriptFilter(null, "ifIndex == 3", () -> false, Locale.ENGLISH, fields, Set.of())
                .matchesWithValue(key, null));
        // With the stop flag true, the endless loop ends in InterruptedQueryException instead of
        // hanging the test.
        JavaScriptFilter endless = new JavaScriptFilter(null, "while (true) {}", () -> true, Locale.ENGLISH, fields, Set.of());
        assertThrows(InterruptedQueryException.class, () -> endless.matchesWithValue(key, null));
    }

    @Test
    void predefinedQueryWritesTheQueryTable(@TempDir File dir) throws Exception {
        // The resources directory does not exist yet under the temporary directory.
        File file = new File(dir, "resources/queries.json");
        PredefinedQuery.main(new String[] {file.getPath()});
        // Read back with the program's own mapper, as the program reads this table.
        EnumMap<ReportType, TableDefinitions.QueryInfo> queries = SFlowTrend.createObjectMapper(null, false, false)
                .readValue(file, new TypeReference<EnumMap<ReportType, TableDefinitions.QueryInfo>>() {});
        assertEquals(ReportType.values().length, queries.size());
    }
}
