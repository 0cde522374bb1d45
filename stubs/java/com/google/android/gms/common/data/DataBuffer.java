// Stand-in for Google Play services (common data): a closable list of loaded entities.
package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataBuffer<T> implements Iterable<T>
{
	private final List<T> items;

	public DataBuffer(List<T> items)
	{
		this.items = new ArrayList<T>(items);
	}

	public int getCount()
	{
		return items.size();
	}

	public T get(int position)
	{
		return items.get(position);
	}

	@Override
	public Iterator<T> iterator()
	{
		return items.iterator();
	}

	public void close()
	{
		items.clear();
	}
}
