package com.elbenia.sflowtrend.records;

/**
 * Where the samples that a probe record forwards came from. Only sFlow (agent or MIB-configured)
 * sources are accepted; the others are forwarded xrmon, NetFlow, LFAP or counters.
 */
class DataSourceType {
    enum SourceType {
        sflow, sflowMib, xrmon, netflow, lfap, counters;

        /**
         * The code is the ordinal, so reordering or inserting constants changes every code after
         * them. New constants go at the end.
         */
        int getCode() {
            return ordinal();
        }
    }
}
