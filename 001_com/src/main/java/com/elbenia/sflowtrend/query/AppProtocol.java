package com.elbenia.sflowtrend.query;

/**
 * App protocol type.
 * 
 */
public enum AppProtocol {
	/**
	 * none means no application protocol. http marks HTTP traffic.
	 */
	none,
	http;
}
