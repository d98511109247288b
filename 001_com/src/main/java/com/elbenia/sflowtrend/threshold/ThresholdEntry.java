package com.elbenia.sflowtrend.threshold;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.address.NetworkAddress;

/**
 * One interface's identity and its optional magnitudes, as stored and sent in JSON.
 */
public class ThresholdEntry {

   private static final String AGENT_KEY = "agent";
   private static final String IF_INDEX_KEY = "ifIndex";

   private static final String IF_NAME_KEY = "ifName";
   private static final String IF_ALIAS_KEY = "ifAlias";
   private static final String IF_SPEED_KEY = "ifSpeed";

   private static final String THRESHOLD_VALUE_KEY = "thresholdValue";

   @JsonProperty(AGENT_KEY)
   private NetworkAddress agent = null;

   @JsonProperty(IF_INDEX_KEY)
   private long ifIndex = -1;

   @JsonProperty(IF_NAME_KEY)
   private String ifName;

   @JsonProperty(IF_ALIAS_KEY)
   private String ifAlias;

   @JsonProperty(IF_SPEED_KEY)
   private long ifSpeed;

   @JsonProperty(THRESHOLD_VALUE_KEY)
   private MagnitudeSet thresholdValue;

   /**
    * Make an entry for the given agent, interface, and optional threshold
    *
    * @param agent Agent providing counters for this threshold
    * @param ifIndex Interface index for which this threshold applies
    * @param ifName Interface name for the given interface
    * @param ifAlias Alias name for the given interface
    * @param ifSpeed Speed of the interface in bits per second
    * @param thresh Optional threshold (may be null)
    * @param nullThresh Whether to ignore thresh and store no threshold
    */
   public ThresholdEntry(NetworkAddress agent, long ifIndex, String ifName, String ifAlias, long ifSpeed, MagnitudeSet thresh, boolean nullThresh) {
      this.agent = agent;
      this.ifIndex = ifIndex;
      this.ifName = ifName;
      this.ifAlias = ifAlias;
      this.ifSpeed = ifSpeed;
      // The flag lets a caller drop a supplied threshold without first checking it for null.
      if(nullThresh) {
         this.thresholdValue = null;
      } else {
         this.thresholdValue = thresh;
      }
   }

   /**
    * Make an entry for the given agent, interface, and optional threshold
    *
    * @param agent Agent providing counters for this threshold
    * @param ifIndex Interface index for which this threshold applies
    * @param ifName Interface name for the given interface
    * @param ifAlias Alias name for the given interface
    * @param ifSpeed Speed of the interface in bits per second
    * @param thresh Optional threshold (may be null)
    */
   @JsonCreator
   private ThresholdEntry(@JsonProperty(AGENT_KEY) NetworkAddress agent, @JsonProperty(IF_INDEX_KEY) long ifIndex, @JsonProperty(IF_NAME_KEY) String ifName, @JsonProperty(IF_ALIAS_KEY) String ifAlias, @JsonProperty(IF_SPEED_KEY) long ifSpeed, @JsonProperty(THRESHOLD_VALUE_KEY) MagnitudeSet thresh) {
      // Entries read from JSON always keep the threshold they contain, which may be null.
      this(agent, ifIndex, ifName, ifAlias, ifSpeed, thresh, false);
   }

   /**
    * Return the agent associated with this entry
    *
    * @return Agent for which counters and thresholds are applied
    */
   public final NetworkAddress getAgent() {
      return agent;
   }

   /**
    * Return the interface index associated with this entry
    *
    * @return Interface index of this entry
    */
   public final long getIfIndex() {
      return ifIndex;
   }

   /**
    * Returns the threshold value for this entry or null if not configured
    *
    * @return value of this threshold
    */
   public final MagnitudeSet getThresholdValue() {
      return thresholdValue;
   }

   /**
    * Provides the string representation of this interface
    *
    * @return String representation
    */
   @Override
   public String toString() {
      // The closing parenthesis is never appended.
      return "IFCountersThresholdEntry(agent: " + agent + ", ifIndex: " + ifIndex + ", value: " + thresholdValue;
   }
}
