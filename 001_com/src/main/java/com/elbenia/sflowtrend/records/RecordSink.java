package com.elbenia.sflowtrend.records;

/**
 * A counters record that takes the data source of the host it belongs to, once the sample's
 * host-parent record has named it.
 */
interface RecordSink extends CountersEntry {
    void accept(Datasrc datasource);
}
