/*
 * Filter that accepts flow samples, flow records and interface-counter keys when the agent's
 * counters at a matching interface reach the configured marginal level for one chosen threshold
 * type. For agent queries, a threshold setting must also be configured, either agent-wide
 * (interface index -1) or on that interface. matchesKey accepts a key if any of its interfaces
 * qualifies. matchesEntry checks only the input or the output side. Store lookups that fail count
 * as no match.
 */
package com.elbenia.sflowtrend.filter;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.database.Database;
import com.elbenia.sflowtrend.database.IfCountersKey;
import com.elbenia.sflowtrend.database.StoreException;
import com.elbenia.sflowtrend.database.UnknownIfIndexException;
import com.elbenia.sflowtrend.n.ifcounters.IfCountersMagnitudes;
import com.elbenia.sflowtrend.n.ifcounters.IfCountersThresholdSetting;
import com.elbenia.sflowtrend.decode.FlowRecord;
import com.elbenia.sflowtrend.decode.FlowSample;
import com.elbenia.sflowtrend.decode.types.AgentAddress;
import com.elbenia.sflowtrend.ui.AppProps;
import com.elbenia.sflowtrend.ui.ChartType;

public class ThresholdQuery<KeyType, ValueType> 
extends AbstractAgentFilter<KeyType, ValueType> {
	
	/**
	 * Each type carries a countable flag and the chart type it links to. errors and discards link
	 * to none.
	 */
	public static enum ThresholdType {
		utilization (true, ChartType.topConnections),
		unicasts (true, ChartType.topConnections),
		broadcasts (true, ChartType.topL2Broadcasts),
		multicasts (true, ChartType.topL3Multicasts),
		errors (false, null),
		discards (false, null);

		private ChartType topic;
		/**
		 * Looked up once per constant from the key "threshold." plus the constant name, and
		 * returned by toString.
		 */
		private String label = 
				Localisation.getText("threshold." + name());

		private boolean countable;

		private ThresholdType(boolean countable, ChartType topic) {
			this.countable = countable;
			this.topic = topic;
		}

		public final boolean isCountable() {
			return countable;
		}

		public final ChartType getTopic() {
			return this.topic;
		}

		@Override
		public String toString() {
			return label;
		}
	};

	/**
	 * Read once when the class loads; every threshold check compares a level against it.
	 */
	private static final int marginalLimit;


	static {
		marginalLimit = AppProps.getInt("threshold.marginal");
	}

	private Database source;

	private ThresholdType type;		
	/**
	 * Set from isAgent: when true, a configured threshold setting is required as well as a reached
	 * level.
	 */
	private boolean requireBoth;

	public ThresholdQuery(Database source, ThresholdType type, boolean isAgent) {
		this.source = source;
		this.type = type;
		this.requireBoth = isAgent;
		// Inherited flag kept in step with requiresValue.
		this.valueRequired = true;
	}

	/**
	 * A missing record, an unknown interface or a store error counts as not meeting the threshold.
	 * A level equal to the limit counts as meeting it.
	 */
	private boolean meetsThreshold(AgentAddress agent, long ifIndex)  {
		try {
			IfCountersMagnitudes record = this.source.getEntry(agent, ifIndex);
			if (record == null)
				return false;
			switch (this.type) {
			case utilization:	/*utilization limits*/
				return record.getUtilization().getLevel() >= marginalLimit;
			case unicasts:	/*unicast limits*/
				return record.getUnicasts().getLevel() >= marginalLimit;
			case broadcasts: /*broadcast limits*/
				return record.getBroadcasts().getLevel() >= marginalLimit;
			case multicasts: /*multicast limits*/
				return record.getMulticasts().getLevel() >= marginalLimit;
			case errors: /*error limits*/
				return record.getErrors().getLevel() >= marginalLimit;
			case discards: /*discard limits*/
				return record.getDiscards().getLevel() >= marginalLimit;
			default:
				return false;
			}
		} catch (StoreException | UnknownIfIndexException e) {
		}
		return false;
		
	}

	/**
	 * An agent-wide setting (index -1) that is configured accepts every interface; otherwise the
	 * interface's own setting decides.
	 */
	private boolean hasRecords(AgentAddress agent, long ifIndex) {
		try {
			IfCountersThresholdSetting record = 
					this.source.getRecord(agent, -1);
			if (!record.isConfigured())
				return this.source.getRecord(agent, ifIndex).isConfigured();
			return true;
		} catch (StoreException | UnknownIfIndexException e) {
		}
		return false;
	}

	/**
	 * When both are required, hasRecords is checked first, so the magnitudes are read only for
	 * configured agents or interfaces.
	 */
	private final boolean matches(AgentAddress agent, long ifIndex) {
		return (requireBoth && hasRecords(agent, ifIndex) && 
				meetsThreshold(agent, ifIndex)) ||
			   (!requireBoth && meetsThreshold(agent, ifIndex));
	}

	@Override
	public boolean matchesKey(KeyType key) {
		if (key instanceof FlowSample) {
			FlowSample cp =
					(FlowSample)key;
			AgentAddress agent = cp.getAgent();
			if (cp.hasInput() && matches(agent, cp.getInputIfIndex()))
				return true;

			if (cp.hasOutput()) {
				for (Integer ifIndex : cp.getOutputIfIndexes()) {
					// Masking treats the signed output index as unsigned, so -1 becomes 4294967295
					// before lookup.
					if (matches(agent, ifIndex.intValue() & 0x00000000FFFFFFFFL))
						return true;
				}
			}
		} else if (key instanceof FlowRecord) {
			FlowRecord cp = (FlowRecord)key;
			AgentAddress agent = cp.getAgent();
			long ifIndex1 = cp.getInputIfIndex();
			long ifIndex2 = cp.getOutputIfIndex();			
			
			return ((cp.hasInput() && matches(agent, ifIndex1)) || (cp.hasOutput() && matches(agent, ifIndex2)));
		} else if (key instanceof IfCountersKey) {
			IfCountersKey cp = (IfCountersKey)key;
			return matches(cp.getAgent(), cp.getIfIndex());
		}
		return false;
	}

	@Override
	public boolean matchesEntry(KeyType key, ValueType value, boolean isInput) {
		if (key instanceof FlowSample) {
			FlowSample cp =
					(FlowSample)key;
			AgentAddress agent = cp.getAgent();
			if (isInput)
				return cp.hasInput() && matches(agent, cp.getInputIfIndex());

			if (cp.hasOutput()) {
				for (Integer ifIndex : cp.getOutputIfIndexes()) {
					if (matches(agent, ifIndex.intValue() & 0x00000000FFFFFFFFL))
						return true;
				}
			}
		} else if (key instanceof FlowRecord) {
			FlowRecord cp = (FlowRecord)key;
			AgentAddress agent = cp.getAgent();
			if (isInput)
				return cp.hasInput() && matches(agent, cp.getInputIfIndex());
			return cp.hasOutput() && matches(agent, cp.getOutputIfIndex());
		} else if (key instanceof IfCountersKey) {
			IfCountersKey cp = (IfCountersKey)key;
			return matches(cp.getAgent(), cp.getIfIndex());
		}
		return false;
	}

	@Override
	public boolean acceptsAgent (AgentAddress agent) {
		return (!requireBoth || hasRecords(agent, -1)) && meetsThreshold(agent, -1);			
	}

	@Override
	public boolean acceptsAgentAt (AgentAddress agent, long ifIndex) {
		return (!requireBoth || hasRecords(agent, ifIndex)) && meetsThreshold(agent, ifIndex);
	}

	@Override
	public long getLimit() {
		return -1L;
	}

	@Override 
	public AgentAddress getAgent() {
		return null;
	}

	@Override
	public boolean requiresValue() {
		return true;
	}

}
