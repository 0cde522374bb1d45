/*
 * Represents the opponent in a two-player networked bowling match: it decodes incoming binary
 * messages into its own state and main-thread notifications, and its static methods encode the
 * local player's messages and send them through MultiplayerManager. Every message starts with a
 * data version and a type byte, and per-turn messages add a roll number. Messages that arrive
 * ahead of the current roll are parked per roll and replayed once START_TURN for that roll is
 * accepted, with advance() allowing each new turn. Received physics updates wait in a
 * timestamp-ordered queue that ApplyUpdatesAction drains once per physics step, while
 * SendUpdatesAction produces the local side's updates. Play order is settled before the first turn
 * by both sides exchanging random numbers.
 */
package com.welronix.pbachallenge.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.SparseArray;

import com.welronix.pbachallenge.bullet.collision.dispatch.CollisionObject;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.DiscreteDynamicsWorld;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.DiscreteDynamicsWorld.Action;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.RigidBody;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.RigidBody.PhysicsState;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.gameservices.MultiplayerManager;
import com.welronix.pbachallenge.gameservices.MultiplayerRoom;
import com.welronix.pbachallenge.gameservices.RemoteParticipant;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.pbachallenge.physics.Pin;
import com.welronix.pbachallenge.physics.SplitBall;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.StatsData;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.ordered.OrderedSavable;
import com.welronix.system.saving.ordered.OrderedStateLoader;
import com.welronix.system.saving.ordered.OrderedStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.Image;
import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.gl.Texture2D;
import com.welronix.util.Dictionary;
import com.welronix.util.IOUtils;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Random;

import java.io.FileInputStream;
import java.io.IOException;

public class RemotePlayer extends Player
{
	private static final String TAG = "RPD";

	public static final String PLAYER_ORDER_DETERMINED_NOTIFICATION = "PBARemotePlayerOrderDetermined";
	public static final String PLAYER_BOOTED_NOTIFICATION = "PBARemotePlayerBooted";
	public static final String REMATCH_REQUESTED_NOTIFICATION = "PBARemotePlayerRematchRequested";
	public static final String REMOTE_TURN_STARTED_NOTIFICATION = "PBARemoteTurnStarted";
	public static final String REMOTE_TURN_FINISHED_NOTIFICATION = "PBARemoteTurnFinished";
	public static final String REMOTE_BALL_POSITIONED_NOTIFICATION = "PBARemoteBallPositioned";
	public static final String REMOTE_BALL_CHANGED_NOTIFICATION = "PBARemoteBallChanged";
	public static final String REMOTE_HOOK_FINISHED_NOTIFICATION = "PBARemotePlayerHookFinished";
	public static final String REMOTE_PLAYER_BOWLED_NOTIFICATION = "PBARemotePlayerBowled";
	public static final String REMOTE_PHYSICS_CRITICAL_UPDATE_RECEIVED_NOTIFICATION = "PBARemoteCriticalPhysicsReceived";
	public static final String PLAYER_INFO_UPDATED_NOTIFICATION = "PBAPlayerInfoUpdated";
	public static final String GAME_INFORMATION_DETERMINED_NOTIFICATION = "PBARemotePlayerGameInfoDetermined";
	public static final String RECEIVED_TAUNT_NOTIFICATION = "PBARemotePlayerReceivedTaunt";
	public static final String RECEIVED_TAUNT_KEY = "taunt";
	public static final String INCOMPATIBLE_VERSION_NOTIFICATION = "PBAPlayerIncompatibleVersion";
	public static final String INCOMPATIBLE_REASON_KEY = "reason";
	public static final String REASON_LOCAL_VERSION_OUT_OF_DATE = "local";
	public static final String REASON_REMOTE_VERSION_OUT_OF_DATE = "remote";
	// Integer version number that is now required.
	public static final String REQUIRED_VERSION_KEY = "required";

	// Ball height at or below which a physics update counts as critical.
	private static final float CRITICAL_UPDATE_BALL_Z = (Pins.getPinCenter(0).z + Ball.BALL_RADIUS) + 0.32f * Pin.PIN_HEIGHT;

	/**
	 * Message type codes written as the byte after the data version; both peers must use the same
	 * values, and types 4 through 9 are read with a roll number right after the type byte.
	 */
	public static final int MESSAGE_DETERMINE_ORDER = 0;
	public static final int MESSAGE_PLAYER_INFO = 1;
	public static final int MESSAGE_TEST_LATENCY_REPLY = 2;
	public static final int MESSAGE_CONFIGURE_GAME = 3;
	public static final int MESSAGE_START_TURN = 4;
	public static final int MESSAGE_SET_BALL = 5;
	public static final int MESSAGE_POSITION_BALL = 6;
	public static final int MESSAGE_ROLL_BALL = 7;
	public static final int MESSAGE_UPDATE_PHYSICS = 8;
	public static final int MESSAGE_FINISH_TURN = 9;
	public static final int MESSAGE_FINISH_GAME = 10;
	public static final int MESSAGE_WANT_REMATCH = 11;
	public static final int MESSAGE_BOOT_PLAYER = 12;
	public static final int MESSAGE_AUTOMATCH_PLAYER_IDENTIFICATION = 13;
	public static final int MESSAGE_TAUNT = 14;

	private final RemoteParticipant participant;
	/**
	 * Single encoder reused by every send method; each send resets it, so a message must be fully
	 * written and sent before the next one starts.
	 */
	private static OrderedStateSaver saver;
	/**
	 * Random number sent in the local order message and compared against the peer's to choose who
	 * bowls first.
	 */
	private static int myTurnNumber;
	/**
	 * An order message that arrived before the local one was sent, kept with its receiving player
	 * and room so sendDeterminePlayerOrderMessage can replay it; only the latest such message is
	 * kept.
	 */
	private static byte[] waitingOrderMessage;
	private static RemotePlayer waitingOrderPlayer;
	private static MultiplayerRoom waitingOrderRoom;
	/**
	 * True between sending the local order message and handling the peer's; read and written under
	 * the RemotePlayer class lock.
	 */
	private static boolean canReceiveOrderMessage;
	private static long infoTransmissionTime;
	private static SendUpdatesAction sendUpdatesAction;

	/**
	 * Messages for rolls later than currentRollNumber, keyed by roll number, waiting to be
	 * replayed when that roll's START_TURN is accepted.
	 */
	private SparseArray<FutureTurnInfo> outOfOrderMessages = new SparseArray<RemotePlayer.FutureTurnInfo>();
	/**
	 * Roll number of the remote turn in progress; -1 until the first START_TURN, so the first
	 * accepted start must carry roll 0.
	 */
	private int currentRollNumber = -1;
	/**
	 * Set by advance() and cleared by START_TURN, so each advance() call admits only one new turn;
	 * it starts true so the first turn needs no advance().
	 */
	private boolean allowAdvance = true;
	private RigidBody.PhysicsState initialBallState;
	/**
	 * Loader left positioned after the ball state of the last ROLL_BALL, so the bonus data that
	 * follows can be read later through getBonusInfoLoader.
	 */
	private OrderedStateLoader bonusInfoLoader;
	private int endingPinConfig;
	private boolean currentRollFinished;
	private boolean remotePlayerFirst;
	private Location remoteLocation;
	private OilPattern remoteOilPattern;
	private boolean invited;
	private boolean automatched;
	private boolean bowled = false;
	/**
	 * Set when the start delay after ROLL_BALL ran out before any physics update was queued; the
	 * next queued update then starts the bowl.
	 */
	private boolean bowlAsSoonAsPossible;
	/**
	 * Highest POSITION_BALL and SET_BALL sequence numbers applied in this game; messages with an
	 * equal or lower number are dropped as stale.
	 */
	private int lastBallPositionSequenceNumber = -1;
	private int lastSetBallSequenceNumber = -1;
	private boolean criticalUpdateReceived;
	/**
	 * Number of entries in the first..last queue; decremented as ApplyUpdatesAction consumes them
	 * and zeroed by START_TURN.
	 */
	private int queuedPhysicsUpdates = 0;
	/**
	 * Head and tail of a doubly linked list of received physics updates sorted by timestamp,
	 * guarded by this player's lock.
	 */
	private PhysicsUpdateInfo first = null;
	private PhysicsUpdateInfo last = null;
	private ApplyUpdatesAction applyUpdatesAction = null;
	public final SaveGame saveGame;
	private int level;
	private int multiplayerWins;
	private int multiplayerTies;
	private int multiplayerLosses;
	private int multiplayerScore;
	private int multiplayerGamesCompleted;
	private int multiplayerGamesForfeited;
	private int startingMultiplayerScore;
	private boolean forfeited;
	private float careerProgress;
	private boolean haveStats;
	private Image playerImage;
	private boolean anonymous;
	private String anonymousName;
	private boolean rematchRequested;
	private boolean completedGame;
	/**
	 * Delay between receiving ROLL_BALL and trying to start the bowl; static, and overwritten when
	 * a latency reply arrives.
	 */
	private static float ROLL_BALL_RECEIVED_TO_START_MIN_DELAY = 0.5f;

