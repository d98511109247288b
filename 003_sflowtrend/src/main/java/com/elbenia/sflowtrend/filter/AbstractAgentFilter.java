package com.elbenia.sflowtrend.filter;

/**
 * Base class for agent-specific filters
 */

abstract public class AbstractAgentFilter<KeyType,ValueType> extends AbstractFilter<KeyType,ValueType>  implements AgentScoped {

}
