/*
 * Holds one agent's map from data source to descriptor as a snapshot that can be printed or turned
 * into JSON with Jackson under the keys "agent" and "datasrcs". The public constructor starts with
 * an empty map, the private creator rebuilds an instance from JSON, and the protected copy
 * constructor gives a subclass its own map holding the same key and descriptor objects. The read
 * and print methods lock on the instance.
 */
package com.elbenia.sflowtrend.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.datasrc.AbstractDatasrcDescriptor;
import com.elbenia.sflowtrend.records.Datasrc;
import com.elbenia.sflowtrend.address.NetworkAddress;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import tools.jackson.databind.annotation.JsonSerialize;

public class DataSources
{
   private static final int BUILDER_SIZE = 512;

   private static final String AGENT_KEY = "agent";
   private static final String DATASRCS_KEY = "datasrcs";

   @JsonProperty(AGENT_KEY)
   private NetworkAddress agent;

   /**
    * Map keys go through Datasrc's own serializer, since JSON object keys have to be written as
    * strings.
    */
   @JsonProperty(DATASRCS_KEY)
   @JsonSerialize(keyUsing=Datasrc.DatasrcSerializer.class)
   protected HashMap<Datasrc,AbstractDatasrcDescriptor> dataSources;

   public DataSources(NetworkAddress agent)
   {
      dataSources = new HashMap<Datasrc,AbstractDatasrcDescriptor>();
      this.agent = agent;
   }

   @JsonCreator
   private DataSources(@JsonProperty(AGENT_KEY) NetworkAddress agent, @JsonProperty(DATASRCS_KEY) HashMap<Datasrc,AbstractDatasrcDescriptor> dataSources)
   {
      this.agent = agent;
      this.dataSources = dataSources;
   }
   protected DataSources(DataSources ds)
   {
      this.agent = ds.agent;
      // HashMap.clone copies the table but not the keys or descriptors, so a later put into either
      // map does not show in the other.
      this.dataSources = (HashMap<Datasrc,AbstractDatasrcDescriptor>)ds.dataSources.clone();
   }

   public synchronized Collection<Datasrc> getSourceKeys()
   {
      // The result is a read-only view of the live key set, not a copy; it follows later changes
      // to the map and is no longer guarded by the lock once returned.
      return Collections.unmodifiableCollection(dataSources.keySet());
   }

   public synchronized AbstractDatasrcDescriptor getSource(Datasrc key)
   {
      return dataSources.get(key);
   }

   synchronized StringBuilder appendTo(StringBuilder sb)
   {
      sb.append("Datasources for ");
      sb.append(agent);
      sb.append(" {\n");
      Iterator<Map.Entry<Datasrc,AbstractDatasrcDescriptor> > i = dataSources.entrySet().iterator();
      while (i.hasNext())
      {
         Map.Entry<Datasrc,AbstractDatasrcDescriptor> entry = i.next();
         sb.append("    ");
         entry.getKey().appendTo(sb);
         sb.append(" = ");
         entry.getValue().appendTo(sb);
         sb.append('\n');
      }
      sb.append("}\n");
      return sb;
   }

   @Override
   public String toString()
   {
      return appendTo(new StringBuilder(BUILDER_SIZE)).toString();
   }
}
