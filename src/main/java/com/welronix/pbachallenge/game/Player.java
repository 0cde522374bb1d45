/*
 * Base for game players, holding each player's throw settings (speed, angle, lateral start
 * position, hand and ball). It also gives default answers for identity, skill, ratings and gender
 * that subclasses can override. setPosition clamps the start position to the lane and, for
 * one-handed players, to a limit on their off side. Ball changes are posted as
 * BALL_CHANGED_NOTIFICATION with the ball under BALL_KEY. The static getPlayer resolves an ID
 * across three player lookups.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.physics.Lane;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.Units;
import com.welronix.ui.Image;
import com.welronix.util.NotificationCenter;

import java.util.Collections;

/**
 * Abstract class for players of the game.
 */
public abstract class Player {
	
	/**
	 * The lateral limits lie half the lane width either side of the centre line at 0.
	 */
	public static final float LEFTMOST = -0.5f * Lane.LANE_WIDTH;
	public static final float RIGHTMOST = -LEFTMOST;
	/**
	 * A right-handed player may start no further left than 14 inches left of centre;
	 * LEFTHANDED_RIGHTMOST mirrors this on the right for left-handed players.
	 */
	public static final float RIGHTHANDED_LEFTMOST = Units.inchToM(-14);
	public static final float LEFTHANDED_RIGHTMOST = -RIGHTHANDED_LEFTMOST;
	public static final float BALL_RELEASE_HEIGHT = Units.inchToM(5.25f);

	public static final String BALL_CHANGED_NOTIFICATION = "PBAPlayerBallChanged";
	public static final String BALL_KEY = "ball";
	public static final String PROFILE_IMAGE_CHANGED_NOTIFICATION = "profileImageChanged";

	public enum SkillLevel {
		AMATEUR("Amateur"),
		LOCAL_LEGEND("Local Legend"),
		SEMI_PRO("Semi-Pro"),
		PRO("Pro"),
		PBA_PRO("PBA Pro"),
		HALLOWEENIE("Frightening"),
		ANDROID("Bugdroid"),
		ICICLE("Below Freezing"),
		FLAMING("Literally On Fire"),
		ROCKER("Rocker"),
		AGENT_OR_POSSIBLY_ALIEN("FBI Agent"),
		EMPLOYEE("Employee"),
		;
		
		private String display;
		
		private SkillLevel(String displayString) {
			display = displayString;
		}
		
		public String getDisplayString() {
			return display;
		}
	}
	
	public enum Handedness {
		AMBIDEXTROUS, LEFT_HANDED, RIGHT_HANDED;
	}
	
	public enum Gender {
		MALE("him"),
		FEMALE("her"),
		UNKNOWN("them");
		
		String thirdPersonSingularObject;
		
		private Gender(String thirdPersonSingularObject) {
			this.thirdPersonSingularObject = thirdPersonSingularObject;
		}
		
		public String getThirdPersonSingularObjectPronoun() {
			return thirdPersonSingularObject;
		}
	}
	
	private float initialSpeed;
	private BowlingBall ball;
	private float angle;
	private float position;
	private Handedness handedness;
	protected String name;
	
	public Player() {
		
	}
	
	public Player(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String newName) {
		name = newName;
	}
	
	public Handedness getHand() {
		return handedness;
	}
	
	public void setHand(Handedness hand) {
		handedness = hand;
	}
	
	@Override
	public String toString() {
		return name;
	}

	public boolean isHuman() {
		return true;
	}

	public boolean isLocal() {
		return true;
	}

	public boolean isLocalHuman() {
		return false;
	}
	
	public String getPlayerID() {
		return "";
	}

	/**
	 * The lookups run in order (human, computer, local), and the first non-null match wins; null
	 * comes back when none knows the ID.
	 */
	public static Player getPlayer(String playerID) {
		Player player = HumanPlayer.getPlayer(playerID);
		
		if (player == null) {
			player = ComputerPlayer.getPlayer(playerID);
		}
		
		if (player == null) {
			player = LocalPlayer.getPlayer(playerID);
		}
		return player;
	}

