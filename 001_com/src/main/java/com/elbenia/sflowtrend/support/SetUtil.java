package com.elbenia.sflowtrend.support;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Set operations.
 */
public class SetUtil
{
	/**
	 * Compute the set union for a group of collections.
	 * 
	 * @param sets   collections to join
	 * @return       set containing all elements in the input collections
	 */
	@SafeVarargs
	public static <T> Set<T> union(Collection<T>... sets)
	{
		// Duplicates across collections collapse according to equals/hashCode; with no arguments
		// the result is an empty set.
		Set<T> desc = new HashSet<T>();
		for (Collection<T> c: sets)
			desc.addAll(c);
		
		return desc;
	}

}