	// Bunch of code to batch up log messages and print them slightly more efficiently.
	private static String existingMessage = null;
	private static int messageRepeatCount = 0;
	private static Object logLock = new Object();

	/**
	 * Collapses runs of identical messages: the first of a run is logged at once, repeats are only
	 * counted, and the count is printed when a different message arrives or flush is true. For
	 * example, three identical calls with flush false log the text once, and a later different
	 * message first prints "Last message repeated 2 times."
	 */
	private static void logD(boolean flush, String format, Object... args) {
		String newMessage = String.format(format, args);

		synchronized (logLock) {
			if (existingMessage != null && !newMessage.equals(existingMessage)) {
				logFlushInternal();
			}

			logRepeatMessageInternal(newMessage);

			if (flush) {
				logFlushInternal();
			}
		}
	}

	private static void logRepeatMessageInternal(String message) {
		if (existingMessage != null) {
			++messageRepeatCount;
		} else {
			Log.tagD(TAG, "%s", message);
			existingMessage = message;
		}
	}

	/**
	 * Ends the current run so the next message is logged in full; it is called only while logLock
	 * is held.
	 */
	private static void logFlushInternal() {
		if (messageRepeatCount > 0) {
			if (messageRepeatCount == 1) {
				Log.tagD(TAG, "Last message repeated 1 time.");
			} else {
				Log.tagD(TAG, "Last message repeated %d times.", messageRepeatCount);
			}
		}
		messageRepeatCount = 0;
		existingMessage = null;
	}

	/**
	 * Automatched opponents start anonymous, showing the fixed anonymous name and the default
	 * image until an identification message arrives; the ball defaults to the first regular ball
	 * until a SET_BALL message names another.
	 */
	public RemotePlayer(SaveGame aSaveGame, RemoteParticipant aParticipant)
	{
		saveGame = aSaveGame;
		participant = aParticipant;
		setAutomatched(participant.getAutomatched());
		if (participant.getAutomatched())
		{
			anonymous = true;
		}
		setInvited(participant.getInvited());
		setName(participant.getDisplayName());
		anonymousName = "Anonymous Player";

		setBowlingBall(aSaveGame, BowlingBall.getRegularBalls()[0]);

		// Keeps playerImage in sync when the participant's image changes; imageChanged is the
		// callback named here.
		NotificationCenter.getDefaultCenter().addObserver(this, "imageChanged", "RemoteParticipantImageChanged", aParticipant);
		playerImage = participant.getImage();
	}

	public boolean getRemotePlayerGoesFirst()
	{
		return remotePlayerFirst;
	}

	public Location getRemoteLocation()
	{
		return remoteLocation;
	}

	public OilPattern getRemoteOilPattern()
	{
		return remoteOilPattern;
	}


	/**
	 * Re-posts the change as profileImageChanged with this player as sender, so UI that watches
	 * players does not have to observe participants.
	 */
	void imageChanged(Notification note)
	{
		playerImage = participant.getImage();
		NotificationCenter.getDefaultCenter().postNotificationOnMainThread("profileImageChanged", this);
	}

	@Override
	public Image getImage()
	{
		// Anonymous players always get the default opponent picture, even once a real image is
		// known.
		if (playerImage == null || anonymous)
			return Image.getImage("profileImage_P2.ctx");
		return playerImage;
	}

	@Override
	public String getName()
	{
		if (anonymous) return anonymousName;
		return name;
	}

	@Override
	public boolean isLocal()
	{
		return false;
	}

	/**
	 * Entry point for received bytes; messages for a later roll are parked rather than lost.
	 */
	public void receiveMessage(byte[] msgData) {
		processMessage(msgData, true);
	}

