/*
 * Unit checks of Scores with frame and ball indexes counted from zero: setSubscore sets the pins
 * of one ball, and getScoreThroughFrame gives the running total up to a frame, bonus balls
 * included.
 */
package com.welronix.pbachallenge.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Bowling's scoring: a strike counts the next two balls, a spare the next one, frame 10 holds three. */
public class ScoresTest
{
	@Test
	public void twelveStrikesMakeAPerfectGame()
	{
		Scores scores = new Scores();
		for (int frame = 0; frame < 9; frame++)
			scores.setSubscore(frame, 0, 10, false);
		for (int ball = 0; ball < 3; ball++)
			scores.setSubscore(9, ball, 10, false);
		// Frame 0's strike plus the next two strikes: 10 + 10 + 10 = 30.
		assertEquals(30, scores.getScoreThroughFrame(0));
		assertEquals(300, scores.getScoreThroughFrame(9));
	}

	@Test
	public void strikeAndSpareAddTheirBonusBalls()
	{
		Scores scores = new Scores();
		scores.setSubscore(0, 0, 10, false);
		scores.setSubscore(1, 0, 3, false);
		scores.setSubscore(1, 1, 4, false);
		scores.setSubscore(2, 0, 6, false);
		scores.setSubscore(2, 1, 4, false);
		scores.setSubscore(3, 0, 7, false);
		// Traced: frame 0 is 10 + 3 + 4 = 17; frame 1 adds 7 for 24; the spare 6 + 4 adds the next
		// ball's 7 for 41; frame 3's lone 7 gives 48.
		assertEquals(17, scores.getScoreThroughFrame(0));
		assertEquals(24, scores.getScoreThroughFrame(1));
		assertEquals(41, scores.getScoreThroughFrame(2));
		assertEquals(48, scores.getScoreThroughFrame(3));
	}
}
