// Stand-in for Google Play services (games real-time multiplayer): told how creating, joining,
// connecting and leaving a room went (status 0 is success).
package com.google.android.gms.games.multiplayer.realtime;

public interface RoomUpdateListener
{
	void onRoomCreated(int statusCode, Room room);

	void onJoinedRoom(int statusCode, Room room);

	void onLeftRoom(int statusCode, String roomId);

	void onRoomConnected(int statusCode, Room room);
}
