package com.elbenia.sflowtrend.support;

import java.util.Collections;
import java.util.List;

/**
 * List helpers.
 */
public class ListUtil
{
	/** Sorts the list in place into natural order. */
	public static <T extends Comparable<? super T>> void sort(List<T> list)
	{
		// The sort is stable, so equal elements keep their order; the list must be modifiable.
		Collections.sort(list);
	}
}
