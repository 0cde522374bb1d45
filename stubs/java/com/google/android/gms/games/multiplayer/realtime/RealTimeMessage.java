// Stand-in for Google Play services (games real-time multiplayer): a message from another
// participant.
package com.google.android.gms.games.multiplayer.realtime;

public interface RealTimeMessage
{
	/**
	 * Here a message gives only its data; the library's message also names its sender and whether
	 * it came reliably.
	 */
	byte[] getMessageData();
}
