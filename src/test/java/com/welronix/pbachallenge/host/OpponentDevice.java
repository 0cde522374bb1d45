/*
 * Plays the other side of an online match: play parses each opponent line and either joins a fresh
 * device to the room or drives the current one, and send pushes each encoded message through
 * Games.RealTimeMultiplayer.deliver. Messages from this device arrive in receive. It decodes each
 * into a readable line, queues it in received, and answers handshake messages at once. current is
 * shared static state: there is one opponent at a time, join replaces it and leave clears it.
 * sentToOpponent drains the queue and collapses runs of equal lines.
 */
package com.welronix.pbachallenge.host;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.RigidBody;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.RemotePlayer;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.ordered.OrderedStateLoader;
import com.welronix.system.saving.ordered.OrderedStateSaver;

import java.util.ArrayList;
import java.util.List;

/**
 * The opponent's device in an online match (host inputs {@code opponent ...}): another device
 * running this program, reached through the game services' room (the stand-in relays the
 * messages). It sends what that device would, in the layout RemotePlayer reads:
 * <ul>
 * <li>{@code opponent join NAME}: it connects to the room this device is in (an automatched
 * player NAME, the invited friend, or the inviter whose invitation was accepted);</li>
 * <li>{@code opponent throw PINMASK}: its next throw, ending with the pins PINMASK standing (a
 * bit a pin, 1023 all ten, 0 none);</li>
 * <li>{@code opponent taunt N}: taunt N (TauntStyle's order);</li>
 * <li>{@code opponent rematch}, {@code opponent boot}, {@code opponent leave}: it asks for a
 * rematch, boots this player, leaves the room;</li>
 * <li>{@code opponent sent}: what this device sent it since the last time asked.</li>
 * </ul>
 * On its own it answers as its player would: the players' order (its number the highest, so it
 * bowls second) with its player's info, the latency test, and the game's settings this device
 * chose (the first after each order, as its player pressing Bowl).
 */
public final class OpponentDevice implements RealTimeMultiplayer.OtherDevice
{
	private static final int DATA_VERSION = 0;
	private static final int VERSION = 0x02000000;
	/**
	 * Indexed by the message type byte, so entry i must name the RemotePlayer message constant
	 * whose value is i. Both receive and send look names up here, and a type with no entry throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String[] TYPES = { "DETERMINE_ORDER", "PLAYER_INFO", "LATENCY_REPLY", "CONFIGURE_GAME", "START_TURN", "SET_BALL",
			"POSITION_BALL", "ROLL_BALL", "UPDATE_PHYSICS", "FINISH_TURN", "FINISH_GAME", "WANT_REMATCH", "BOOT_PLAYER", "AUTOMATCH_ID", "TAUNT" };

	private static OpponentDevice current;

	private final List<String> received = new ArrayList<String>();
	/**
	 * Number of the last throw this device made. -1 means none since the last order message, so
	 * the first throw sends 0.
	 */
	private int rollNumber = -1;
	/**
	 * Set once this device has echoed a game configuration, so later CONFIGURE_GAME messages in
	 * the same game are only logged.
	 */
	private boolean configured;

	private OpponentDevice()
	{
	}

	/** Plays one {@code opponent ...} line; returns the host's note on it. */
	public static String play(String argument)
	{
		// The limit of 2 keeps everything after the first word in value: "throw 1023" gives
		// "throw" and "1023", while "rematch" alone leaves value empty.
		String[] words = argument.split("\\s+", 2);
		String value = words.length > 1 ? words[1] : "";
		if (words[0].equals("join"))
		{
			// A new device is built for each join and becomes current only if connectOpponent
			// accepts it, so a failed join leaves any earlier opponent in place.
			OpponentDevice device = new OpponentDevice();
			String name = Games.RealTimeMultiplayer.connectOpponent(value, device);
			if (name == null)
				return "(no room to join)";
			current = device;
			return "(" + name + " joined the room)";
		}
		if (current == null)
			return "(no opponent in the room)";
		switch (words[0])
		{
			case "throw":
				// Integer.parseInt throws NumberFormatException for a missing or non-numeric mask,
				// and the same holds for taunt.
				return current.roll(Integer.parseInt(value));
			case "taunt":
				return current.send(message(RemotePlayer.MESSAGE_TAUNT, Integer.parseInt(value)));
			case "rematch":
				return current.send(message(RemotePlayer.MESSAGE_WANT_REMATCH));
			case "boot":
				return current.send(message(RemotePlayer.MESSAGE_BOOT_PLAYER));
			case "leave":
				// Cleared before asking the room, so the opponent is gone for later inputs even
				// when opponentLeft reports no one was there.
				current = null;
				return Games.RealTimeMultiplayer.opponentLeft() ? "(the opponent left the room)" : "(no opponent in the room)";
			case "sent":
				return current.sent();
			default:
				throw new IllegalArgumentException("Unknown opponent input: " + argument);
		}
	}

