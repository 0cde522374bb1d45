package com.welronix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** toArray(T[]) as the Set contract has it: a small array is replaced, a large one ends in null. */
public class WeakSetTest
{
	@Test
	public void toArrayFitsTheArrayToTheSet()
	{
		WeakSet<String> set = new WeakSet<String>();
		set.add("a");
		assertArrayEquals(new String[] { "a" }, set.toArray(new String[0]));
		String[] large = { "x", "y", "z" };
		set.toArray(large);
		assertNull(large[1]);
	}
}
