/*
 * Runs one throw through BowlingSimulation the way the game does and checks the pins counted at
 * the end. bowl builds the ball and a player, listens for the pins-counted notification, and steps
 * the world at a fixed rate until it arrives. Each test then judges the standing-pin bitmask and
 * the gutter flag.
 */
package com.welronix.pbachallenge.physics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.game.Player;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A throw through the simulation as the game drives it: the ball is set up and bowled from the
 * player's position, speed and angle, the world is stepped as a skipped throw steps it, and the
 * pins are counted once the rake has come down.
 */
@RunWith(RobolectricTestRunner.class)
public class BowlingSimulationTest {
	/** A player of no one on this device, aiming by position and angle only. */
	private static class Bowler extends Player {
		Bowler() {
			super("bowler");
		}
	}

	/**
	 * Runs before each test, as the simulation relies on the native library this loads.
	 */
	@Before
	public void loadNativeLibraries() {
		// The application's class loads the physics library.
		Robolectric.buildActivity(MainApplication.class).get();
	}

	/** Bowls the house ball at full power and returns the pins still standing once counted. */
	private int bowl(BowlingSimulation simulation, float position, float angle) {
		// The game's oil pattern, as the simulation component sets it when added to a game.
		simulation.getLane().setOilPattern(OilPattern.BLOCK);
		// The first regular ball serves as the house ball.
		BowlingBall bowlingBall = BowlingBall.getRegularBalls()[0];
		Ball ball = new Ball(bowlingBall.getMass(), bowlingBall.isGooseEgg(), bowlingBall, simulation);
		simulation.setPhysicsBall(ball);
		ball.add();

		Player player = new Bowler();
		player.setBowlingBall(null, bowlingBall);
		player.setPosition(position);
		player.setAngle(angle);
		// A user value of 1 with the ball's effective power gives the full-power speed.
		player.setSpeed(BowlingBall.getSpeedFromUser(1, bowlingBall.getEffectivePower()));

		// A one-element array lets the anonymous observer set a flag that the method reads
		// afterwards.
		final boolean[] counted = new boolean[1];
		Object observer = NotificationCenter.getDefaultCenter().addObserver(BowlingSimulation.PINS_COUNTED_NOTIFICATION, simulation,
				new NotificationCenter.NotificationRunnable() {
					@Override
					public void run(Notification note) {
						counted[0] = true;
					}
				});
		simulation.bowl(null, player);
		// Steps of 1/9 s for at most 24 s, which is 216 steps. The loop stops as soon as the
		// notification has set the flag.
		for (float time = 0; !counted[0] && time < 24; time += 1 / 9f) {
			simulation.update(1 / 9f);
		}
		// Removed before asserting, so a failing test leaves no observer on the shared default
		// center.
		NotificationCenter.getDefaultCenter().removeObserver(observer);
		assertTrue("pins were never counted", counted[0]);
		return simulation.getStandingPins();
	}

	@Test
	public void aBallAtTheHeadPinKnocksPinsDown() {
		BowlingSimulation simulation = new BowlingSimulation();
		int standing = bowl(simulation, 0, 0);
		// Standing pins are a bitmask, so fewer than ten set bits means at least one pin fell. The
		// failure message prints the mask in binary.
		assertTrue("standing " + Integer.toBinaryString(standing), Integer.bitCount(standing) < 10);
		assertFalse(simulation.getGutterBall());
	}

	@Test
	public void aGutterBallKnocksNoPinsDown() {
		BowlingSimulation simulation = new BowlingSimulation();
		// From the lane's left edge, heading further left: the ball rolls down the left gutter.
		int standing = bowl(simulation, Player.LEFTMOST, 0.05f);
		// Every pin is still standing.
		assertEquals(Pins.ALL_PINS, standing);
		assertTrue(simulation.getGutterBall());
	}
}