	/**
	 * Decodes one message and applies it. Returns false when the message belongs to another roll
	 * or parsing failed, and true otherwise; saveOutOfOrderMessages is false on replays, so a
	 * replayed message that still does not fit is not stored again.
	 */
	private boolean processMessage(byte[] msgData, boolean saveOutOfOrderMessages) {
		try
		{
			OrderedStateLoader loader = new OrderedStateLoader(msgData);
			// Any other data version is rejected through the StateSaverException handler below,
			// which returns false.
			if (loader.getDataVersion() != DATA_VERSION)
				throw new StateSaverException("Unsupported data version: " + loader.getDataVersion());
			int msgType = loader.readByte();

			if (msgType == MESSAGE_DETERMINE_ORDER)
			{
				// The class lock pairs with sendDeterminePlayerOrderMessage: if the local order
				// message has not gone out yet, the peer's is parked and replayed once it has, so
				// both numbers are compared in the same round.
				synchronized (RemotePlayer.class) {
					if (!canReceiveOrderMessage) {
						waitingOrderMessage = msgData;
						waitingOrderRoom = MultiplayerManager.getMultiplayerManager().getCurrentRoom();
						waitingOrderPlayer = this;
						return true;
					}

					canReceiveOrderMessage = false;
				}
				// A new order round starts a new game, so roll tracking and sequence numbers go
				// back to their initial values, matching the peer's reset send counters.
				currentRollNumber = -1;
				lastSetBallSequenceNumber = -1;
				lastBallPositionSequenceNumber = -1;
				completedGame = false;
				allowAdvance = true;
				int otherTurnNumber = loader.readInt();
				logD(true, "MESSAGE_DETERMINE_ORDER %d", otherTurnNumber);

				// The lower number goes first: with a local 500 and a remote 120, the remote
				// player goes first. Equal numbers restart the round with a freshly seeded random
				// number.
				if (otherTurnNumber != myTurnNumber)
				{
					remotePlayerFirst = otherTurnNumber < myTurnNumber;
					NotificationCenter.getDefaultCenter().postNotificationOnMainThread(PLAYER_ORDER_DETERMINED_NOTIFICATION, this);
					rematchRequested = false;
				}
				else
				{
					// Reseeding from the participant and the clock makes a second tie unlikely;
					// sending the new local message re-enables receiving the peer's next number.
					Random.sharedRandom.setSeed((participant.getDisplayName().hashCode() << 32
							| participant.hashCode()) ^ System.currentTimeMillis());
					sendDeterminePlayerOrderMessage();
				}
				return true;

			}
			else if (msgType == MESSAGE_PLAYER_INFO)
			{
				// Fields are read in the order sendPlayerInfoMessage writes them; careerProgress
				// travels as raw float bits in an int.
				multiplayerWins = loader.readInt();
				multiplayerTies = loader.readInt();
				multiplayerLosses = loader.readInt();
				multiplayerScore = loader.readInt();
				level = loader.readInt();
				careerProgress = Float.intBitsToFloat(loader.readInt());
				haveStats = true;
				int remoteVersion = loader.readInt();
				int requiredVersion = loader.readInt();
				// On a version mismatch the incompatibility is reported and the rest of the
				// message (games completed, games forfeited and rival stats) is left unread; the
				// figures read so far stay applied and haveStats is already true.
				if(remoteVersion < getRequiredPeerVersion()){
					NotificationCenter.getDefaultCenter().postNotificationOnMainThread(INCOMPATIBLE_VERSION_NOTIFICATION, this,
							Dictionary.dictionaryWithObjectsAndKeys(REASON_REMOTE_VERSION_OUT_OF_DATE, INCOMPATIBLE_REASON_KEY, getRequiredPeerVersion(), REQUIRED_VERSION_KEY));
					return true;
				}else if(getMyVersion() < requiredVersion){
					NotificationCenter.getDefaultCenter().postNotificationOnMainThread(INCOMPATIBLE_VERSION_NOTIFICATION, this,
							Dictionary.dictionaryWithObjectsAndKeys(REASON_LOCAL_VERSION_OUT_OF_DATE, INCOMPATIBLE_REASON_KEY, requiredVersion, REQUIRED_VERSION_KEY));
					return true;
				}
				multiplayerGamesCompleted = loader.readInt();
				multiplayerGamesForfeited = loader.readInt();

				String playerID = participant.getPlayerID();
				// Without a player ID, the five rival figures and the leaderboard score, six ints
				// or 24 bytes, are skipped.
				if (playerID != null)
				{
					StatsData stats = saveGame.gameData.stats;
					stats.setWinsByRival(playerID, loader.readInt());
					stats.setTiesByRival(playerID, loader.readInt());
					stats.setLossesByRival(playerID, loader.readInt());
					stats.setGamesFinishedByRival(playerID, loader.readInt());
					stats.setScoreOfRival(playerID, loader.readInt());
					startingMultiplayerScore = loader.readInt();
				}
				else
					loader.skip(24);

				// Receiving the peer's info triggers the latency reply the peer is timing and, for
				// automatched games, optionally the local name and picture.
				Director.runOnMainThread(new Runnable()
				{
					public void run()
					{
						sendLatencyReply();
						if (wasAutomatched() && HumanPlayer.getSharedHumanPlayer().shouldSendIdentificationToRemoteAutomatchedPlayer())
							sendAutomatchPlayerIdentification();
					}
				});
				logD(true, "MESSAGE_PLAYER_INFO (%d-%d-%d, %d (%f), %d, %f", multiplayerWins, multiplayerTies, multiplayerLosses, multiplayerScore, (float)multiplayerScore / getTotalGames(), level, careerProgress);
				NotificationCenter.getDefaultCenter().postNotificationOnMainThread(PLAYER_INFO_UPDATED_NOTIFICATION, this);
				return true;
			}
			else if (msgType == MESSAGE_TEST_LATENCY_REPLY)
			{
				// Time since the local info message was sent, clamped to 0.1–2.0 s: 350 ms gives
				// 0.35 s, 40 ms gives 0.1 s and 3 s gives 2.0 s.
				long timestamp = SystemClock.elapsedRealtime();
				long latency = timestamp - infoTransmissionTime;
				float latencyFloat = latency * 0.001f;
				ROLL_BALL_RECEIVED_TO_START_MIN_DELAY = Math.min(Math.max(0.1f, latencyFloat), 2.0f);
				logD(true, "MESSAGE_TEST_LATENCY_REPLY: %f s (using %f s)", latency * 0.001f, ROLL_BALL_RECEIVED_TO_START_MIN_DELAY);
				return true;
			}
			else if (msgType == MESSAGE_AUTOMATCH_PLAYER_IDENTIFICATION)
			{
				String newName = loader.readString();

				// Anonymity is dropped as soon as the name is read, even if the name or image
				// turns out unusable below.
				anonymous = false;

				int imageLength = loader.readInt();
				// Nothing more changes unless the image length is positive, fits in the remaining
				// bytes and the name is not empty.
				if (imageLength <= 0 || imageLength > loader.getRemaining() || newName.length() == 0)
					return true;

				setName(newName);
				// The image is decoded straight from the message bytes, at the offset already
				// consumed: message length minus remaining bytes.
				Bitmap b = android.graphics.BitmapFactory.decodeByteArray(msgData, msgData.length - loader.getRemaining(), imageLength);
				loader.skip(imageLength);

				// If decoding fails, the new name stays but no image is set and no notifications
				// are posted.
				if (b != null)
				{
					Texture2D avatarTex = Texture2D.createThrowawayTextureWithProvider(BitmapTextureDataProvider.createWithBitmap(b, BitmapTextureDataProvider.Format.OPAQUE));
					playerImage = new Image(avatarTex);
					logD(true, "MESSAGE_AUTOMATCH_PLAYER_IDENTIFICATION %s (avatar %d x %d)", newName, b.getWidth(), b.getHeight());
					NotificationCenter.getDefaultCenter().postNotificationOnMainThread("profileImageChanged", this);
					NotificationCenter.getDefaultCenter().postNotificationOnMainThread(PLAYER_INFO_UPDATED_NOTIFICATION, this);
				}
				return true;
			}
			else if (msgType == MESSAGE_CONFIGURE_GAME)
			{
				// Unknown location identifiers fall back to the_dive; an oil index outside the
				// enum throws, which makes this method return false.
				remoteLocation = Location.getLocation(loader.readString());
				if (remoteLocation == null)
					remoteLocation = Location.getLocation("the_dive");
				int oilPatternIndex = loader.readByte();
				OilPattern[] oilPatterns = OilPattern.values();
				if (oilPatternIndex < 0 || oilPatternIndex >= oilPatterns.length)
					throw new StateSaverException("Invalid oil pattern index: " + oilPatternIndex);
				remoteOilPattern = oilPatterns[oilPatternIndex];
				logD(true, "MESSAGE_CONFIGURE_GAME %s %s", remoteLocation.getName(), remoteOilPattern.getName());
				NotificationCenter.getDefaultCenter().postNotificationOnMainThread(GAME_INFORMATION_DETERMINED_NOTIFICATION, this);
				return true;
			}
			else if (msgType == MESSAGE_FINISH_GAME)
			{
				// This branch and the rematch, boot and taunt branches return before any roll
				// number is read, so they are never parked as out of order; a FINISH_GAME sent
				// through sendRemoteMessage carries a roll number that stays unread.
				logD(true, "MESSAGE_FINISH_GAME");
				completedGame = true;
				return true;
			}
			else if (msgType == MESSAGE_WANT_REMATCH)
			{
				logD(true, "MESSAGE_WANT_REMATCH");
				rematchRequested = true;
				NotificationCenter.getDefaultCenter().postNotificationOnMainThread(REMATCH_REQUESTED_NOTIFICATION, this);
				return true;
			}
			else if (msgType == MESSAGE_BOOT_PLAYER)
			{
				logD(true, "MESSAGE_BOOT_PLAYER");
				NotificationCenter.getDefaultCenter().postNotificationOnMainThread(PLAYER_BOOTED_NOTIFICATION, this);
				return true;
			}
			else if (msgType == MESSAGE_TAUNT)
			{
				// The taunt arrives as the ordinal written by sendTaunt.
				TauntStyle taunt = TauntStyle.fromInt(loader.readInt());
				logD(true, "MESSAGE_TAUNT %s", taunt);
				NotificationCenter.getDefaultCenter().postNotificationOnMainThread(RECEIVED_TAUNT_NOTIFICATION, this, Dictionary.dictionaryWithObjectsAndKeys(taunt, RECEIVED_TAUNT_KEY));
				return true;
			}

			// All remaining types carry a roll number right after the type byte.
			int type = msgType;
			int uniqueRollNumber = loader.readInt();

			// A message fits if it belongs to the current roll or, for START_TURN, if it is
			// exactly the next roll and advance() has allowed it. With currentRollNumber 3, a
			// START_TURN for 4 is taken only after advance(); a SET_BALL for 5 is parked until
			// roll 5 starts; anything for roll 3 or below that fails the check is dropped by
			// saveFutureTurnInfo.
			synchronized (this) {
				if ((uniqueRollNumber != currentRollNumber && type != MESSAGE_START_TURN)
					|| (type == MESSAGE_START_TURN && (!allowAdvance || uniqueRollNumber != currentRollNumber + 1))) {
					logD(false, "out-of-order message received: type=%d; order=%d (current=%d)",
							type, uniqueRollNumber, currentRollNumber);

					if (saveOutOfOrderMessages) {
						saveFutureTurnInfo(type, uniqueRollNumber, msgData);
					}

					return false;
				}
			}

			switch (type)
			{
				// Starting a turn clears the per-roll flags and the physics queue, then replays
				// any messages that arrived early for this roll; Java locks are reentrant, so the
				// nested processMessage calls can take this lock again.
				case MESSAGE_START_TURN:
					bowled = false;
					allowAdvance = false;
					currentRollFinished = false;
					criticalUpdateReceived = false;
					currentRollNumber = uniqueRollNumber;
					NotificationCenter.getDefaultCenter().postNotificationOnMainThread(REMOTE_TURN_STARTED_NOTIFICATION, this);
					logD(true, "MESSAGE_START_TURN: number=%d", uniqueRollNumber);

					synchronized (this) {
						queuedPhysicsUpdates = 0;
						last = null;
						first = null;

						FutureTurnInfo futureMessages = outOfOrderMessages.get(currentRollNumber);
						if (futureMessages != null)
						{
							outOfOrderMessages.remove(currentRollNumber);
							futureMessages.apply(this);
						}
					}

					break;
				case MESSAGE_SET_BALL:
					int ballSequenceNumber = loader.readInt();
					// Stale ball changes are dropped; the string is read only for the log line.
					if (lastSetBallSequenceNumber >= ballSequenceNumber) {
						logD(false, "MESSAGE_SET_BALL: ignoring. number=%d, last=%d, id=%s", ballSequenceNumber, lastSetBallSequenceNumber, loader.readString());
						break;
					}

					lastSetBallSequenceNumber = ballSequenceNumber;
					String ballIdentifier = loader.readString();
					BowlingBall newBall = BowlingBall.getBowlingBall(ballIdentifier);
					// An unknown identifier leaves the current ball in place, though its sequence
					// number is still recorded.
					if (newBall != null)
					{
						setBowlingBall(saveGame, newBall);
						logD(true, "MESSAGE_SET_BALL: number=%d, id=%s", ballSequenceNumber, ballIdentifier);
						NotificationCenter.getDefaultCenter().postNotificationOnMainThread(REMOTE_BALL_CHANGED_NOTIFICATION, this);
					}
					break;
				case MESSAGE_POSITION_BALL:
					int sequenceNumber = loader.readInt();
					if (lastBallPositionSequenceNumber >= sequenceNumber) {
						logD(false, "MESSAGE_POSITION_BALL: ignoring. number=%d, last=%d, pos=%f",
								sequenceNumber, lastBallPositionSequenceNumber, Float.intBitsToFloat(loader.readInt()));
						break;
					}

					lastBallPositionSequenceNumber = sequenceNumber;
					float position = Float.intBitsToFloat(loader.readInt());
					this.setPosition(position);
					NotificationCenter.getDefaultCenter().postNotificationOnMainThread(REMOTE_BALL_POSITIONED_NOTIFICATION, this);
					logD(false, "MESSAGE_POSITION_BALL");
					break;
				case MESSAGE_ROLL_BALL:
					logD(true, "MESSAGE_ROLL_BALL");

					// The loader stays positioned after the initial state so the bonus data can be
					// read later through getBonusInfoLoader.
					initialBallState = new RigidBody.PhysicsState(loader);
					bonusInfoLoader = loader;
					// Starting is delayed by the latency-based minimum so some physics updates can
					// arrive first; if none are queued by then, the first MESSAGE_UPDATE_PHYSICS
					// starts the bowl instead.
					Director.runOnMainThread(new Runnable()
					{
						public void run()
						{
							boolean doStartBowl = false;
							synchronized (RemotePlayer.this) {
								if (queuedPhysicsUpdates > 0)
									doStartBowl = true;
								else
									bowlAsSoonAsPossible = true;
							}
							if (doStartBowl)
								startBowlNow();
						}
					}, ROLL_BALL_RECEIVED_TO_START_MIN_DELAY);
					break;
				case MESSAGE_UPDATE_PHYSICS:
					logD(false, "MESSAGE_UPDATE_PHYSICS");
					PhysicsUpdateInfo newUpdate = new PhysicsUpdateInfo(loader);

					// Inserts by timestamp, searching back from the tail because updates mostly
					// arrive in order. Equal timestamps go after existing ones: with a queue of
					// 10, 20, 30, a new 20 ends up between the old 20 and 30, and a new 5 becomes
					// the head.
					synchronized (this) {
						if (last == null)
							last = first = newUpdate;
						else if (last.timestamp <= newUpdate.timestamp) {
							newUpdate.previous = last;
							newUpdate.next = null;
							last.next = newUpdate;
							last = newUpdate;
						}
						else {
							PhysicsUpdateInfo evaluationNode = last;
							while (evaluationNode != null && evaluationNode.timestamp > newUpdate.timestamp)
								evaluationNode = evaluationNode.previous;

							if (evaluationNode == null) { // newUpdate is the new first.
								if (first != null)
									first.previous = newUpdate;
								newUpdate.next = first;
								first = newUpdate;
							}
							else { // insert before evaluationNode.next (which is the same as after evaluationNode)
								newUpdate.next = evaluationNode.next;
								newUpdate.previous = evaluationNode;
								evaluationNode.next = newUpdate;
								if (newUpdate.next != null)
									newUpdate.next.previous = newUpdate;
								else
									last = newUpdate;
							}
						}

						++queuedPhysicsUpdates;
					}

					// The critical notification fires once per turn, on the first update whose
					// ball is low enough or that was flagged critical; START_TURN clears the flag.
					if (newUpdate.isValidCriticalUpdate() && !criticalUpdateReceived) {
						logD(true, "Critical physics update received");
						criticalUpdateReceived = true;
						NotificationCenter.getDefaultCenter().postNotificationOnMainThread(REMOTE_PHYSICS_CRITICAL_UPDATE_RECEIVED_NOTIFICATION, this);
					}
					// Completes a bowl that the ROLL_BALL delay deferred, now that an update is
					// queued.
					if (bowlAsSoonAsPossible)
					{
						bowlAsSoonAsPossible = false;
						Director.runOnMainThread(new Runnable()
						{
							public void run()
							{
								startBowlNow();
							}
						});
					}
					break;
				case MESSAGE_FINISH_TURN:
					// Pin configuration as the sender's getStandingPins value, returned later by
					// getFinalPinConfig.
					endingPinConfig = loader.readInt();
					logD(true, "MESSAGE_FINISH_TURN: (current=%d) pins=%d", currentRollNumber, endingPinConfig);
					currentRollFinished = true;
					NotificationCenter.getDefaultCenter().postNotificationOnMainThread(REMOTE_TURN_FINISHED_NOTIFICATION, this);
					break;
				default:
					Log.tagW(TAG, "Unknown message type from remote player: %d. Ignoring.", type);
					break;
			}
		}
		catch (StateSaverException ex)
		{
			// Any malformed or truncated message ends here and is reported as not handled.
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Both peers exchange these values in PLAYER_INFO; a peer below the required value, or one
	 * that requires more than the local value, makes the match incompatible.
	 */
	private static int getMyVersion(){
		return 0x02000000;
	}
	private static int getRequiredPeerVersion(){
		return 0x02000000;
	}

	/**
	 * Only rolls after the current one are kept; messages for the current or earlier rolls that
	 * failed the roll check are discarded.
	 */
	private void saveFutureTurnInfo(int type, int uniqueRollNumber, byte[] msgData) {
		if (uniqueRollNumber > currentRollNumber) {
			FutureTurnInfo futureMessages = outOfOrderMessages.get(uniqueRollNumber);
			if (futureMessages == null) {
				futureMessages = new FutureTurnInfo();
				outOfOrderMessages.put(uniqueRollNumber, futureMessages);
			}

			futureMessages.saveFutureMessage(type, msgData);
		}
	}

	/**
	 * Lets the next remote turn start: if its START_TURN already arrived, it is replayed now with
	 * everything parked for that roll; otherwise the next START_TURN is accepted on arrival.
	 */
	public synchronized void advance() {
		allowAdvance = true;
		FutureTurnInfo futureMessages = outOfOrderMessages.get(currentRollNumber + 1);
		if (futureMessages != null && futureMessages.hasStart()) {
			outOfOrderMessages.remove(currentRollNumber + 1);
			futureMessages.apply(this);
		}
	}

	/**
	 * Unlike most notifications here, this one is posted on the calling thread, which is inside
	 * the runnables posted through Director.runOnMainThread.
	 */
	private void startBowlNow()
	{
		logD(true, "startBowlNow!");
		bowled = true;
		setPosition(0.0f);
		NotificationCenter.getDefaultCenter().postNotification(REMOTE_PLAYER_BOWLED_NOTIFICATION, this);
	}

	/**
	 * Holds early messages for one future roll: one START_TURN, only the newest SET_BALL and
	 * POSITION_BALL by sequence number, and every other message in arrival order in an array that
	 * grows 50 slots at a time.
	 */
	private static class FutureTurnInfo {
		byte[] startTurnMessage;
		byte[] lastSetBallMessage;
		byte[] lastPositionBallMessage;
		byte[][] otherMessages;
		int totalMessages;

		public void saveFutureMessage(int type, byte[] msgData) {
			if (type == MESSAGE_SET_BALL) {
				if (lastSetBallMessage == null || getSequenceNumber(msgData) > getSequenceNumber(lastSetBallMessage))
						lastSetBallMessage = msgData;
				return;
			} else if (type == MESSAGE_POSITION_BALL) {
				if (lastPositionBallMessage == null || getSequenceNumber(msgData) > getSequenceNumber(lastPositionBallMessage))
					lastPositionBallMessage = msgData;
				return;
			} else if (type == MESSAGE_START_TURN) {
				startTurnMessage = msgData;
				return;
			}

			if (otherMessages == null)
				otherMessages = new byte[50][];
			else if (totalMessages == otherMessages.length) {
				byte[][] newMessages = new byte[otherMessages.length + 50][];
				System.arraycopy(otherMessages, 0, newMessages, 0, totalMessages);
				otherMessages = newMessages;
			}
			otherMessages[totalMessages] = msgData;
			++totalMessages;
		}

		/**
		 * Reads the big-endian int at offset 9, after the 4-byte version word, the type byte and
		 * the 4-byte roll number, which is the sequence number in SET_BALL and POSITION_BALL;
		 * messages too short to hold it rank lowest.
		 */
		private int getSequenceNumber(byte[] message) {
			if (message.length < 13)
				return Integer.MIN_VALUE;
			return (message[9] << 24) | ((message[10] & 0xff) << 16) | ((message[11] & 0xff) << 8) | (message[12] & 0xff);
		}

		public boolean hasStart() {
			return startTurnMessage != null;
		}

		public void apply(RemotePlayer player) {
			// The order of these turns out to be important. Start Turn resets a bunch of state variables inside
			// processMessage, so ensure that it's processed before everything else.
			if (startTurnMessage != null)
				player.processMessage(startTurnMessage, false);

			// Ball choice and position follow the start, so later messages such as ROLL_BALL see
			// the newest values.
			if (lastSetBallMessage != null)
				player.processMessage(lastSetBallMessage, false);
			if (lastPositionBallMessage != null)
				player.processMessage(lastPositionBallMessage, false);

			for (int i = 0; i < totalMessages; ++i)
				player.processMessage(otherMessages[i], false);
		}
	}

	/**
	 * Only clears the bowled flag; the remote player's aim comes from messages, not from these
	 * arguments.
	 */
	public void prepareToBowlAtPins(int standingPins, OilPattern lane, Game game)
	{
		bowled = false;
	}


	/**
	 * Replays the remote roll inside the local physics world: it counts fixed steps and applies
	 * queued updates whose timestamp has been reached, so the local simulation follows the
	 * sender's step count.
	 */
	private class ApplyUpdatesAction implements Action
	{
		private BowlingSimulation simulation;
		private SpinController spin;
		private int updates = 0;
		private float lastAppliedHookInput = 0.0f;
		private int lastAppliedTimestamp = 0;
		private boolean appliedCriticalUpdate = false;

		public ApplyUpdatesAction(BowlingSimulation bowlingSimulation, SpinController spinController)
		{
			simulation = bowlingSimulation;
			spin = spinController;
		}

		public void updateAction(DiscreteDynamicsWorld world, float fixedTimeStep)
		{
			updates++;

			synchronized (RemotePlayer.this) {
				if (first != null) {
					PhysicsUpdateInfo appliedState = null;
					// All updates due by this step are popped, but only the newest of them is
					// applied, since each one carries a full state.
					while (first != null && first.timestamp <= updates) {
						appliedState = first;
						// The hook-finished notification fires once per roll, when the first
						// critical update is applied.
						if (!appliedCriticalUpdate && appliedState.isValidCriticalUpdate()) {
							appliedCriticalUpdate = true;
							NotificationCenter.getDefaultCenter().postNotification(REMOTE_HOOK_FINISHED_NOTIFICATION, null);
						}

						first = appliedState.next;
						if (appliedState == last)
							last = null;
						if (first != null)
							first.previous = null;
						--queuedPhysicsUpdates;
					}

					if (appliedState != null) {
						lastAppliedTimestamp = appliedState.timestamp;
						lastAppliedHookInput = appliedState.hookInput;
						appliedState.apply(simulation);
					}
					else {
						// Between updates the hook input is interpolated linearly toward the next
						// one: with the last update at step 10 with input 0.2 and the next at step
						// 20 with input 0.6, step 14 gives percent 0.4 and spin 0.4·0.6 + 0.6·0.2
						// = 0.36.
						float percent = (updates - lastAppliedTimestamp) / (float)(first.timestamp - lastAppliedTimestamp);
						spin.applySpin(first.hookInput * percent + lastAppliedHookInput * (1.0f - percent), false);
					}
				}
			}
		}

		public void reset()
		{
			updates = 0;
			lastAppliedHookInput = 0.0f;
			lastAppliedTimestamp = 0;
			appliedCriticalUpdate = false;
		}
	}

	/**
	 * One action is created per player and reused; later calls only reset its counters, so the
	 * simulation and spin controller from the first call stay in use.
	 */
	public Action resetAndGetApplyUpdatesAction(BowlingSimulation simulation, SpinController spinController)
	{
		if (applyUpdatesAction == null)
		{
			applyUpdatesAction = new ApplyUpdatesAction(simulation, spinController);
		}
		else
		{
			applyUpdatesAction.reset();
		}

		return applyUpdatesAction;
	}

	/**
	 * Reports whether the local simulation may take a step: true when no apply action exists yet,
	 * when a queued update lies beyond the steps taken so far, or once a critical update has been
	 * applied. With 30 steps taken and only an update stamped 30 queued, it returns false until a
	 * later update arrives.
	 */
	public boolean canDoUpdate(float fixedTimeStep)
	{
		if (applyUpdatesAction != null) {
			boolean haveFutureUpdate = false;
			for (PhysicsUpdateInfo nextInfo = first; nextInfo != null; nextInfo = nextInfo.next) {
				if (nextInfo.timestamp > applyUpdatesAction.updates) {
					haveFutureUpdate = true;
					break;
				}
			}
			if (haveFutureUpdate || applyUpdatesAction.appliedCriticalUpdate)
				return true;
			else
				return false;
		}
		return true;
	}

	/**
	 * Ball state at release from the last ROLL_BALL; null before the first one.
	 */
	public RigidBody.PhysicsState getInitialBallPhysicsState()
	{
		return initialBallState;
	}

	/**
	 * Returns the loader saved by ROLL_BALL and clears it, so the bonus data is handed out only
	 * once per roll.
	 */
	public OrderedStateLoader getBonusInfoLoader()
	{
		OrderedStateLoader loader = bonusInfoLoader;
		bonusInfoLoader = null;
		return loader;
	}

	/**
	 * True once FINISH_TURN has arrived for the current roll; START_TURN clears it.
	 */
	public boolean canFinishTurn()
	{
		return currentRollFinished;
	}

	public int getFinalPinConfig()
	{
		return endingPinConfig;
	}

	/**
	 * Version given to every outgoing message; incoming messages must match it exactly.
	 */
	private static final int DATA_VERSION = 0;

	/*
	 * Here's the layout of the data for the different message types
	 * DETERMINE ORDER:
	 * 		UINT32: version data
	 * 		BYTE: message type
	 * 		INT: turn order number
	 * 
	 * PLAYER INFO:
	 * 		UINT32: version data
	 * 		BYTE: message type
	 * 		INT: wins
	 * 		INT: ties
	 * 		INT: losses
	 * 		INT: score
	 * 		INT: level
	 * 		FLOAT: career progress
	 * 		INT: version
	 * 		INT: required peer version
	 * 		INT: games completed
	 * 		INT: games forfeited
	 * 		INT x5: wins, ties, losses, games finished, score against the rival
	 * 		INT: leaderboard score
	 * 
	 * TEST LATENCY REPLY:
	 * 		UINT32: version data
	 * 		BYTE: message type
	 * 
	 * CONFIGURE GAME:
	 * 		UINT32: version data
	 * 		BYTE: message type
	 * 		STRING: location identifier
	 * 		BYTE: oil pattern index
	 * 
	 * START TURN:
	 * 		UINT32: version data
	 * 		BYTE: message type
	 * 		INT: roll turn number
	 * 
	 * SET BALL:
	 * 		UINT32: version data
	 * 		BYTE: message type
	 * 		INT: roll turn number
	 * 		INT: sequence number
	 * 		STRING: ball identifier
	 * 
	 * POSITION BALL:
	 * 		UINT32: version data
	 * 		BYTE: message type
	 * 		INT: roll turn number
	 * 		INT: sequence number
	 * 		FLOAT: position
	 * 
	 * ROLL BALL:
	 * 		UINT32: version data
	 * 		BYTE: message type
	 * 		INT: roll turn number
	 * 		[ball physics state]
	 * 		[ball bonus info]
	 * 
	 * UPDATE PHYSICS:
	 * 		UINT32: version data
	 * 		BYTE: message type
	 * 		INT: roll turn number
	 * 		INT: updates so far
	 * 		FLOAT: hook intensity
	 * 		[ball physics state 1]
	 * 		BOOL: has second ball
	 * 		[ball physics state 2] (if has second ball)
	 * 		BOOL: force critical
	 * 		INT: gilded pins
	 * 		BYTE: number of active pins
	 * 		[pin index, physics state] repeat
	 * 
	 * FINISH TURN:
	 * 		UINT32: version data
	 * 		BYTE: message type
	 * 		INT: roll turn number
	 * 		INT: pin configuration
	 */

	public boolean wasInvited()
	{
		return invited;
	}

	/**
	 * A cheat flag can make invited players behave as automatched ones.
	 */
	public boolean wasAutomatched()
	{
		return automatched || CheatCodes.treatInvitedPlayersAsAutomatched;
	}

	public int getWins()
	{
		return multiplayerWins;
	}

	public int getTies()
	{
		return multiplayerTies;
	}

	public int getLosses()
	{
		return multiplayerLosses;
	}

	public int getScore()
	{
		return multiplayerScore;
	}

	public int getTotalGames()
	{
		return multiplayerGamesCompleted;
	}

	public int getGamesForfeited()
	{
		return multiplayerGamesForfeited;
	}

	public int getStartingMultiplayerScore()
	{
		return startingMultiplayerScore;
	}

	public int getLevel()
	{
		return level;
	}

	public float getCareerProgress()
	{
		return careerProgress;
	}

	public boolean getCompletedGame()
	{
		return completedGame;
	}

	/**
	 * Identifier of the last ball this device sent in SET_BALL; sendDeterminePlayerOrderMessage
	 * resets it to null.
	 */
	public static String getLastSentBall()
	{
		return lastSentBallIdentifier;
	}

	public RemoteParticipant getParticipant()
	{
		return participant;
	}

	public boolean getWantsRematch()
	{
		return rematchRequested;
	}

	public boolean getForfeited()
	{
		return forfeited;
	}

	public void setForfeited(boolean aForfeited)
	{
		forfeited = aForfeited;
	}

	public boolean getStatsValid()
	{
		return haveStats;
	}

	public boolean getBowled()
	{
		return bowled;
	}

	public void setInvited(boolean anInvited)
	{
		invited = anInvited;
	}

	public void setAutomatched(boolean value)
	{
		automatched = value;
	}

	public static void sendRemoteMessage(int messageType, HumanPlayer characterPlayer, SpinController spinController, BowlingSimulation bowlingSimulation)
	{
		sendRemoteMessage(messageType, characterPlayer, spinController, bowlingSimulation, null, true);
	}

	/**
	 * Writes the type and the local roll number, then the type's payload, and sends the message.
	 * START_TURN advances the roll number first, so every later message of that turn carries the
	 * new number. START_TURN, SET_BALL, ROLL_BALL, FINISH_TURN, FINISH_GAME and WANT_REMATCH are
	 * always sent reliably; POSITION_BALL and UPDATE_PHYSICS use the caller's choice.
	 */
	public static void sendRemoteMessage(int messageType, HumanPlayer characterPlayer, SpinController spinController, BowlingSimulation bowlingSimulation, BowlingBall bowlingBall, boolean reliableTransmission)
	{
		prepareToSendMessage(messageType);
		if (messageType == MESSAGE_START_TURN)
			++myUniqueRollNumber;
		saver.write(myUniqueRollNumber);

		switch (messageType)
		{
			case MESSAGE_START_TURN:
				reliableTransmission = true;
				break;
			case MESSAGE_SET_BALL:
				reliableTransmission = true;
				// SET_BALL and POSITION_BALL share one increasing sequence counter; the receiver
				// only needs each type's numbers to grow.
				saver.write(myMessageSequenceNumber++);
				lastSentBallIdentifier = bowlingBall.getIdentifier();
				saver.write(lastSentBallIdentifier);
				break;
			case MESSAGE_POSITION_BALL:
				saver.write(myMessageSequenceNumber++);
				saver.write(Float.floatToRawIntBits(characterPlayer.getPosition()));
				break;
			case MESSAGE_ROLL_BALL:
				reliableTransmission = true;
				// Payload order must match the MESSAGE_ROLL_BALL handling: the initial ball state,
				// then the bonus data read later through getBonusInfoLoader.
				new RigidBody.PhysicsState(bowlingSimulation.getPhysicsBall()).saveState(saver);
				bowlingBall.sendBonusesForMultiplayer(saver, bowlingSimulation.getPhysicsBall());
				break;
			case MESSAGE_UPDATE_PHYSICS:
				// The reliable flag doubles as the update's force-critical flag.
				new PhysicsUpdateInfo(bowlingSimulation, spinController, reliableTransmission).saveState(saver);
				break;
			case MESSAGE_FINISH_TURN:
				reliableTransmission = true;
				saver.write(bowlingSimulation.getStandingPins());
				break;
			case MESSAGE_FINISH_GAME:
				reliableTransmission = true;
				break;
			case MESSAGE_WANT_REMATCH:
				reliableTransmission = true;
				break;
			default:
				// Order, info, latency, identification, configure, boot and taunt messages have
				// their own senders and are rejected here.
				throw new IllegalArgumentException("Unsupported message type: " + messageType);
		}
		byte[] data = saver.getData();
		MultiplayerManager.sendMessage(data, reliableTransmission);
	}

	/**
	 * Every send starts here; the shared saver is created once with DATA_VERSION and reset for
	 * each later message.
	 */
	private static void prepareToSendMessage(int messageType)
	{
		if (saver == null)
			saver = new OrderedStateSaver(DATA_VERSION, 256);
		else
			saver.reset();
		saver.writeByte(messageType);
	}

	/**
	 * Roll number of the local player's current turn; -1 before the first START_TURN, matching the
	 * receiver's starting currentRollNumber.
	 */
	private static int myUniqueRollNumber = -1;
	private static int myMessageSequenceNumber = 0;
	private static String lastSentBallIdentifier = null;

	/**
	 * Starts an order round: resets the local counters for a new game, picks and sends a fresh
	 * random number, then replays a peer order message that arrived early, but only if it came in
	 * the room that is still current.
	 */
	public static synchronized void sendDeterminePlayerOrderMessage()
	{
		prepareToSendMessage(MESSAGE_DETERMINE_ORDER);
		myUniqueRollNumber = -1;
		myMessageSequenceNumber = 0;
		lastSentBallIdentifier = null;
		myTurnNumber = Random.sharedRandom.nextInt();
		canReceiveOrderMessage = true;

		saver.write(myTurnNumber);
		MultiplayerManager.sendMessage(saver.getData(), true);

		if (waitingOrderMessage != null &&
				waitingOrderRoom == MultiplayerManager.getMultiplayerManager().getCurrentRoom())
			waitingOrderPlayer.processMessage(waitingOrderMessage, false);

		waitingOrderPlayer = null;
		waitingOrderMessage = null;
		waitingOrderRoom = null;
	}

	/**
	 * Fields must stay in the order MESSAGE_PLAYER_INFO reads them; without an opponent player ID,
	 * five zeros keep the layout the same.
	 */
	public static void sendPlayerInfoMessage(SaveGame saveGame, RemotePlayer opponent)
	{
		prepareToSendMessage(MESSAGE_PLAYER_INFO);
		StatsData stats = saveGame.gameData.stats;
		saver.write(stats.getMultiplayerGamesWon());
		saver.write(stats.getMultiplayerGamesTied());
		saver.write(stats.getMultiplayerGamesLost());
		saver.write(stats.getMultiplayerCompletedGameScore());
		saver.write(saveGame.experienceManager.getLevel());
		saver.write(Float.floatToRawIntBits(stats.getPercentCompleted(saveGame)));
		saver.write(getMyVersion());
		saver.write(getRequiredPeerVersion());
		saver.write(stats.getMultiplayerGamesCompleted());
		saver.write(stats.getMultiplayerGamesForfeit());

		String playerID = opponent.getParticipant().getPlayerID();
		if (playerID != null)
		{
			saver.write(stats.getWinsAgainstRival(playerID));
			saver.write(stats.getTiesAgainstRival(playerID));
			saver.write(stats.getLossesAgainstRival(playerID));
			saver.write(stats.getGamesFinishedAgainstRival(playerID));
			saver.write(stats.getScoreAgainstRival(playerID));
		}
		else
		{
			saver.write(0);
			saver.write(0);
			saver.write(0);
			saver.write(0);
			saver.write(0);
		}
		saver.write(stats.getMultiplayerLeaderboardScore());

		// The peer's latency reply is timed against this to set the roll start delay.
		infoTransmissionTime = SystemClock.elapsedRealtime();
		MultiplayerManager.sendMessage(saver.getData(), true);
	}


	/**
	 * Empty reply that the peer times against its own info message.
	 */
	private void sendLatencyReply()
	{
		prepareToSendMessage(MESSAGE_TEST_LATENCY_REPLY);
		MultiplayerManager.sendMessage(saver.getData(), true);
	}

	/**
	 * Sends the local name and cached avatar bytes; when no avatar can be read a null array is
	 * written, and the receiver only applies a name that comes with a positive image length.
	 */
	private void sendAutomatchPlayerIdentification()
	{
		prepareToSendMessage(MESSAGE_AUTOMATCH_PLAYER_IDENTIFICATION);
		HumanPlayer sharedPlayer = HumanPlayer.getSharedHumanPlayer();
		saver.write(sharedPlayer.getName());

		FileInputStream is = sharedPlayer.getCachedGoogleImageAsStream();
		if (is == null)
		{
			saver.write((byte[])null);
		}
		else
		{
			try
			{
				byte[] data = IOUtils.streamToByteArray(is, null, is.available());
				saver.write(data);
			}
			catch (IOException e)
			{
				saver.write((byte[])null);
			}
		}
		MultiplayerManager.sendMessage(saver.getData(), true);

	}

	/**
	 * The location travels as its identifier and the oil pattern as its enum ordinal in one byte,
	 * matching MESSAGE_CONFIGURE_GAME.
	 */
	public static void sendConfigureGameMessage(Location loc, OilPattern oil)
	{
		prepareToSendMessage(MESSAGE_CONFIGURE_GAME);
		saver.write(loc.getIdentifier());
		saver.writeByte(oil.ordinal());
		MultiplayerManager.sendMessage(saver.getData(), true);
	}

	public static void sendFinishGame()
	{
		// Goes through sendRemoteMessage so it is sent reliably; the roll number it adds is not
		// read by the receiver.
		sendRemoteMessage(MESSAGE_FINISH_GAME, null, null, null);
	}

	public static void sendRematchRequest()
	{
		prepareToSendMessage(MESSAGE_WANT_REMATCH);
		MultiplayerManager.sendMessage(saver.getData(), true);
	}

	public static void sendBootOpponent()
	{
		prepareToSendMessage(MESSAGE_BOOT_PLAYER);
		MultiplayerManager.sendMessage(saver.getData(), true);
	}

	public static void sendTaunt(TauntStyle taunt)
	{
		prepareToSendMessage(MESSAGE_TAUNT);
		saver.write(taunt.ordinal());
		MultiplayerManager.sendMessage(saver.getData(), true);
	}

	/**
	 * Like the apply action, one instance is reused and keeps the simulation and spin controller
	 * it was first created with.
	 */
	public static Action resetAndGetSendPhysicsUpdatesAction(BowlingSimulation bowlingSimulation, SpinController spinController)
	{
		if (sendUpdatesAction == null)
			sendUpdatesAction = new SendUpdatesAction(bowlingSimulation, spinController);
		else
			sendUpdatesAction.reset();

		return sendUpdatesAction;
	}

	/**
	 * Sends the local roll's physics on each physics step call: one reliable, force-critical
	 * update when the ball first comes down to CRITICAL_UPDATE_BALL_Z or the simulation reports
	 * its critical point, and otherwise an unreliable update on every tenth step, such as steps
	 * 10, 20 and 30.
	 */
	private static class SendUpdatesAction implements Action
	{
		/**
		 * Scratch vector shared by all instances for reading the ball position.
		 */
		private static Vector3 tempVector = new Vector3();

		private BowlingSimulation simulation;
		private SpinController spin;
		private int updates = 0;
		private boolean contactUpdateSent;

		public SendUpdatesAction(BowlingSimulation bowlingSimulation, SpinController spinController)
		{
			simulation = bowlingSimulation;
			spin = spinController;
		}

		public void updateAction(DiscreteDynamicsWorld world, float fixedTimeStep)
		{
			updates++;
			Ball ball = simulation.getPhysicsBall();
			ball.getCenterOfMassPosition(tempVector);
			// The critical update replaces the periodic one on the step it is sent; periodic
			// updates continue afterwards.
			if (!contactUpdateSent && (tempVector.components[2] <= CRITICAL_UPDATE_BALL_Z || simulation.criticalPhysicsPointReached()))
			{
				contactUpdateSent = true;
				sendRemoteMessage(MESSAGE_UPDATE_PHYSICS, null, spin, simulation, null, true);
			}
			else if (updates % 10 == 0) // Every 10 updates
				sendRemoteMessage(MESSAGE_UPDATE_PHYSICS, null, spin, simulation, null, false);
		}

		public void reset()
		{
			updates = 0;
			contactUpdateSent = false;
		}

	}

	/**
	 * One snapshot of a roll: step timestamp, hook input, one or two ball states, gilded pins and
	 * the states of awake pins. It is both the wire payload of MESSAGE_UPDATE_PHYSICS and, through
	 * next and previous, a node in the receiver's queue.
	 */
	private static class PhysicsUpdateInfo implements OrderedSavable
	{
		private int timestamp;
		private boolean forceCritical;
		private float hookInput;
		private PhysicsState ball1, ball2;
		private int pinsGilded;
		private PhysicsState[] pins;
		private int[] pinIndices;
		private PhysicsUpdateInfo next, previous;

		/**
		 * Reads fields in the order saveState writes them; ball2 stays null unless its presence
		 * flag is set, and pins stay null when the count is zero.
		 */
		public PhysicsUpdateInfo(OrderedStateLoader loader) throws StateSaverException
		{
			timestamp = loader.readInt();
			hookInput = Float.intBitsToFloat(loader.readInt());

			ball1 = new PhysicsState(loader);
			if (loader.readObjectNotNull())
				ball2 = new PhysicsState(loader);

			forceCritical = loader.readBoolean();
			pinsGilded = loader.readInt();

			int numPins = loader.readByte();
			if (numPins > 0)
			{
				pins = new PhysicsState[numPins];
				pinIndices = new int[numPins];
				for (int i = 0; i < numPins; ++i)
				{
					pinIndices[i] = loader.readByte();
					pins[i] = new PhysicsState(loader);
				}
			}
		}

		/**
		 * A split ball is sent as its two miniballs; otherwise ball1 is the whole ball and ball2
		 * is null.
		 */
		public PhysicsUpdateInfo(BowlingSimulation bowlingSimulation, SpinController spinController, boolean forceCriticalUpdate)
		{
			timestamp = bowlingSimulation.getTotalUpdates();
			hookInput = spinController.getSpinInput();
			forceCritical = forceCriticalUpdate;

			RigidBody ball1physics = bowlingSimulation.getPhysicsBall();
			RigidBody ball2physics = null;
			if (ball1physics instanceof SplitBall && ((SplitBall)ball1physics).isSplit())
			{
				ball2physics = ((SplitBall)ball1physics).getMiniball2();
				ball1physics = ((SplitBall)ball1physics).getMiniball1();
			}
			ball1 = new PhysicsState(ball1physics);
			if (ball2physics != null)
				ball2 = new PhysicsState(ball2physics);

			pinsGilded = bowlingSimulation.getGildedPins();
			// Pins are counted first to size the arrays exactly, then filled; only pins in the
			// world that are not sleeping are sent. With pins 2 and 7 moving, the arrays hold two
			// states with indices 2 and 7.
			int count = 0;
			for (int i = 0; i < 10; ++i)
			{
				Pin pin = bowlingSimulation.getBowlingPin(i);
				if (shouldSendPin(pin))
					++count;
			}
			if (count > 0)
			{
				pins = new PhysicsState[count];
				pinIndices = new int[count];
			}

			count = 0;
			for (int i = 0; i < 10; ++i)
			{
				Pin pin = bowlingSimulation.getBowlingPin(i);
				if (shouldSendPin(pin))
				{
					pins[count] = new PhysicsState(pin);
					pinIndices[count] = i;
					++count;
				}
			}
		}

		private boolean shouldSendPin(Pin pin) {
			return pin.isInWorld() && pin.getActivationState() != CollisionObject.ISLAND_SLEEPING;
		}

		/**
		 * ball2 is written as a nullable object, paired with readObjectNotNull on load; the pin
		 * count and indices each fit in a single byte since there are at most 10 pins.
		 */
		public void saveState(OrderedStateSaver saver)
		{
			saver.write(timestamp);
			saver.write(Float.floatToRawIntBits(hookInput));

			ball1.saveState(saver);
			saver.write(ball2);
			saver.write(forceCritical);
			saver.write(pinsGilded);

			if (pins != null)
			{
				saver.writeByte(pins.length);
				for (int i = 0; i < pins.length; ++i)
				{
					saver.writeByte(pinIndices[i]);
					pins[i].saveState(saver);
				}
			}
			else
				saver.writeByte(0);
		}

		/**
		 * Applies a snapshot to the local simulation: a remote split splits the local ball if
		 * needed, and a local ball that cannot split gets only ball1. Pins not in the update keep
		 * their local state, and indices outside 0–9 are logged and skipped.
		 */
		public void apply(BowlingSimulation bowlingSimulation)
		{
			Ball ball = bowlingSimulation.getPhysicsBall();
			if (ball2 != null)
			{
				if (ball instanceof SplitBall)
				{
					SplitBall splitBall = (SplitBall)ball;
					if (!splitBall.isSplit())
						splitBall.split();
					splitBall.getMiniball1().setFromPhysicsState(ball1);
					splitBall.getMiniball2().setFromPhysicsState(ball2);
				}
				else
				{
					Log.tagW(TAG, "Local ball isn't split ball, but remote player split their ball!");
					ball.setFromPhysicsState(ball1);
				}
			}
			else
				ball.setFromPhysicsState(ball1);
			// Gilding is applied on every update, whether or not any pins are included.
			bowlingSimulation.setPinsGold(pinsGilded, true);

			if (pins != null)
				for (int i = 0; i < pins.length; ++i)
				{
					int idx = pinIndices[i];
					if (idx >= 0 && idx < 10)
						bowlingSimulation.getBowlingPin(idx).setFromPhysicsState(pins[i]);
					else
						Log.w("Invalid pin index: %d", idx);
				}
		}

		/**
		 * Critical when the sender forced it, or when the ball (or the average height of both
		 * halves of a split ball) is at or below CRITICAL_UPDATE_BALL_Z.
		 */
		public boolean isValidCriticalUpdate()
		{
			boolean validCritical = false;
			if (forceCritical)
			{
				validCritical = true;
			}
			else
			{
				if (ball2 != null)
				{
					float averageZ = 0.5f * (ball1.getZ() + ball2.getZ());
					if (averageZ <= CRITICAL_UPDATE_BALL_Z)
						validCritical = true;
				}
				else
				{
					if (ball1.getZ() <= CRITICAL_UPDATE_BALL_Z)
						validCritical = true;
				}
			}
			return validCritical;
		}
	}
}