	public Image getImage() {
		return Image.getImage("oppSquare_pro_walterRayWilliamsJr.ctx");
	}

	public void prepareToBowlAtPins(int standingPins, OilPattern oilPattern, Game game) {}
	
	public float getSpeed() {
		return initialSpeed;
	}
	
	public void setSpeed(float newSpeed) {
		initialSpeed = newSpeed;
	}
	
	public float getAngle() {
		return angle;
	}
	
	public void setAngle(float newAngle) {
		this.angle = newAngle;
	}
	
	public float getPosition() {
		return position;
	}
	
	/**
	 * A player counts as right-handed unless LEFT_HANDED and as left-handed unless RIGHT_HANDED,
	 * so ambidextrous or unset players skip both hand limits. For a right-handed player, a value
	 * below RIGHTHANDED_LEFTMOST is raised to it, and one beyond RIGHTMOST is lowered to it. Only
	 * the first matching branch applies.
	 */
	public void setPosition(float newPosition) {

		if (!isRightHanded() && newPosition > LEFTHANDED_RIGHTMOST)
		{
			newPosition = LEFTHANDED_RIGHTMOST;
		}
		else if(!isLeftHanded() && newPosition < RIGHTHANDED_LEFTMOST)
		{
			newPosition = RIGHTHANDED_LEFTMOST;
		}
		else if (newPosition < LEFTMOST) 
		{
			newPosition = LEFTMOST;
		}
		else if (newPosition > RIGHTMOST)
		{
			newPosition = RIGHTMOST;
		}

		position = newPosition;
	}
	

	public SkillLevel getSkillLevel() {
		return SkillLevel.AMATEUR;
	}
	
	public String getSkillLevelName() {
		return getSkillLevel().getDisplayString();
	}

	public float getInitialSpin() {

		return 0f;
	}
	
	public boolean canAddSpin() {
		return true;
	}
	
	public float getPowerRating() {
		return 0;
	}
	
	public float getHookRating() {
		return 0;
	}
	
	public float getAccuracyRating() {
		return 0;
	}
	
	public BowlingBall getBowlingBall(SaveGame saveGame) {
		return ball;
	}

	public float getBallReleaseHeight() {
		return BALL_RELEASE_HEIGHT;
	}
	
	/**
	 * Passing the ball already held posts nothing; otherwise the notification carries whatever
	 * getBowlingBall returns for saveGame, which a subclass may derive differently from the stored
	 * field.
	 */
	public void setBowlingBall(SaveGame saveGame, BowlingBall theBowlingBall) {
		if (ball == theBowlingBall) {
			return;
		}
		ball = theBowlingBall;
		
		resetBowlingBall(saveGame);
	}

	/**
	 * Posts a ball for display without storing it; a later resetBowlingBall posts the held ball
	 * again.
	 */
	public void previewBowlingBall(BowlingBall theBowlingBall) {
		NotificationCenter.getDefaultCenter().postNotification(BALL_CHANGED_NOTIFICATION, this, Collections.singletonMap(BALL_KEY, theBowlingBall));
	}

	public void resetBowlingBall(SaveGame saveGame) {
		NotificationCenter.getDefaultCenter().postNotification(BALL_CHANGED_NOTIFICATION, this, Collections.singletonMap(BALL_KEY, getBowlingBall(saveGame)));
	}

	/**
	 * A null handedness makes both this and isLeftHanded true, the same as AMBIDEXTROUS.
	 */
	protected boolean isRightHanded() {
		return handedness != Handedness.LEFT_HANDED;
	}

	protected boolean isLeftHanded() {
		return handedness != Handedness.RIGHT_HANDED;
	}

	public Gender getGender() {
		return Gender.UNKNOWN;
	}
}
