/*
 * Holds the keyed rows of one time period and runs queries over them in memory, writes them to
 * disk, or queries a stored copy. Rows are added until freeze is called. store writes a flat file
 * or, when indexed, a data file grouped by agent plus a ".ind" file of offsets per agent.
 * runPersistentQuery memory-maps a stored file and, when it can, uses the index to read only the
 * groups whose agent the filter matches; runQueryFromBuffer decodes each key and value and passes
 * them to the query. Every stored file begins with a long version number that is checked on load.
 */
package com.elbenia.sflowtrend.query;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.query2.AbstractFilter;
import com.elbenia.sflowtrend.query2.Query;
import com.elbenia.sflowtrend.query2.QueryException;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.support.BinaryValue;
import com.elbenia.sflowtrend.support.PersistentLoader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class TablePeriod<KeyType extends ValueSource,ValueType extends Cursor> implements Iterable<KeyValuePair<KeyType,ValueType> >
{
   private static final int BUILDER_SIZE = 1600;
   static final String INDEX_SUFFIX = ".ind";
   private static final int STREAM_BUFFER_SIZE = 128;
   static final Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.database");

   private MinuteDate start, end;
   protected List<KeyValuePair<KeyType,ValueType> > entries;
   /**
    * Once freeze sets this, addEntry no longer adds rows.
    */
   private boolean frozen = false;

   TablePeriod(MinuteDate start, MinuteDate end)
   {
      this(start, end, 0);
   }

   protected TablePeriod(MinuteDate start, MinuteDate end, int initialSize)
   {
      this.start = start;
      this.end = end;
      if (initialSize > 0)
         entries = new java.util.ArrayList<KeyValuePair<KeyType,ValueType> >(initialSize);
      else
         entries = new java.util.ArrayList<KeyValuePair<KeyType,ValueType> >();
   }

   @Override
   public Iterator<KeyValuePair<KeyType,ValueType> > iterator()
   {
      return entries.iterator();
   }

   public final MinuteDate getStart()
   {
      return start;
   }

   public final MinuteDate getEnd()
   {
      return end;
   } 

   public int size()
   {
      return entries.size();
   }

   final synchronized void add(KeyType key, ValueType value)
   {
      addEntry(new KeyValuePair<KeyType, ValueType>(key, value));
   }

   final synchronized void addEntry(KeyValuePair<KeyType,ValueType> e)
   {
      // Adding to a frozen period does not throw; the row is dropped and only logged.
      if (!frozen)
         entries.add(e);
      else
         LOG.severe("TablePeriod.add: attempt to add to frozen period " + start.getTime() + ":" + end.getTime() + ": " + e);
   }

   void query(QueryCache transient_store, Query<KeyType, ValueType> query) throws QueryException
   {
      Iterator<KeyValuePair<KeyType,ValueType> > i = entries.iterator();
      while (i.hasNext())
      {
         KeyValuePair<KeyType,ValueType> entry = i.next();
         // In-memory rows always pass true as the full-table flag, while stored rows pass the flag
         // taken from the file's version.
         query.runQuery(entry.getKey(), entry.getValue(), transient_store, true);
      }
   }

   // used by store()/storeIndexed()
   private static <KeyType, ValueType> void writeEntries(DataOutputStream os, Collection<KeyValuePair<KeyType,ValueType> > entries) throws IOException, PersistentObjectException
   {
      // each entry is written to a buffer first, since its length is written ahead of it
      ByteArrayOutputStream baos = new ByteArrayOutputStream(STREAM_BUFFER_SIZE);
      DataOutputStream dos = new DataOutputStream(baos);
      Iterator<KeyValuePair<KeyType,ValueType> > i = entries.iterator();
      while (i.hasNext())
      {
         KeyValuePair<KeyType,ValueType> entry = i.next();
         KeyType key = entry.getKey();
         ValueType value = entry.getValue();
         if (key instanceof BinaryValue && value instanceof BinaryValue)
         {
            // One buffer is reset and reused for each row, and its length is written ahead of the
            // bytes so a reader can skip the row; a 20-byte key and a 30-byte value give the int
            // 50 followed by 50 bytes.
            baos.reset();
            ((BinaryValue)key).write(dos);
            ((BinaryValue)value).write(dos);
            os.writeInt(baos.size());
            baos.writeTo(os);
         }
         else
         {
            // The first row whose key or value is not a BinaryValue stops the write with an
            // exception, and the rows before it stay written.
            throw new PersistentObjectException("TablePeriod", "store", "attempt to store a non-persistent object");
         }
      }
   }

   synchronized void store(File file, boolean indexed) throws IOException, PersistentObjectException
   {
      if (indexed)
      {
         storeIndexed(file);
      }
      else
      {
         try (DataOutputStream os = new DataOutputStream(new FileOutputStream(file)))
         {
            // Version header; store and storeIndexed write the same value 3 at the start of every
            // file they create, including the index file.
            os.writeLong(3L);
            writeEntries(os, entries);
         }
      }
   }

   // writes the entries grouped by agent, with an index file holding each agent's offset
   private synchronized void storeIndexed(File file) throws IOException, PersistentObjectException
   {
      try (FileOutputStream fs = new FileOutputStream(file);
           DataOutputStream os = new DataOutputStream(fs);
           DataOutputStream ios = new DataOutputStream(new FileOutputStream(indexFile(file))))
      {
         FileChannel fc = fs.getChannel();
         Map<NetworkAddress,List<KeyValuePair<KeyType,ValueType> > > entryMap = new HashMap<NetworkAddress,List<KeyValuePair<KeyType,ValueType> > >();
         Iterator<KeyValuePair<KeyType,ValueType> > i = entries.iterator();
         while (i.hasNext())
         {
            KeyValuePair<KeyType,ValueType> entry = i.next();
            KeyType key = entry.getKey();
            try {
               // Rows are grouped by their agent field; a row whose key has no agent field is
               // reported and left out of the stored file.
               NetworkAddress agent = (NetworkAddress)key.readValue(SFlowField.agent);
               List<KeyValuePair<KeyType,ValueType> > agentEntries = entryMap.get(agent);
               if (agentEntries == null)
               {
                  agentEntries = new ArrayList<KeyValuePair<KeyType,ValueType> >();
                  entryMap.put(agent, agentEntries);
               }
               agentEntries.add(entry);
            }
            catch (QueryUnknownFieldException qufe)
            {
               Debugger.reportInternalError("TablePeriod.storeIndexed", qufe);
            }
         }
         ios.writeLong(3L);
         os.writeLong(3L);
         Iterator<Map.Entry<NetworkAddress,List<KeyValuePair<KeyType,ValueType> > > >i2 = entryMap.entrySet().iterator();
         while (i2.hasNext())
         {
            Map.Entry<NetworkAddress,List<KeyValuePair<KeyType,ValueType> > > entry = i2.next();
            os.flush();
            // Each index record holds the offset of the agent's group in the data file followed by
            // the agent's address, so the first offset is 8, just past the version header.
            ios.writeLong(fc.position());
            NetworkAddress.writeAddress(entry.getKey(), ios);
            writeEntries(os, entry.getValue());
         }
      }
   }

   // runs the query over a stored period file, using the agent index when the filter allows it
   static <KeyType extends ValueSource,ValueType extends Cursor>void runPersistentQuery(File file, boolean indexed,
                                                                                        KeyReader<KeyType,ValueType> keyReader,
                                                                                        PersistentLoader<ValueType> valueReader,
                                                                                        QueryCache query_store, Query<KeyType,ValueType> query) throws QueryException
   {
      FileInputStream fis = null;
      AbstractFilter<KeyType,ValueType> filter = query.getFilter();
      // The index is used only for files stored as indexed and for filters that work at agent
      // level; if the index file cannot be opened, the query falls back to scanning the whole data
      // file.
      boolean useIndex = (indexed && filter != null && filter.isAgentLevel());

      if (useIndex)
      {
         try {
            File ifile = indexFile(file);
            fis = new FileInputStream(ifile);
         }
         catch (IOException e)
         {
            useIndex = false;
         }
      }

      try
      {
         if (useIndex)
         {
            runPersistentIndexedQuery(file, fis, keyReader, valueReader, query_store, query);
         }
         else
         {
         try (FileInputStream dfis = new FileInputStream(file))
         {
            FileChannel channel = dfis.getChannel();
            // The whole file is mapped read-only. The version long is read first, and the
            // full-level flag derived from it is passed along with every row.
            MappedByteBuffer buf = channel.map(FileChannel.MapMode.READ_ONLY, 0L, channel.size());
            long version = buf.getLong();
            if (!PersistentStorage.isValidLevel(version))
               throw new UnknownDbVersionException("TablePeriod", "load", version, file);

            runQueryFromBuffer(buf, keyReader, valueReader, query_store, query, PersistentStorage.isFullLevel(version));

            // unmapping is up to GC -- the MappedByteBuffer class has no close() method
         }
         }
      }
      catch (QueryException qe)
      {
         // Query errors are passed on, but any other exception is only logged, so the query keeps
         // whatever rows it read before the failure.
         throw qe;
      }
      catch (Exception e)
      {
         LOG.severe( "TablePeriod.runPersistentQuery: exception: " + e);
      }

   }

   private static File indexFile(File f)
   {
      // A data file named "period" gets the index file "period.ind" in the same directory.
      return new File(f.getParentFile(), f.getName() + TablePeriod.INDEX_SUFFIX);
   }

   /**
    * Takes over the open index stream and closes it in the finally block, whatever the outcome.
    */
   static <KeyType extends ValueSource,ValueType extends Cursor > void runPersistentIndexedQuery(File file, FileInputStream fis,
                                                                          KeyReader<KeyType,ValueType> objectReader,
                                                                          PersistentLoader<ValueType> valueReader,
                                                                          QueryCache query_store, Query<KeyType,ValueType> query) throws QueryException
   {
      try
      {
         try (FileInputStream dfis = new FileInputStream(file))
         {
            AbstractFilter<KeyType,ValueType> filter = query.getFilter();
            FileChannel ic = fis.getChannel();
            FileChannel dc = dfis.getChannel();
            MappedByteBuffer ib = ic.map(FileChannel.MapMode.READ_ONLY, 0L, ic.size());
            long start = 0L, end;
            long version = ib.getLong();
            if (!PersistentStorage.isValidLevel(version))
               throw new UnknownDbVersionException("IndexedTablePeriod", "load", version, file);
            boolean fullTable = PersistentStorage.isFullLevel(version);
            // The index is read one record ahead: start holds the next group's offset, and end
            // takes the current group's offset before start moves on; the last group runs to the
            // end of the data file. Offsets 8 and 120 with a 300-byte data file map the ranges 8
            // to 120 and 120 to 300.
            if (ib.hasRemaining())
               start = ib.getLong();
            while (ib.hasRemaining())
            {
               NetworkAddress address = NetworkAddress.readFrom(ib);
               end = start;
               if (ib.hasRemaining())
                  start = ib.getLong();
               else
                  start = dc.size();
               // Groups whose agent the filter rejects are never mapped or decoded.
               if (filter.matchesAgent(address))
               {
                  // FC.size() includes header bytes, so "start" is fine as sized...
                  MappedByteBuffer buf = dc.map(FileChannel.MapMode.READ_ONLY, end, start - end);
                  runQueryFromBuffer(buf, objectReader, valueReader, query_store, query, fullTable);
               }
            }
         }
         catch (QueryException qe)
         {
            throw qe;
         }
         catch (Exception e)
         {
            LOG.severe( "TablePeriod.runPersistentIndexedQuery: exception: " + e);
         }
      }
      finally
      {
         try {
            fis.close();
         }
         catch (IOException e)
         {
            // nothing to do here
         }
      }
   }

   private static <KeyType extends ValueSource,ValueType extends Cursor>
   void runQueryFromBuffer(ByteBuffer buf,
                           KeyReader<KeyType,ValueType> objectReader, PersistentLoader<ValueType> valueReader,
                           QueryCache query_store, Query<KeyType,ValueType> query, boolean fullTable) throws QueryException
   {
      AbstractFilter<KeyType,ValueType> filter = query.getFilter();
      try
      {
         while (buf.hasRemaining())
         {
            // Every row begins with its byte length, and position marks where the next row starts,
            // so a rejected key can be skipped without reading its value.
            int size = buf.getInt();
            int position = buf.position() + size;

            KeyType obj = objectReader.readKey(buf, filter);
            if (obj != null)
            {
               // For an accepted key the value is read right after it, which leaves the buffer at
               // the next row without using position.
               ValueType value = valueReader.load(buf);
               query.runQuery(obj, value, query_store, fullTable);
            }
            else
            {
               // skip this entry (which is not relevant)
               buf.position(position);
            }
         }
      }
      catch (QueryException qe)
      {
         throw qe;
      }
      catch (Exception e)
      {
         // Any exception other than a query error is logged and ends the reading of this buffer
         // only; an indexed query goes on with the next agent group.
         LOG.severe( "TablePeriod.runQueryFromBuffer: exception: " + e);
      }
   }

   void freeze()
   {
      frozen = true;
   }

   boolean isFrozen()
   {
      return frozen;
   }

   public Date getTimeField(TimeField field) throws QueryUnknownFieldException
   {
      switch(field)
      {
         // Both time and endTime give the period's end; a field with no case here throws.
         case time:
         case endTime:
            return end;

         case startTime:
            return start;
      }

      throw new QueryUnknownFieldException("TablePeriod", "getTimeField", field);
   }

   public synchronized StringBuilder appendTo(StringBuilder sb)
   {
      sb.append("Database period ");
      // Only the end of the period is printed, followed by each row in order.
      sb.append(end.toString());
      sb.append('(');
      sb.append(end.getTime());
      sb.append(")\n");
      Iterator<KeyValuePair<KeyType,ValueType> > i = entries.iterator();
      while (i.hasNext())
      {
         KeyValuePair<KeyType,ValueType> entry = i.next();
         entry.appendTo(sb);
      }
      return sb;
   }

   @Override
   public String toString()
   {
      return appendTo(new StringBuilder(BUILDER_SIZE)).toString();
   }
}
