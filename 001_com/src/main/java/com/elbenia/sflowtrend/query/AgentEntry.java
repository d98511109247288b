package com.elbenia.sflowtrend.query;

import com.elbenia.sflowtrend.event.Event;
import com.elbenia.sflowtrend.datasrc.AbstractDatasrcDescriptor;
import com.elbenia.sflowtrend.datasrc.SwitchDatasrcDescriptor;
import com.elbenia.sflowtrend.threshold.IfCountersThreshold;
import com.elbenia.sflowtrend.threshold.MagnitudeSet;
import com.elbenia.sflowtrend.threshold.ThresholdEntry;
import com.elbenia.sflowtrend.records.CounterRecord;
import com.elbenia.sflowtrend.records.Datasrc;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.server.ServerAgentController;
import com.elbenia.sflowtrend.server.ServerSFlowAgent;
import com.elbenia.sflowtrend.support.IllegalClassIDException;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per-agent state: the interfaces seen by ifIndex, the latest time, an optional threshold filter,
 * the running report and the data source descriptors.
 */
class AgentEntry
{
   private NetworkAddress agent;
   private Date latestTime;
   private Map<Long,InterfaceInfo> agentEntries;
   private IfCountersThreshold filter;
   private MagnitudeSet report;
   private CounterMap dataSources;

   AgentEntry(NetworkAddress address)
   {
      report = new MagnitudeSet();
      this.agent = address;
      agentEntries = new HashMap<Long,InterfaceInfo>();
      dataSources = new CounterMap(address);
   }

   AgentEntry(NetworkAddress address, ByteBuffer bbuf, boolean hasForwarders, boolean hasSources) throws BufferUnderflowException, IllegalClassIDException
   {
      report = new MagnitudeSet();
      this.agent = address;
      long latestTimeVal = bbuf.getLong();
      if (latestTimeVal != 0L)
         latestTime = new MinuteDate(latestTimeVal);
      else
         latestTime = null;
      filter = IfCountersThreshold.read(bbuf);
      int agentEntryCount = bbuf.getInt();
      // Sizes the map for the count read from the buffer at the default 0.75 load factor: for
      // example, 30 entries give a capacity of 41.
      agentEntries = new HashMap<Long,InterfaceInfo>((int)(agentEntryCount / 0.75 + 1));
      for (int index = 0; index < agentEntryCount; ++index)
      {
         // ifIndex is stored as an unsigned 32-bit int, so masking turns negative ints back into
         // values up to 4294967295.
         Long key = ((long)bbuf.getInt()) & 0xFFFFFFFFL;
         agentEntries.put(key, new InterfaceInfo(address, key.longValue(), bbuf, hasForwarders, hasSources));
      }
      // Older stored data may have no sources section, so the reader must be told whether it is
      // there.
      if (hasSources)
      {
         dataSources = new CounterMap(address, bbuf);
      }
      else
      {
         dataSources = new CounterMap(address);
      }
   }

   synchronized void addAgent(ServerSFlowAgent agentObj, long ifIndex)
   {
      // add this entry to the interface list
      if (!agentEntries.containsKey(ifIndex))
      {
         agentEntries.put(ifIndex, new InterfaceInfo(agent, ifIndex, 0L, 0, null, null));
         if (agentObj != null)
            agentObj.updateIfEntry(ifIndex);
      }
   }

