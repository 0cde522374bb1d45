/*
 * Holds one bowler's ten-frame score sheet: pins per ball, a split flag per frame, and how far the
 * game has progressed. From these it derives frame totals and running totals with strike and spare
 * bonuses. Every setSubscore call rebuilds all totals and posts SCORES_CHANGED_NOTIFICATION; the
 * progress setters post PROGRESS_CHANGED_NOTIFICATION carrying the previous frame and ball. The
 * strike, spare, split and meaningful-zero queries read the pin counts, some also read the
 * progress counters, and together they drive the text form in makeScoresString. State round-trips
 * through an ordered byte stream, which the property-list form wraps under the key data.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.ordered.OrderedSavable;
import com.welronix.system.saving.ordered.OrderedStateLoader;
import com.welronix.system.saving.ordered.OrderedStateSaver;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Dictionary;
import com.welronix.util.NotificationCenter;

import java.util.Collections;

public class Scores implements OrderedSavable, PLSavable {

	public static final String SCORES_CHANGED_NOTIFICATION = "PBAScoresChanged";
	public static final String PROGRESS_CHANGED_NOTIFICATION = "PBAScoresProgressChanged";
	public static final String CHANGED_FRAME_KEY = "frame";
	public static final String CHANGED_BALL_KEY = "ball";
	
    /**
     * Frames 0 to 8 hold two balls and the tenth holds three for bonus balls; every loop over the
     * sheet relies on these row lengths.
     */
    private int subscores[][] = new int[][] { { 0, 0 }, { 0, 0 }, { 0, 0 },
            { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 },
            { 0, 0, 0 } };
    private boolean split[] = new boolean[10];
    
    /**
     * Shared by all instances as work space for getEstimatedFinalScore, which swaps it with
     * subscores and then swaps it back.
     */
    private static int scratch[][] = new int[][] { { 0, 0 }, { 0, 0 }, { 0, 0 },
        { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 },
        { 0, 0, 0 } };
    
    /**
     * frameTotals includes bonuses; cumulativeTotals[i] is the running total through frame i.
     */
    private int frameTotals[] = new int[10];
    private int cumulativeTotals[] = new int[10];
    
    private int framesBowled;
    private int ballsBowled;

    public Scores() {
    }

    /**
     * Reads back in the exact order saveState(OrderedStateSaver) writes: 21 pin bytes, 10 split
     * flags, then the frame and ball counters. Totals are not stored, so they are rebuilt at the
     * end.
     */
    public Scores(OrderedStateLoader l) throws StateSaverException {
    	for (int i = 0; i < subscores.length; i++) {
			for (int j = 0; j < subscores[i].length; j++) {
				subscores[i][j] = l.readByte();
			}
		}
    	for (int i = 0; i < split.length; i++) {
			split[i] = l.readBoolean();
		}
    	framesBowled = l.readByte();
    	ballsBowled = l.readByte();
    	recalculateScores(0, 0);
    }

    public void setSubscore(int frame, int ball, int score,
            boolean splitVal) {
        // Negative pin counts are stored as 0.
        if (score < 0) {
            score = 0;
        }
        subscores[frame][ball] = score;
        if ((frame < 9) && (ball == 0)) {
            // first ball in a frame
            split[frame] = splitVal;
        } else if (frame == 9) {
            if (ball == 0) {
                split[9] = splitVal;
            } else if (ball == 1) {
                // A tenth-frame split on the second ball is kept only after a first-ball strike,
                // when that ball faces a fresh rack; it then replaces the first ball's flag.
                if ((subscores[9][0]) == 10) {
                    split[9] = splitVal;
                }
            }
        }
        // Every frame is rebuilt, because one new ball can change the bonuses of the two frames
        // before it.
        recalculateScores(frame, ball);
        NotificationCenter.getDefaultCenter()
                .postNotification(SCORES_CHANGED_NOTIFICATION, this,
                        Collections.singletonMap(CHANGED_FRAME_KEY, Integer.valueOf(frame)));
    }
    
    public void setProgress(int newFrame, int newBall) {
    	int oldFrame = framesBowled;
    	int oldBall = ballsBowled;
    	framesBowled = newFrame;
    	ballsBowled = newBall;
    	// The payload carries the old frame and ball, so observers can see where progress moved
    	// from.
    	NotificationCenter.getDefaultCenter().postNotification(PROGRESS_CHANGED_NOTIFICATION, this,
    			Dictionary.dictionaryWithObjectsAndKeys(Integer.valueOf(oldFrame), CHANGED_FRAME_KEY, Integer.valueOf(oldBall), CHANGED_BALL_KEY));
    }
    
    public int getFrame() {
		return framesBowled;
	}
    
    public int getBalls() {
		return ballsBowled;
	}

	public void setBalls(int balls) {
		int oldBall = ballsBowled;
		ballsBowled = balls;
		// The frame is unchanged here, so the frame key holds the current frame.
		NotificationCenter.getDefaultCenter().postNotification(PROGRESS_CHANGED_NOTIFICATION, this,
    			Dictionary.dictionaryWithObjectsAndKeys(Integer.valueOf(framesBowled), CHANGED_FRAME_KEY, Integer.valueOf(oldBall), CHANGED_BALL_KEY));
	}

	public int getSubscore(int frame, int ball) {
        return subscores[frame][ball];
    }

    public int getScoreThroughFrame(int frame) {
        return cumulativeTotals[frame];
    }

    // Estimates the final score by repeating the frames bowled so far
    // (most recent first) into the remaining frames.
    public int getEstimatedFinalScore() {
    	// Returns -1 when no frame is complete, since there is nothing to repeat.
    	if (framesBowled == 0) {
    		return -1;
    	}
    	// Copies the bowled frames into scratch and swaps the arrays, so the estimate is written
    	// into the copy and the real sheet stays intact.
    	for (int i = 0; i < framesBowled; i++) {
			System.arraycopy(subscores[i], 0, scratch[i], 0, subscores[i].length);
		}
    	int estimatedFrame = 10;
    	int[][] temp = scratch;
    	scratch = subscores;
    	subscores = temp;
    	// Cycles backwards through the bowled frames: with 3 frames bowled, frame 3 copies frame
    	// 2, frame 4 copies frame 1, frame 5 copies frame 0, and frame 6 copies frame 2 again.
    	for (int i = framesBowled; i < 10; i++) {
			int oldFrame = framesBowled - (i % framesBowled) - 1;
			System.arraycopy(subscores[oldFrame], 0, subscores[i], 0, subscores[oldFrame].length);
		}
    	// A strike in the estimated tenth frame takes its bonus balls from the next frame in the
    	// cycle, at position 10: with 3 frames bowled, 10 % 3 is 1, so frame 1 fills tenth-frame
    	// balls 1 and 2.
    	if (subscores[9][0] == 10) {
    		int oldFrame = framesBowled - (estimatedFrame % framesBowled) - 1;
			System.arraycopy(subscores[oldFrame], 0, subscores[9], 1, subscores[oldFrame].length);
			estimatedFrame++;
    	}
    	// A tenth-frame spare or second-ball strike earns a third ball, taken from the first ball
    	// of the frame at the current cycle position.
    	if (subscores[9][0] + subscores[9][1] == 10 ||
    			subscores[9][1] == 10) {
    		int oldFrame = framesBowled - (estimatedFrame % framesBowled) - 1;
			subscores[9][2] = subscores[oldFrame][0];
    	}
    	recalculateScores(9, 2);
    	int result = getScoreThroughFrame(9);
    	// Swapping back and recalculating again restores totals that match the real sheet.
    	subscores = scratch;
    	scratch = temp;
    	recalculateScores(9, 2);
        return result;
    }

    // recalculate all frame scores, including strike and spare lookahead
    private void recalculateScores(int frame, int ball) {

        // recalculate frametotals for every frame
        for (int i = 0; i < 10; i++) {
            // A strike scores 10 plus the next two balls, a spare 10 plus the next one, and an
            // open frame only its two balls; a strike followed by 7 and 3 gives that frame 20.
            // Every frame is recomputed, and the arguments are not read.
            if (subscores[i][0] == 10) {
            	frameTotals[i] = 10 + getScoreForNextBalls(2, i, 0);
            } else {
            	frameTotals[i] = subscores[i][0] + subscores[i][1];
            	if (frameTotals[i] == 10) {
            		frameTotals[i] += getScoreForNextBalls(1, i, 1);
            	}
            }

            
        }

        // now redo cumulative totals, using the newly calculated score for the
        // frame

        cumulativeTotals[0] = frameTotals[0];

        // Running totals are rebuilt from scratch on each call.
        for (int j = 1; j < 10; j++) {
            cumulativeTotals[j] = cumulativeTotals[j - 1] + frameTotals[j];
        }
    }

    /**
     * Steps forward one ball at a time. Out of a strike in frames 0 to 8 it jumps to the next
     * frame's first ball; otherwise it moves to the next throw, wrapping to the next frame after
     * the second. Within the tenth frame it only advances the throw. With strikes in frames 0 and
     * 1 and a 5 in frame 2, starting from frame 0 it adds 10 and then 5, giving 15.
     */
    private int getScoreForNextBalls(int ballCount, int startFrame, int startThrow) {
		int result = 0;
		int thrown = 0;
		int curFrame = startFrame;
		int curThrow = startThrow;
		while (thrown < ballCount) {
			// The strike test reads the current frame's first ball, which is why a tenth-frame
			// strike walks its own later throws.
			if (subscores[curFrame][0] == 10) {
				if (curFrame < 9) {
					curFrame++;
					curThrow = 0;
				} else {
					curThrow++;
				}
			} else {
				// Not a strike
				curThrow++;
				if (curThrow > 1 && curFrame < 9) {
					curThrow = 0;
					curFrame++;
				}
			}
			thrown++;
			result += subscores[curFrame][curThrow];
		}
		return result;
	}

	/**
	 * A frame's total counts as final only once progress has passed it. For a strike or spare,
	 * progress must also have passed the one or two bonus balls that follow; the tenth frame needs
	 * no look-ahead. A position counts as passed when framesBowled is larger, or equal with
	 * ballsBowled above the ball index.
	 */
	public boolean canCompletelyDetermineScore(int frameThrough) {
		if (framesBowled <= frameThrough) {
			if (framesBowled != frameThrough) {
				return false;
			} else {
				// When progress sits on frameThrough itself, ballsBowled must be above 2.
				if (ballsBowled <= 2) {
					return false;
				}
			}
		}
		
		if (frameThrough == 9) {
			return true;
		}
		
		// A sum of 10 covers both a strike, whose second ball is 0, and a spare.
		if (subscores[frameThrough][0] + subscores[frameThrough][1] == 10) {
			// Strike or spare: the following throws are needed to determine the score
			
			int numBallsNeeded = subscores[frameThrough][0] == 10 ? 2 : 1;
			int curFrame = frameThrough + 1;
			int curBall = 0;
			for (int i = 0; i < numBallsNeeded; i++) {
				if (framesBowled <= curFrame) {
					if (framesBowled != curFrame) {
						return false;
					} else {
						if (ballsBowled <= curBall) {
							return false;
						}
					}
				}
				// A 10 before the tenth frame moves the walk to the next frame's first ball,
				// because no second ball was thrown.
				if (subscores[curFrame][curBall] == 10 ) {
					if (curFrame == 9) {
						curBall++;
					} else {
						curFrame++;
						curBall = 0;
					}
				} else {
					curBall++;
				}
			}
		}
		return true;
	}

	public boolean isStrike(int frame, int ball) {
		if (frame == 9) {
			// In the tenth frame a later 10 is a strike only on a fresh rack: {10,10,x} makes ball
			// 1 a strike, but {0,10,x} makes it a spare.
			return subscores[9][ball] == 10 && (ball == 0 || subscores[9][ball - 1] != 0);
		}
		return ball == 0 && subscores[frame][0] == 10;
	}
	
	public boolean isSpare(int frame, int ball) {
		// A tenth-frame ball is a spare only when the ball before it was not itself a spare:
		// {5,5,5} has a spare on ball 1 but not on ball 2.
		if (frame == 9) {
			if (ball == 0) {
				return false;
			}
			if (isSpare(frame, ball - 1)) {
				return false;
			}
			if (subscores[frame][ball] == 0) {
				return false;
			}
			return subscores[frame][ball - 1] + subscores[frame][ball] == 10;
		}
		return ball == 1 && subscores[frame][0] + subscores[frame][1] == 10 && subscores[frame][0] != 10;
	}
	
	/**
	 * Decides whether a zero is shown as a miss rather than left blank; positions not yet bowled
	 * are never meaningful.
	 */
	public boolean isZeroMeaningful(int frame, int ball) {
		if (framesBowled <= frame) {
			if (framesBowled != frame) {
				return false;
			} else {
				if (ballsBowled <= ball) {
					return false;
				}
			}
		}
		
		if (ball == 0) {
			return true;
		} else {
			if (frame == 9) {
				if (ball == 1) {
					return true;
				} else {
					// The tenth frame's third ball exists only when the first two balls reach 10.
					if (subscores[9][0] + subscores[9][1] >= 10) {
						return true;
					} else {
						return false;
					}
				}
			} else {
				// After a strike in frames 0 to 8, the second ball was never thrown.
				if (subscores[frame][0] == 10) {
					return false;
				} else {
					return true;
				}
			}
		}
	}
	
	/**
	 * The write order must match the OrderedStateLoader constructor exactly.
	 */
	public void saveState(OrderedStateSaver s) {
		for (int i = 0; i < subscores.length; i++) {
			for (int j = 0; j < subscores[i].length; j++) {
				s.writeByte(subscores[i][j]);
			}
		}
		for (int i = 0; i < split.length; i++) {
			s.write(split[i]);
		}
		s.writeByte(framesBowled);
		s.writeByte(ballsBowled);
	}

	/**
	 * Loading is done by the PLStateLoader constructor instead.
	 */
	public void initWithStateLoader(PLStateLoader l) throws StateSaverException {
	}

	/**
	 * Nests the ordered bytes under the key data, which the PLStateLoader constructor reads.
	 */
	public void saveState(PLStateSaver output) throws StateSaverException {
        OrderedStateSaver s = new OrderedStateSaver(0, 33);
        saveState(s);
        output.put("data", s.getData());
	}
	
	public Scores(PLStateLoader l) throws StateSaverException {
		this(new OrderedStateLoader(l.getData("data")));
	}

	/**
	 * A first ball can always be a strike; later balls only in the tenth frame on a fresh rack.
	 */
	public boolean strikePossible(int frame, int ball) {
		if (ball == 0) {
			return true;
		}
		if (frame == 9) {
			if (isStrike(9, ball - 1) || isSpare(9, ball - 1)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * A spare needs a previous ball on the same rack, so it is ruled out after a strike or spare.
	 */
	public boolean sparePossible(int frame, int ball) {
		if (ball == 0) {
			return false;
		}
		if (isStrike(frame, ball - 1)) {
			return false;
		}
		if (isSpare(frame, ball - 1)) {
			return false;
		}
		return true;
	}

	/**
	 * In the tenth frame the single split flag belongs to ball 0, or to ball 1 when ball 0 was a
	 * strike.
	 */
	public boolean isSplit(int frame, int ball) {
		if (frame < 9) {
			if (ball == 0) {
				return split[frame];
			} else {
				return false;
			}
		} else {
			if (ball == 0) {
				return subscores[9][0] != 10 && split[9];
			} else if (ball == 1) {
				return subscores[9][0] == 10 && split[9];
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Counts backwards while balls are strikes. With strikes in frames 7 and 8 and a tenth frame
	 * of {10,10,x}, the call (9,1) counts tenth-frame balls 1 and 0, then frames 8 and 7, giving 4
	 * if frame 6 is not a strike.
	 */
	public int countConsecutiveStrikesThrough(int frame, int ball) {
		if (frame != 9) {
			ball = 0;
		}
		int result = 0;
		while (isStrike(frame, ball)) {
			result++;
			ball--;
			if (ball < 0) {
				ball = 0;
				frame--;
				if (frame < 0) {
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Totals are derived from the pins, so pins, splits and progress are all that is compared.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Scores)) {
			return false;
		}
		Scores o = (Scores)obj;
		for (int i = 0; i < subscores.length; i++) {
			for (int j = 0; j < subscores[i].length; j++) {
				if (subscores[i][j] != o.subscores[i][j]) {
					return false;
				}
			}
			if (split[i] != o.split[i]) {
				return false;
			}
		}
		return framesBowled == o.framesBowled && ballsBowled == o.ballsBowled;
	}
	
	/**
	 * Checks that two sheets agree on every ball both have bowled and then ranks their progress.
	 * For example, with this at frame 3 ball 1 and the other at frame 4 ball 0, it compares frames
	 * 0 to 2 in full and frame 3 ball 0, then returns LESS_PROGRESS.
	 */
	public GameState.GameComparisonResult compare(Scores o) {
		if (o == null) {
			return GameState.GameComparisonResult.INCOMPATIBLE;
		}
		int minFrame = Math.min(framesBowled, o.framesBowled);
		int minBall; // balls to compare in the last, partly bowled frame
		if (framesBowled == o.framesBowled) {
			minBall = Math.min(ballsBowled, o.ballsBowled);
		} else if (framesBowled < o.framesBowled) {
			minBall = ballsBowled;
		} else {
			minBall = o.ballsBowled;
		}
		
		// The extra iteration covers the partly bowled frame, up to minBall.
		for (int i = 0; i < minFrame + (minBall == 0 ? 0 : 1); i++) {
			int[] frame = subscores[i];
			int endBall = i < minFrame ? frame.length : minBall;
			for (int j = 0; j < endBall; j++) {
				if (frame[j] != o.subscores[i][j]) {
					return GameState.GameComparisonResult.INCOMPATIBLE;
				}
			}
		}
		
		// Split flags are compared only for frames both sides have completed.
		for (int i = 0; i < minFrame; i++) {
			if (split[i] != o.split[i]) {
				return GameState.GameComparisonResult.INCOMPATIBLE;
			}
		}
		
		
		if (framesBowled == o.framesBowled) {
			if (ballsBowled == o.ballsBowled) {
				return GameState.GameComparisonResult.SAME;
			} else if (ballsBowled < o.ballsBowled) {
				return GameState.GameComparisonResult.LESS_PROGRESS;
			} else {
				return GameState.GameComparisonResult.MORE_PROGRESS;
			}
		} else if (framesBowled < o.framesBowled) {
			return GameState.GameComparisonResult.LESS_PROGRESS;
		} else {
			return GameState.GameComparisonResult.MORE_PROGRESS;
		}
	}
	
	/**
	 * Uses only pins and splits, so sheets that are equal under equals always hash the same.
	 */
	public int hashCode() {
		int result = 0;
		for (int i = 0; i < subscores.length; i++) {
			for (int j = 0; j < subscores[i].length; j++) {
				result = (result + subscores[i][j]) * 13;
			}
		}
		for (int i = 0; i < 10; i++) {
			result ^= (split[i] ? 1 : 0) << i;
		}
		return result;
	}
	
	public String toString() {
		return super.toString() + ":{" +
				"ball=" + ballsBowled + 
				", frame=" + framesBowled + 
				", scores=" + makeScoresString() + 
			"}";
	}

	/**
	 * Each frame appears in brackets: X for a strike, / for a spare, - for a meaningful zero, a
	 * blank for any other zero, and parentheses around a split ball.
	 */
	private String makeScoresString() {
		StringBuilder builder = new StringBuilder();
		for (int f = 0; f < 10; f++) {
			builder.append("[");
			for (int b = 0; b < (f == 9 ? 3 : 2); b++) {
				boolean split = isSplit(f, b);
				if (split) {
					builder.append("(");
				}
				if (isStrike(f, b)) {
					builder.append("X");
				} else if (isSpare(f, b)) {
					builder.append("/");
				} else if (subscores[f][b] == 0 && isZeroMeaningful(f, b)) {
					builder.append("-");
				} else if (subscores[f][b] == 0) {
					builder.append(" ");
				} else {
					builder.append(subscores[f][b]);
				}
				if (split) {
					builder.append(")");
				}
			}
			builder.append("]");
		}
		return builder.toString();
	}
}