	/** What this device sent the opponent since the last call, a line a message (a repeated one once, counted). */
	public static List<String> sentToOpponent()
	{
		List<String> lines = new ArrayList<String>();
		if (current == null)
			return lines;
		// receive appends under this same lock, so a message arriving mid-drain is either listed
		// now or kept for the next call, and clear never drops it.
		synchronized (current.received)
		{
			for (int i = 0; i < current.received.size(); i++)
			{
				// Counts a run of equal consecutive lines and advances i past it: UPDATE_PHYSICS,
				// UPDATE_PHYSICS, FINISH_TURN becomes "UPDATE_PHYSICS x2" and "FINISH_TURN".
				int repeats = 1;
				while (i + 1 < current.received.size() && current.received.get(i + 1).equals(current.received.get(i)))
				{
					repeats++;
					i++;
				}
				lines.add(repeats == 1 ? current.received.get(i) : current.received.get(i) + " x" + repeats);
			}
			current.received.clear();
		}
		return lines;
	}

	private String sent()
	{
		List<String> lines = sentToOpponent();
		// The separator prefixes every line after the first, so two lines read "sent: A" and
		// "sent: B" on separate lines.
		return lines.isEmpty() ? "(nothing sent)" : "sent: " + String.join("\nsent: ", lines);
	}