   public void updateSource(Datasrc source, AbstractDatasrcDescriptor desc, AgentData collector, ServerAgentController controller)
   {
      if (desc instanceof SwitchDatasrcDescriptor)
      {
         // Checked before the ports are added, so the reset is fired only for the first entries
         // this agent gets.
         boolean agentExists = hasEntries();
         SwitchDatasrcDescriptor sdesc = (SwitchDatasrcDescriptor)desc;

         // add the source port to the interface lists...
         addAgent(controller.getAgent(agent), sdesc.getSrcIfIndex());
         // add the destination port as well when the descriptor is active
         if (sdesc.isActive())
            addAgent(controller.getAgent(agent), sdesc.getDestIfIndex());

         if (!agentExists)
         {
            // New agent discovered -- notify listeners
            collector.fireAgentReset(agent);
         }
      }
      else
      {
         AbstractDatasrcDescriptor new_desc = dataSources.put(source, desc);
         // A listener is told only when the stored descriptor differs from the one passed in.
         if (!desc.equals(new_desc))
         {
            // descriptor changed -- notify listeners
            collector.fireAgentChanged(agent, source, new_desc);
         }
      }
   }

   final void updateLatestTime(Date time)
   {
      // latestTime only moves forward; an earlier time is ignored.
      if (latestTime == null || latestTime.before(time))
         latestTime = time;
   }

   final synchronized boolean updateCounters(long ifIndex, long speed, int ifType)
   {
      InterfaceInfo e = agentEntries.get(ifIndex);
      boolean rv;
      if (e == null)
      {
         e = new InterfaceInfo(agent, ifIndex, speed, ifType, null, null);
         agentEntries.put(ifIndex, e);
         rv = true;
      }
      else
      {
         // On update, a zero speed or type means unknown and keeps the stored value. Only a new
         // entry or a type change returns true.
         if (speed != 0L)
            e.setSpeed(speed);
         if (ifType != 0 && ifType != e.getIfType())
         {
            e.setIfType(ifType);
            rv = true;
         }
         else
         {
            rv = false;
         }
      }
      return rv;
   }

   /**
    * Creates the interface entry, or updates the existing one with the given information.
    * @param ifIndex
    * @param speed
    * @param ifType
    * @param ifName
    * @param ifAlias
    * @return true if the entry was created or its interface type was set
    */
   public synchronized boolean updateAgentEntry(long ifIndex, long speed, int ifType, String ifName, String ifAlias)
   {
      boolean rv = false;
      InterfaceInfo e = agentEntries.get(ifIndex);
      if (e == null)
      {
         // new entry!!!
         e = new InterfaceInfo(agent, ifIndex, speed, ifType, ifName, ifAlias);
         agentEntries.put(ifIndex, e);
         rv = true;
      }
      else
      {
         e.setIfName(ifName);
         e.setIfAlias(ifAlias);
         // Name and alias are always overwritten, while speed and type are filled in only when
         // still unknown (zero).
         if (e.getSpeed() == 0L)
            e.setSpeed(speed);
         if (e.getIfType() == 0)
         {
            e.setIfType(ifType);
            rv = true;
         }
      }
      return rv;
   }

   final Date getLatestTime()
   {
      return latestTime;
   }

   final synchronized InterfaceInfo getIfEntry(long ifIndex) throws UnknownIfIndexException
   {
      InterfaceInfo rv = agentEntries.get(ifIndex);
      if (rv != null)
         return rv;

      throw new UnknownIfIndexException("AgentEntry", "getIfEntry", null, ifIndex);
   }

   synchronized Set<Long> getEntryKeys()
   {
      return new HashSet<Long>(agentEntries.keySet());
   }

   DataSources getSources()
   {
      return dataSources.getSnapshot();
   }

   boolean hasEntries()
   {
      return agentEntries.size() > 0;
   }

   /**
    * Updates the report for this agent entry
    *
    * @param timestamp the time to be used as the timestamp for this report
    * @param ifIndex interface to update
    * @param cctr the counter record to use for this update
    * @param filter filter to use when this agent has none of its own
    * @param filters passed on to {@link InterfaceInfo#fillStats}
    * @return the report that is contained in this object (not a copy)
    */
   final synchronized MagnitudeSet updateReport(MinuteDate timestamp, long ifIndex, CounterRecord cctr, IfCountersThreshold filter, List<Event> filters)
   {
      // The agent's own filter, when set, overrides the one passed in.
      if (this.filter != null)
         filter = this.filter;
      InterfaceInfo info = agentEntries.get(ifIndex);
      if (info != null)
         report.mergeFrom(info.fillStats(timestamp, cctr, filter, filters));
      return report;
   }

