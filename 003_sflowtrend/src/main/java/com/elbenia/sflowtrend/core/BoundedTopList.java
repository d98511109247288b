package com.elbenia.sflowtrend.core;

import java.util.ArrayList;

/**
 * A list of ranked members (that implement Number).
 * Used to keep track of the top scoring elements in a set.
 * Additional elements can be added, but all elements below
 * the bottom of the list will be dropped.
 */
public class BoundedTopList<KeyType,ValueType extends Number & Comparable<ValueType>> extends ArrayList<BoundedTopList.RankedEntry<KeyType,ValueType>> {
	/** Serial version UID for Java serialisation */
	private static final long serialVersionUID = 1L;

	/** The capacity of the list */
	private int capacity;
	/** Total of any dropped elements */
	private double droppedTotal = 0.0;

	/**
	 * Creates an empty ranked list with a fixed capacity.
	 * 
	 * @param	capacity	the capacity of the list
	 */
	public BoundedTopList(int capacity) {
		super(capacity);
		this.capacity = capacity;
	}
	
	/**
	 * Gets the capacity of the list.
	 * 
	 * @return	the list capacity.
	 */
	public final int getCapacity() {
		return capacity;
	}
	
	/**
	 * Tries to insert a value.
	 * If the list is not full, the new value is inserted in rank order.
	 * If the list is full and the new value is greater than the bottom value,
	 * the bottom value is dropped and the new value is inserted; otherwise
	 * the new value is dropped. Dropped values are added to the dropped total.
	 * 
	 * @param	key		the key for the number to be inserted
	 * @param	value	the value of the new element
	 */
	@SuppressWarnings("unchecked")
	public void offer(KeyType key, ValueType value) {
		// Keeps the list in descending order. Equal values are placed after existing ones, so
		// earlier entries keep rank on ties.
		int size = size();
		if (size < capacity) {
			int pos = 0;
			while (pos < size && value.compareTo(get(pos).getValue()) <= 0)
				++pos;
			
			add(pos, new RankedEntry<KeyType,ValueType>(key, value));
		} else {
			// A full list only accepts values strictly greater than the bottom entry; ties with
			// the bottom are dropped.
			if (value.compareTo(get(size - 1).getValue()) > 0) {
				int pos = 0;
				// No bound check is needed: the value exceeds the last entry, so the loop stops at
				// or before size - 1.
				while (value.compareTo(get(pos).getValue()) <= 0)
					++pos;
				
				// For capacity 2 holding 9 and 5, offering 7 drops 5, giving 9, 7 and droppedTotal
				// 5.
				droppedTotal += get(size - 1).getValue().doubleValue();
				remove(size - 1);			// remove bottom element
				add(pos, new RankedEntry<KeyType,ValueType>(key, value));
			} else {
				droppedTotal += value.doubleValue();
			}
		}
	}
	
	/**
	 * Gets the total value of any dropped entries.
	 * 
	 * @return	the dropped total
	 */
	final public double getDroppedTotal() {
		return droppedTotal;
	}
	
	/**
	 * Determines if a key exists for any value in the list.
	 * 
	 * @param	key		the key value to search for	
	 * @return	true if the key is being used by an element in the list
	 */
	public boolean containsKey(KeyType key) {
		// Linear scan; the keys in the list must be non-null because equals is called on them.
		for (RankedEntry<KeyType,ValueType> r : this)
			if (r.getKey().equals(key))
				return true;
		
		return false;
	}
	
	/**
	 * A numeric entry in a list ranked by value.
	 */
	public static class RankedEntry<KeyType,ValueType extends Comparable<ValueType>> {
		/** The key for this entry */
		private KeyType key;
		/** The value of this entry */
		private ValueType value;
		
		/**
		 * Creates a ranked entry for a list.
		 * 
		 * @param	key		the key for this
		 * @param	value	the value of the element
		 */
		private RankedEntry(KeyType key, ValueType value) {
			this.key = key;
			this.value = value;
		}
		
		/**
		 * Gets the key for this entry.
		 * 
		 * @return	the entry key
		 */
		final public KeyType getKey() {
			return key;
		}
		
		/**
		 * Gets the value of this entry.
		 * 
		 * @return	the entry value.
		 */
		final public ValueType getValue() {
			return value;
		}
		
		/**
		 * Gets a printable representation of this class.
		 * 
		 * @return	the printable string
		 */
		@Override
		public String toString() {
			return key + " = " + value;
		}
	};
}
