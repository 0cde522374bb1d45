/*
 * Fills a weak-value map with two keys sharing a value the test still holds, and one key whose
 * value only the map refers to. It then walks the keys, forcing collection after the first get,
 * and checks that all three keys are still visited.
 */
package com.welronix.util;

import static org.junit.Assert.assertEquals;

import java.lang.ref.WeakReference;

import org.junit.Test;

/** A value collected while its keys are walked, as Texture2D.contextLost walks its cache. */
public class WeakValueHashMapTest
{
	@Test
	public void walkingKeysSurvivesACollectedValue()
	{
		WeakValueHashMap<String, Object> cache = new WeakValueHashMap<String, Object>();
		Object kept = new Object();
		cache.put("b", kept);
		cache.put("c", kept);
		cache.put("a", new Object());
		WeakReference<Object> gone = null;
		int seen = 0;
		for (String key : cache.keySet()) {
			if (gone == null) {
				gone = new WeakReference<Object>(cache.get(key));
				// Calls System.gc up to 50 times until the first key's value is cleared. It can
				// clear only when the map holds that value's only reference.
				for (int i = 0; i < 50 && gone.get() != null; i++) {
					System.gc();
				}
			}
			cache.get(key);
			seen++;
		}
		// All three keys visited: the walk neither stopped early nor threw while a value was
		// going.
		assertEquals(3, seen);
	}
}
