package com.elbenia.sflowtrend.query;

import com.elbenia.sflowtrend.query2.SortOn;

/**
 * One interval of query results, held in sort order: the entry that ranks highest under the sort
 * comes first. With a row limit, entries that fall below the limit are merged into a single
 * overflow entry without a key, which is always last.
 */
public class SortedResultTable<KeyType extends ValueSource> extends TablePeriod<KeyType, Counter> {

    /**
     * The keyless overflow entry, also held as the last element of entries. It is null until a row
     * first falls below the limit.
     */
    private KeyValuePair<KeyType, Counter> overflow = null;

    SortedResultTable(MinuteDate start, MinuteDate end, int initialSize) {
        super(start, end, initialSize);
    }

    private int rankedSize() {
        return entries.size() - (overflow != null ? 1 : 0);
    }

    /**
     * Inserts an entry at its place under the sort, after entries that rank equally. Without a sort
     * the entry is appended. A limit of zero keeps every entry.
     */
    synchronized void addSorted(KeyValuePair<KeyType, Counter> entry, SortOn sort, int limit) {
        // Only ranked entries are compared, so a new entry always lands before the overflow entry.
        int ranked = rankedSize();
        int position = ranked;
        if (sort != null) {
            for (int i = 0; i < ranked; i++) {
                // Only a strictly greater entry ranks above; ties go after existing entries,
                // keeping arrival order.
                if (sort.compare(entry.getValue(), entries.get(i).getValue()) > 0) {
                    position = i;
                    break;
                }
            }
        }
        entries.add(position, entry);
        // Example: with limit 3 and 3 ranked entries, a fourth insert pushes the entry now at
        // index 3 into the overflow.
        if (limit > 0 && ranked + 1 > limit) {
            insertAt(entries.remove(limit).getValue(), limit);
        }
    }

    /**
     * Merges a counter into the overflow entry, which is kept after the first limit entries.
     */
    synchronized void insertAt(Counter counter, int limit) {
        if (overflow == null) {
            // Copied so that merging later rows into the overflow never changes the counter passed
            // in.
            overflow = new KeyValuePair<KeyType, Counter>(null, counter.copy());
            entries.add(overflow);
        } else {
            overflow.getValue().merge(counter);
        }
    }
}
