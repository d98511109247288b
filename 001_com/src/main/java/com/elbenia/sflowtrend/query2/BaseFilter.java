package com.elbenia.sflowtrend.query2;

/**
 * Base class for filters that report an agent and interval restriction.
 */
public abstract class BaseFilter<KeyType, ValueType> extends AbstractFilter<KeyType, ValueType> implements Filterable {

}
