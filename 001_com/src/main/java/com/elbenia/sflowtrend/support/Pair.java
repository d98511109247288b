package com.elbenia.sflowtrend.support;

/**
 * A value pair that allows nulls; equality and hashing go by both members.
 */
public class Pair<T1, T2> {
	
	public Pair(T1 item1, T2 item2) {
		first = item1;
		second = item2;
	}

	public final T1 getFirst() {
		return first;
	}
	
	public final T2 getSecond() {
		return second;
	}

	/**
	 * Equality test for the pair
	 * 
	 * @param o object to compare
	 * @return true if the objects contained by the pair are equal
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public boolean equals(Object o) {
		boolean equal = false;
		if (o instanceof Pair) {
			Pair that = (Pair) o;
			equal = (first != null ? first.equals(that.first) : that.first == null)
					&& (second != null ? second.equals(that.second) : that.second == null);
		}
		return equal;
	}
	
	/**
	 * Return a hash code for the pair
	 * 
	 * @return hash code
	 */
	@Override
	public int hashCode() {
		// XOR makes (a, b) and (b, a) hash the same, and (x, x) hash to 0; equals still tells them
		// apart.
		return (first != null ? first.hashCode() : 0) ^ (second != null ? second.hashCode() : 0);
	}
	
	/**
	 * Return a human readable String representation of the pair
	 * 
	 * @return pair as a string
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append('(')
				.append(first != null ? first.toString() : "(null)")
				.append(", ")
				.append(second != null ? second.toString() : "(null)")
				.append(')');
		return buf.toString();
	}
	
	private T1 first;
	private T2 second;
}
