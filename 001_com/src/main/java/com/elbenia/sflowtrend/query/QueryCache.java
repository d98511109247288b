/*
 * Accumulates query results per value source for one period and builds the sorted result table
 * from them. add merges counters that share a key and sends keys missing from a given top-n map to
 * a single overflow counter. When truncation is on, add calls truncate once the map reaches its
 * limit. createTablePeriod orders the entries by the query's sort or by top-n position and then
 * inserts the overflow row; reset clears the state for reuse under a new timestamp.
 */
package com.elbenia.sflowtrend.query;

import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.query2.Query;
import com.elbenia.sflowtrend.query2.QueryException;
import com.elbenia.sflowtrend.query2.SortOn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class QueryCache
{
   private static final float LOAD_FACTOR = 0.75f;
   private static final int TRUNCATE_FACTOR = 20;
   private static final int TRUNCATE_SIZE = 11;
   private static final boolean TRUNCATE_ENABLED = Configuration2.dbTruncate.getBoolean();

   private static final Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.database");

   protected HashMap<ValueSource,Counter> entries;
   /**
    * When not null, maps each allowed key to its row position in the output table, and every other
    * key is merged into the overflow counter.
    */
   private Map<ValueSource,Integer> topN;
   /**
    * Sum of every counter kept out of entries, whether by top-n or by truncation; it stays null
    * until the first one arrives.
    */
   private Counter overflow = null;

   protected Query<?,?> query;
   private MinuteDate timestamp;
   // maxEntries > 0 iff accumulator is truncatable
   private long maxEntries;
   // value set on each newly added entry and on the overflow entry
   private long expectedSize;

   protected QueryCache(Query<?,?> query, MinuteDate timestamp, boolean truncatable, Map<ValueSource,Integer> topN)
   {
      this.query = query;
      this.timestamp = timestamp;
      this.topN = topN;
      if (truncatable && TRUNCATE_ENABLED && query.getSort() != null)
      {
         // Truncation needs a sort order to judge which entries to drop; a query asking for 10
         // rows keeps up to 200 entries before truncate runs.
         maxEntries = query.getCount() * TRUNCATE_FACTOR;
      }
      else
      {
         maxEntries = 0L;
      }
      if (maxEntries > 0L)
         entries = new HashMap<ValueSource,Counter>((int)(maxEntries / LOAD_FACTOR + 1), LOAD_FACTOR);
      else
         entries = new HashMap<ValueSource,Counter>();
      expectedSize = query.getInterval();
      query.close();
   }

   void reset(MinuteDate timestamp)
   {
      entries.clear();
      overflow = null;
      this.timestamp = timestamp;
      query.close();
   }

   public final void add(ValueSource key, Counter entry) throws QueryException
   {
      if (topN != null && !topN.containsKey(key))
      {
         addToOverflow(entry);
      }
      else
      {
         Counter old_val = entries.get(key);
         if (old_val == null)
         {
            // A new entry takes the query interval as its long value; a merged key keeps the
            // counter that was stored first.
            entry.setLongValue(expectedSize);
            // Truncation runs before the put, so the new entry is added to the already thinned
            // map.
            if (maxEntries > 0 && entries.size() >= maxEntries)
               truncate();
            entries.put(key, entry);
         }
         else
         {
            old_val.merge(entry);
         }
      }
   }

   // moves every entry that sorts at or below the median of a small sample into the overflow entry
   private void truncate() throws QueryException
   {
      Iterator<Counter> i = entries.values().iterator();
      List<Counter> list = new ArrayList<Counter>(TRUNCATE_SIZE);
      int j = 0;
      // The sample takes entries in hash order. The first value is fetched before the loop, which
      // needs at least one entry; the caller only calls truncate when size is at least maxEntries,
      // which is above zero. At most eleven values go into the list.
      Counter s = i.next();
      while (j < TRUNCATE_SIZE && i.hasNext())
      {
         list.add(s);
         s = i.next();
         ++j;
      }
      Counter median;
      try
      {
         SortOn so = query.getSort();
         Collections.sort(list, so);
         // With eleven sampled values the median is the sixth after sorting, index 5; with four
         // values it is index 1.
         median = list.get((list.size() - 1) / 2);
         // Removal goes through the entry-set iterator so the map can shrink while it is being
         // walked; every removed counter is merged into the overflow.
         Iterator<Map.Entry<ValueSource,Counter>> i2 = entries.entrySet().iterator();
         while (i2.hasNext())
         {
            Map.Entry<ValueSource,Counter> e = i2.next();
            Counter c = e.getValue();
            if (so.compare(c, median) <= 0)
            {
               i2.remove();
               addToOverflow(c);
            }
         }
      }
      catch (SortOn.SortFieldException sfe)
      {
         // A sort on an unknown field is reported as a query error that names that field.
         throw new QueryException("QueryCache.truncate", ServerResource.queryUnknownSortField, sfe.getCause().getUnknownField());
      }
   }

   private final void addToOverflow(Counter c)
   {
      if (overflow == null)
      {
         // The first overflow counter is a copy, not the caller's object, and it gets the same
         // long value that new entries get.
         overflow = c.copy();
         overflow.setLongValue(expectedSize);
      }
      else
      {
         overflow.merge(c);
      }
   }

   final MinuteDate getTimestamp()
   {
      return timestamp;
   }

   SortedResultTable<ValueSource> createTablePeriod(MinuteDate end) throws QueryException
   {
      int size = query.getCount();
      // Sized for every entry plus the overflow row.
      SortedResultTable<ValueSource> table = new SortedResultTable<ValueSource>(timestamp, end, entries.size() + 1);

      if (topN == null)
      {
         SortOn so = query.getSort();
         Iterator<Map.Entry<ValueSource,Counter>> i = entries.entrySet().iterator();
         while (i.hasNext())
         {
            Map.Entry<ValueSource,Counter> entry = i.next();
            Counter c = entry.getValue();
            KeyValuePair<ValueSource,Counter> e = new KeyValuePair<ValueSource,Counter>(entry.getKey(), c);
            // Each entry is placed by the query's sort, with the requested row count passed along.
            table.addSorted(e, so, size);
         }
      }
      else
      {
         List<KeyValuePair<ValueSource,Counter> > list = new ArrayList<KeyValuePair<ValueSource,Counter> >(entries.size());
         Iterator<Map.Entry<ValueSource,Counter>> i = entries.entrySet().iterator();
         while (i.hasNext())
         {
            Map.Entry<ValueSource,Counter> entry = i.next();
            ValueSource key = entry.getKey();
            Counter c = entry.getValue();
            Integer pos = topN.get(key);
            if (pos != null)
            {
               // The list is padded with nulls up to the position; position 3 in an empty list
               // adds four nulls and then sets index 3. Positions that stay unfilled remain null
               // and are skipped below.
               for (int index = list.size(); index <= pos.intValue(); ++index)
                  list.add(null);
               KeyValuePair<ValueSource,Counter> previous = list.set(pos.intValue(), new KeyValuePair<ValueSource,Counter>(key, c));
               // When two keys share a position, the clash is logged and the later key replaces
               // the earlier one.
               if (previous != null)
                  LOG.severe( "QueryCache.createTablePeriod.add: value already existed for position " + pos + ": " + previous);
            }
            else
            {
               LOG.severe( "QueryCache.createTablePeriod: entry not found in top-n: " + key);
            }
         }
         Iterator<KeyValuePair<ValueSource,Counter> > i2 = list.iterator();
         while (i2.hasNext())
         {
            KeyValuePair<ValueSource,Counter> entry = i2.next();
            if (entry != null)
               table.addEntry(entry);
         }
      }
      if (overflow != null)
         table.insertAt(overflow, size);
      return table;
   }
}
