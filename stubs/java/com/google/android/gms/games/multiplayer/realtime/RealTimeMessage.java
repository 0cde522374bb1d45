// Stand-in for Google Play services (games real-time multiplayer): a message from another
// participant. No opponent ever joins a room here, so none arrives.
package com.google.android.gms.games.multiplayer.realtime;

public interface RealTimeMessage
{
	byte[] getMessageData();
}