	@Override
	public void receive(byte[] messageData, boolean reliable)
	{
		try
		{
			OrderedStateLoader loader = new OrderedStateLoader(messageData);
			int type = loader.readByte();
			String line = TYPES[type];
			// Only the types handled below carry a payload this device reads; the rest are logged
			// by name alone.
			switch (type)
			{
				case RemotePlayer.MESSAGE_DETERMINE_ORDER:
					line += " " + loader.readInt();
					// An order message starts a new game, so throw numbering and the configuration
					// echo are reset before answering.
					rollNumber = -1;
					configured = false;
					// Replies with the largest int as its order number, so this device's number is
					// never higher, then sends its player info.
					send(message(RemotePlayer.MESSAGE_DETERMINE_ORDER, Integer.MAX_VALUE));
					send(playerInfo());
					break;
				case RemotePlayer.MESSAGE_PLAYER_INFO:
					// Player info is answered with the latency reply alone, which completes the
					// handshake without measuring anything.
					send(message(RemotePlayer.MESSAGE_TEST_LATENCY_REPLY));
					break;
				case RemotePlayer.MESSAGE_CONFIGURE_GAME:
					String location = loader.readString();
					int oil = loader.readByte();
					line += " " + location + " oil " + oil;
					// Echoes the received location and oil back unchanged, once per game.
					if (!configured)
					{
						configured = true;
						OrderedStateSaver saver = new OrderedStateSaver(DATA_VERSION, 64);
						saver.writeByte(RemotePlayer.MESSAGE_CONFIGURE_GAME);
						saver.write(location);
						saver.writeByte(oil);
						send(saver);
					}
					break;
				case RemotePlayer.MESSAGE_FINISH_TURN:
					// The roll number comes before the standing-pin mask in the message.
					int roll = loader.readInt();
					line += " " + roll + " pins " + loader.readInt();
					break;
				case RemotePlayer.MESSAGE_AUTOMATCH_PLAYER_IDENTIFICATION:
					line += " " + loader.readString();
					break;
				case RemotePlayer.MESSAGE_TAUNT:
					line += " " + loader.readInt();
					break;
				default:
					break;
			}
			// Logged after any reply has been sent, under the lock that sentToOpponent drains
			// with.
			synchronized (received)
			{
				received.add(line);
			}
		}
		catch (StateSaverException e)
		{
			// A malformed message becomes an unchecked exception, since receive declares no
			// checked one.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The opponent's throw: the turn starts, the ball is rolled from the middle of the foul line
	 * with its bonuses (none), one critical physics update, and the turn ends with these pins
	 * standing.
	 */
	private String roll(int standingPins)
	{
		// Every message of this throw carries the same roll number, which restarts at 0 after each
		// order message.
		rollNumber++;
		send(message(RemotePlayer.MESSAGE_START_TURN, rollNumber));
		// The same ball state goes into both the roll and the physics update.
		RigidBody.PhysicsState ball = ballState();
		OrderedStateSaver saver = new OrderedStateSaver(DATA_VERSION, 128);
		saver.writeByte(RemotePlayer.MESSAGE_ROLL_BALL);
		saver.write(rollNumber);
		ball.saveState(saver);
		saver.write(Float.floatToRawIntBits(0)); // midas touch probability
		saver.write(0); // pins to gild
		saver.write(false); // no override stats
		saver.writeByte(0); // no special ball
		saver.write(false); // no mimicked ball
		send(saver);
		// A fresh saver, so the update begins with its own type byte, which send reads to name it.
		saver = new OrderedStateSaver(DATA_VERSION, 128);
		saver.writeByte(RemotePlayer.MESSAGE_UPDATE_PHYSICS);
		saver.write(rollNumber);
		saver.write(1); // the simulation's step
		saver.write(Float.floatToRawIntBits(0)); // hook input
		ball.saveState(saver);
		saver.write((RigidBody.PhysicsState) null); // no second ball
		saver.write(true); // critical
		saver.write(0); // gilded pins
		saver.writeByte(0); // no pins moving
		send(saver);
		// Carries the roll number and then the standing-pin mask; roll 0 with 1023 leaves all ten
		// pins up.
		send(message(RemotePlayer.MESSAGE_FINISH_TURN, rollNumber, standingPins));
		return "(the opponent threw, roll " + rollNumber + ", pins standing " + standingPins + ")";
	}

	/** The ball rolling down the lane's middle from the foul line, as the physics state's 13 floats and activation state read. */
	private static RigidBody.PhysicsState ballState()
	{
		float[] state = { 0, 0, -8, 0, 0, 0, 0, Player.BALL_RELEASE_HEIGHT, 0, 0, 0, 0, 1 };
		// The values are written out and read back so that the PhysicsState is built through its
		// loading constructor, from the same layout a received state has.
		OrderedStateSaver saver = new OrderedStateSaver(DATA_VERSION, 64);
		for (float value : state)
			saver.write(Float.floatToRawIntBits(value));
		saver.write(1); // active
		try
		{
			OrderedStateLoader loader = new OrderedStateLoader(saver.getData());
			return new RigidBody.PhysicsState(loader);
		}
		catch (StateSaverException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Its player's info: a new multiplayer player, of this program's version. */
	private static OrderedStateSaver playerInfo()
	{
		OrderedStateSaver saver = new OrderedStateSaver(DATA_VERSION, 128);
		saver.writeByte(RemotePlayer.MESSAGE_PLAYER_INFO);
		for (int i = 0; i < 5; i++)
			saver.write(0); // wins, ties, losses, score, level
		saver.write(Float.floatToRawIntBits(0)); // career progress
		saver.write(VERSION);
		saver.write(VERSION); // required peer version
		for (int i = 0; i < 8; i++)
			saver.write(0); // games completed, forfeited; against this player: wins, ties, losses, games, score; leaderboard score
		return saver;
	}

	private static OrderedStateSaver message(int type, int... values)
	{
		// Writes the type byte and then each int in order: message(FINISH_TURN, 3, 1023) writes
		// the type, then 3, then 1023.
		OrderedStateSaver saver = new OrderedStateSaver(DATA_VERSION, 16);
		saver.writeByte(type);
		for (int value : values)
			saver.write(value);
		return saver;
	}

	private String send(OrderedStateSaver saver)
	{
		byte[] data = saver.getData();
		// The name comes from data[4], where the first byte written lands, so every message must
		// start with writeByte of its type. A failed delivery means no opponent is in the room.
		return Games.RealTimeMultiplayer.deliver(data) ? "(the opponent sent " + TYPES[data[4]] + ")" : "(no opponent in the room)";
	}
}
