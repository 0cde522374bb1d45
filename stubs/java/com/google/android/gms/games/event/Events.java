// Stand-in for Google Play services (games events): this device keeps in memory the running
// total the game submits for each event id.
package com.google.android.gms.games.event;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.util.HashMap;
import java.util.Map;

public class Events
{
	private final Map<String, Long> totals = new HashMap<String, Long>();

	public Events()
	{
	}

	public void increment(GoogleApiClient client, String eventId, int incrementAmount)
	{
		Games.requireConnected(client);
		synchronized (totals)
		{
			Long total = totals.get(eventId);
			totals.put(eventId, (total == null ? 0 : total) + incrementAmount);
		}
	}

	/**
	 * The total recorded for each event, for the program host to show.
	 */
	public Map<String, Long> recorded()
	{
		synchronized (totals)
		{
			return new HashMap<String, Long>(totals);
		}
	}
}