   final MagnitudeSet getReport()
   {
      return report;
   }

   /**
    * Adds the threshold entries of this agent to the given list.
    *
    * @param reports list of reports to be updated
    * @param ifIndex interface to be reported on, -1 for all interfaces
    * @param displayLevel for -1, per-interface records are only added when greater than 0
    * @param agentFilter when set, the agent summary is only added if this agent has its own filter;
    *                    also passed to {@link InterfaceInfo#addRecord(List, NetworkAddress, long, boolean, boolean)}
    * @param timestamp records whose report is older than this are marked stale
    */
   final void collectReports(List<ThresholdEntry> reports, long ifIndex, int displayLevel, boolean agentFilter, MinuteDate timestamp)
   {
      if (hasEntries())
      {
         // Uses a non-short-circuit "|", so report.getTimestamp() is always evaluated; a null
         // timestamp marks the records stale.
         boolean stale = timestamp == null | report.getTimestamp() == null || report.getTimestamp().before(timestamp);
         if (ifIndex == -1L)
         {
            if (!agentFilter || filter != null)
            {
               // global agent summary
               ThresholdEntry e = new ThresholdEntry(agent, -1L, null, null, -1L, report, stale);
               reports.add(e);
            }
            if (displayLevel > 0)
            {
               Iterator<Map.Entry<Long,InterfaceInfo> > i = agentEntries.entrySet().iterator();
               while (i.hasNext())
               {
                  Map.Entry<Long,InterfaceInfo> entry = i.next();
                  entry.getValue().addRecord(reports, agent, entry.getKey().longValue(), agentFilter, stale);
               }
            }
         }
         else
         {
            try
            {
               InterfaceInfo e = getIfEntry(ifIndex);
               e.addRecord(reports, agent, ifIndex, agentFilter, stale);
            }
            catch (UnknownIfIndexException uiie)
            {
               // nothing to do here
            }
         }
      }
   }

   final IfCountersThreshold getFilter()
   {
      return filter;
   }

   final void setFilter(IfCountersThreshold filter)
   {
      this.filter = filter;
   }

   synchronized void write(DataOutput out) throws IOException
   {
      long latestTimeVal;
      if (latestTime != null)
         latestTimeVal = latestTime.getTime();
      else
         latestTimeVal = 0L;
      out.writeLong(latestTimeVal);
      IfCountersThreshold.write(filter, out);
      out.writeInt(agentEntries.size());
      Iterator<Map.Entry<Long,InterfaceInfo> > i = agentEntries.entrySet().iterator();
      while (i.hasNext())
      {
         Map.Entry<Long,InterfaceInfo> entry = i.next();
         // Stores the low 32 bits, the same unsigned form the reading constructor masks back.
         out.writeInt((int)(entry.getKey().longValue() & 0xFFFFFFFFL));
         entry.getValue().write(out);
      }
      dataSources.writeTo(out);
   }

   public synchronized StringBuilder appendTo(StringBuilder sb)
   {
      sb.append("   agent: ");
      sb.append(agent);
      sb.append(", latest time: ");
      if (latestTime != null)
         sb.append(MinuteDate.formatUtc(latestTime)).append('\n');
      else
         sb.append("(null)\n");
      Iterator<Map.Entry<Long,InterfaceInfo> > i = agentEntries.entrySet().iterator();
      while (i.hasNext())
      {
         Map.Entry<Long,InterfaceInfo> entry = i.next();
         sb.append("    ").append(entry.getKey()).append(" = ").append(entry.getValue());
      }
      sb.append('\n');
      dataSources.appendTo(sb);
      return sb;
   }

   @Override
   public String toString()
   {
      return appendTo(new StringBuilder(512)).toString();
   }
}
