// Stand-in for Google Play services (common data).
package com.google.android.gms.common.data;

import java.util.ArrayList;

public final class DataBufferUtils
{
	private DataBufferUtils()
	{
	}

	/**
	 * Copies the entries out of the buffer, then closes it.
	 */
	public static <T> ArrayList<T> freezeAndClose(DataBuffer<T> buffer)
	{
		ArrayList<T> result = new ArrayList<T>();
		// Adds items unfrozen, unlike the real helper, which freezes each one.
		for (T item : buffer)
			result.add(item);
		buffer.close();
		return result;
	}
}
