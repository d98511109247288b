package com.elbenia.sflowtrend.support;

import java.util.ArrayList;

/**
 * List that maintains the top <em>N</em> entries sorted by a value.  Initially any entry is added
 * is retained, however if the list is at capacity then new entries are only retained if they are
 * larger than the smallest current entry (which is kept in the last elements of the list).  Entries
 * larger than the existing ones are sorted immediately, but when the new entry pushes an existing
 * one out of the list, then it's value is added to the overflow total.  This allows the grand total
 * to maintained exactly for any number of updates, for example for a percentage breakdown where
 * only the largest <em>N</em> contributor are kept, with the remainder being accounted in the
 * overflow total.
 *
 * @param <KeyType> the key for an entry in the list
 * @param <ValueType> the type of data being sorted and retained in the list
 */
public class TopNList<KeyType, ValueType extends Number & Comparable<ValueType>> extends ArrayList<TopNList.Entry<KeyType, ValueType>>
{
	/**
	 * The list stays sorted in descending order, so the last element is always the smallest
	 * retained entry.
	 */
	private static final long serialVersionUID = 1L;
	
	private int capacity;
	private double overflowTotal = 0;
	
	
	/**
	 * Creates a new TopNList that retains at most the given number of entries.
	 * @param capacity the capacity of the list
	 */
	public TopNList(int capacity)
	{
		super(capacity);
		this.capacity = capacity;
	}
	
	
	/**
	 * Returns the capacity of the list.
     	 *
     	 * @return the capacity of the list.
	 */
	public final int getCapacity()
	{
		return capacity;
	}
	
	
	/**
	 * Inserts a new entry into the list.  If the capacity of the list has not yet been reached, then
	 * it is inserted at the right place.  If the capacity has been reached and this entry is larger
	 * than the last element, then the element is inserted at the right place after removing the last
	 * element.  The overflow total is increased by the value of any pushed-out counters.  If the list
	 * is at capacity and the new value is smaller than the last element then only the overflow total
	 * is updated.
	 *
	 * @param key the key of the entry
	 * @param value the value to sort the entry by
	 */
	public void insert(KeyType key, ValueType value)
	{
		int index = 0;
		int size = size();
		
		if (size < capacity)
		{
			// Using <= places a new value after existing equal values, so among ties the earlier
			// insertion ranks first.
			while (index < size && value.compareTo(get(index).getValue()) <= 0)
				index++;
			add(index, new Entry<KeyType, ValueType>(key, value));
		}
		else if (value.compareTo(get(size - 1).getValue()) > 0)
		{
			// No bound check is needed here, because the value is larger than the last element, so
			// the loop stops at or before size - 1.
			while (value.compareTo(get(index).getValue()) <= 0)
				index++;
			// The evicted value goes to the overflow total so that the retained values plus the
			// overflow always equal the sum of every value inserted. For example, with capacity 2
			// holding 5 and 3, inserting 4 moves 3 into the overflow.
			overflowTotal += get(size - 1).getValue().doubleValue();
			// The last element is removed before the add, so the size never goes above capacity.
			remove(size - 1);
			add(index, new Entry<KeyType, ValueType>(key, value));
		}
		else
			overflowTotal += value.doubleValue();
	}
	
	
	/**
	 * Returns the total of the values of all entries that have overflowed from the list because it
	 * is full at capacity.
	 *
	 * @return the total of the values of any entries that has overflowed form the list
	 */
	public final double getOverflowTotal()
	{
		return overflowTotal;
	}


	/**
	 * Returns whether the given key exists on any currently top <em>N</em> entries.
	 * 
	 * @param key the key to test
	 * @return <code>true</code> if this entry contains the given key, or <code>false</code>if not
	 */
	public boolean containsKey(KeyType key)
	{
		// This is a linear scan, because entries are ordered by value rather than by key.
		for (var entry : this)
			if (entry.getKey().equals(key))
				return true;
		return false;
	}
	
	
	/**
	 * Contains an entry retained by the TopNList.
	 *
	 * @param <KeyType> the key for an entry in the list
	 * @param <ValueType> the type of data being sorted and retained in the list
	 */
	public static class Entry<KeyType, ValueType extends Comparable<ValueType>>
	{
		private KeyType key;
		private ValueType value;
		
		private Entry(KeyType key, ValueType value)
		{
			this.key = key;
			this.value = value;
		}
		
		public final KeyType getKey()
		{
			return key;
		}
		
		public final ValueType getValue()
		{
			return value;
		}
		
		@Override
		public String toString()
		{
			return key + " = " + value;
		}
	}
}
