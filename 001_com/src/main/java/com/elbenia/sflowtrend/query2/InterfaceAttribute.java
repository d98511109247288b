package com.elbenia.sflowtrend.query2;

/**
 * Discriminator for agent interface attributes for labels.
 */
public enum InterfaceAttribute {

	/**
	 * ifIndex value within an agent.
	 * 
	 */
	ifIndex,
	
	
	/**
	 * Value of the ifName property from the interface label.
	 * 
	 */
	ifName,
	
	/**
	 * Value of the ifAlias property from the interface label.
	 * 
	 */
	ifAlias;

}
