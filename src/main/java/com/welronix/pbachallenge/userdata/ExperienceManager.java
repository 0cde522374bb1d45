package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.game.TapjoyManager;
import com.welronix.pbachallenge.util.AmountMultiplier;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.crashreport.Asserts;
import com.welronix.util.Dictionary;
import com.welronix.util.NotificationCenter;
import com.tapjoy.Tapjoy;

/**
 * The ExperienceManager manages the player's experience and level.
 */
public class ExperienceManager {

    private SaveGame saveGame;

    public static final String EXPERIENCE_CHANGED_NOTIFICATION = "playerExperienceChanged";
    public static final String LEVEL_CHANGED_NOTIFICATION = "playerLevelChanged";
    public static final String NAME_CHANGED_NOTIFICATION = "nameChanged";
    public static final String OLD_LEVEL_KEY = "oldLevel";

    public static final int ORIGINAL_MAX_LEVEL = 99;
    public static final int OLD_MAX_LEVEL = 199;
    public static final int ALMOST_MAX_LEVEL = 999;
    public static final int MAX_LEVEL = 9999;

    private static final int OVERRIDE_EXPERIENCE_LEVELS = 7;

    /**
     * Index i holds the total experience needed to reach level i + 1. Index 0 stays 0, so level 1
     * starts at zero experience, and the last index is MAX_LEVEL - 1.
     */
    private static long[] levelBoundaries = new long[MAX_LEVEL];

    /*
     * We pre-compute the cumulative amount of experience required to reach each level.
     */
    static {
        long cumulative = 0;
        // Index 1 gets the cost of leaving level 1, so the sums go 45, 90, 135, 225 for levels 2
        // to 5.
        for (int i = 1; i <= levelBoundaries.length - 1; i++) {
            cumulative += experienceRequiredToLevelUpFromLevel(i);
            levelBoundaries[i] = cumulative;
        }
    }

    /**
     * Experience Multiplier
     * In some cases, a power up or other feature may want to temporarily increase the amount of 
     * experience awarded to the player by some "multiplier".
     */
    private AmountMultiplier experienceMultiplier = new AmountMultiplier();

    public ExperienceManager(SaveGame saveGame) {
        this.saveGame = saveGame;
    }

    /**
     * Returns the experience needed to go from the given level to the next one.
     * 
     * @return the experience needed to level up from this level
     */
    private static long experienceRequiredToLevelUpFromLevel(int currentLevel) {
        // Level 1 and below (and any level under 1) fall through to 45, the same cost as the first
        // table entries.
        long required = 45;
        if (currentLevel > OVERRIDE_EXPERIENCE_LEVELS) {
            if (currentLevel < ORIGINAL_MAX_LEVEL) {
                // logistic curve scaled to a range of 0 to 10k
                double maxExperience = 10000.0;
                double slope = 0.15;
                double xOffset = 4.0;
                // compute xOffset - level * slope
                double x = xOffset - slope * currentLevel;
                // compute y = maxExperience / (1 + e^x)
                float y = (float) (maxExperience / (1.0 + (float) Math.exp(x)));
                // round to something reasonable
                int yInt = Math.round(y * 0.20f);
                yInt = yInt * 10;
                required = yInt;
            } else if (currentLevel < OLD_MAX_LEVEL) {
                float base = 5000;
                double scale = 1.03;
                // At level 99 the exponent is 0, so y = 5000 + 5000 = 10000. From there each level
                // grows the first term by 3%.
                float y = (float) (base * Math.pow(scale, currentLevel - ORIGINAL_MAX_LEVEL) + base);
                y = y * 0.20f;
                int yInt = Math.round(y);
                yInt = yInt * 10;
                required = yInt;
            } else if (currentLevel < ALMOST_MAX_LEVEL) {
                double base = 2005.0;
                double scale = 1.00165250150003;
                // Costs are always multiples of 35. At level 200 the power is 1, so the cost is
                // 2005 * 35 = 70175.
                int y = (int) Math.round(base * Math.pow(scale, currentLevel - 200));
                required = y * 35;
            } else {
                // The cast to long comes before the multiply, so large levels cannot overflow int.
                // Level 999, for example, costs 262737.
                required = (long) currentLevel * 263;
            }
        } else {
            switch (currentLevel) {
            case 1:
                required = 45;
                break;
            case 2:
                required = 45;
                break;
            case 3:
                required = 45;
                break;
            case 4:
                required = 90;
                break;
            case 5:
                required = 180;
                break;
            case 6:
                required = 360;
                break;
            case 7:
                required = 720;
                break;
            default:
                // Only reachable for levels 1 to 7 that are missing from the switch, because lower
                // levels never get past the if.
                Asserts.CSAssert(false);
                required = 1000;
                break;
            }
        }

        return required;
    }

    /**
     * Notify any interested parties of changes to the player's level
     * 
     * @param oldLevel
     * @param newLevel
     */
    private void levelChanged(int oldLevel, int newLevel) {
        saveGame.checkThread();
        if (oldLevel != newLevel) {
            // Each threshold fires once, even when one award jumps several levels, because old and
            // new levels are compared as a range.
            if (oldLevel < 2 && newLevel >= 2) {
                TapjoyManager.finishPaidAction("76ff291e-5485-426e-9e93-9aa5e2a9ac1c");
            }
            if (oldLevel < 3 && newLevel >= 3) {
                TapjoyManager.finishPaidAction("20beddef-bc95-4d57-95f2-fbfa41ad9521");
            }
            // Slots and ball availability are updated before the notification is posted, so
            // observers see the new unlock state.
            saveGame.bowlingBalls.levelChanged(newLevel);
            saveGame.favorites.levelChanged(newLevel);
            NotificationCenter.getDefaultCenter().postNotification(LEVEL_CHANGED_NOTIFICATION, this,
                    Dictionary.dictionaryWithObjectsAndKeys(oldLevel, OLD_LEVEL_KEY));
            Analytics.setVariable("level", newLevel);
            Tapjoy.setUserLevel(newLevel);
        }
    }

    /**
     * Returns the total experience the user has earned. The player's level is derived from this value.
     * 
     * @return the player's experience
     */
    public long getExperience() {
        saveGame.checkThread();
        return saveGame.gameData.playerAttributes.experience;
    }

    /**
     * This remains protected so in the normal course of game play, the player's experience can't be adjusted without
     * using awardExperience().
     */
    protected void setExperience(long newExperience) {
        saveGame.checkThread();
        saveGame.gameData.playerAttributes.experience = newExperience;
    }

    /**
     * Award the player some amount of experience points, applying the experience multiplier. Calling this method
     * may cause the user's level to change, in which case a change notification is posted.
     * 
     * @param experiencePointsAwarded
     */
    public void awardExperience(long experiencePointsAwarded) {
        saveGame.checkThread();
        awardExperience(experiencePointsAwarded, true);
    }

    /**
     * Award the player some amount of experience points. Calling this method may cause the user's level to change,
     * in which case a change notification is posted.
     * 
     * @param experiencePointsAwarded
     * @param multiply
     *            - whether or not to apply the experience multiplier
     */
    public void awardExperience(long experiencePointsAwarded, boolean multiply) {
        saveGame.checkThread();
        // The level before and after the change is captured inside the lock. Notifications are
        // posted outside it so observers do not run while holding this monitor.
        int oldLevel, newLevel;
        synchronized (this) {
            long oldExperience = getExperience();
            oldLevel = getLevelForExperience(oldExperience);
            setExperience(getExperience()
                    + (int) (multiply ? experienceMultiplier.getValue(experiencePointsAwarded) : experiencePointsAwarded));
            newLevel = getLevelForExperience(getExperience());
        }
        // The experience notification is posted on every award, even zero. The level notification
        // is only sent when the level actually changes.
        NotificationCenter.getDefaultCenter().postNotification(EXPERIENCE_CHANGED_NOTIFICATION, this, null);
        levelChanged(oldLevel, newLevel);
    }

    /**
     * Return the player's level. The level starts at 1, and is determined by experience
     * 
     * @return the player's level.
     */
    public int getLevel() {
        saveGame.checkThread();
        return getLevelForExperience(getExperience());
    }

    /**
     * This finds the highest index whose boundary is less than or equal to the experience.
     * Experience below 45 gives level 1, and the result is never more than MAX_LEVEL.
     */
    public static int getLevelForExperience(long experience) {
        int min = 0;
        int max = levelBoundaries.length - 1;
        while (min < max) {
            // Rounding the midpoint up keeps min = avg moving forward, so the loop cannot stall
            // when max = min + 1.
            int avg = (min + max + 1) >> 1;

            long amt = levelBoundaries[avg];
            if (amt <= experience) {
                min = avg;
            } else {
                max = avg - 1;
            }
        }

        return min + 1;
    }

    /**
     * Returns the player's base experience needed to reach this level. Beyond this point, the base experience is needed
     * to get to the next level.
     * 
     * @return the base experience for this level
     */
    public static long getBaseLevelExperience(int level) {
        // Level must be between 1 and MAX_LEVEL, otherwise the array index is out of range.
        return levelBoundaries[level - 1];
    }

    /**
     * Returns the number of experience points the player needs to gain to reach the next level.
     * 
     * @return the amount of experience needed to reach the next level.
     */
    public static long getExperienceToNextLevel(int level) {
        // At MAX_LEVEL there is no next boundary, so this returns an effectively unreachable
        // amount.
        if (level >= ExperienceManager.levelBoundaries.length) {
            return Long.MAX_VALUE;
        }

        return levelBoundaries[level] - levelBoundaries[level - 1];
    }

    /**
     * Set the amount by which experience points should be multiplied.  The object is used by the caller as a key,
     * and if a new value is set for the same key, it replaces the old value.
     * @param identifier An identifier to distinguish the multiplier.
     * @param multiplier The amount by which experience points should be multiplied.
     */
    public void addExperienceMultiplier(Object identifier, float multiplier) {
        saveGame.checkThread();
        experienceMultiplier.addMultiplier(identifier, multiplier);
    }

    /**
     * Sometimes it is necessary to remove a multiplier that was previously added.
     * @param identifier An identifier to distinguish the multiplier.
     */
    public void removeExperienceMultiplier(Object identifier) {
        saveGame.checkThread();
        experienceMultiplier.removeMultiplier(identifier);
    }

    /**
     * Returns the currently applied experience multiplier.
     * @return The currently applied experience multiplier.
     */
    public float getExperienceMultiplier() {
        saveGame.checkThread();
        return experienceMultiplier.getMultiplier();
    }

    public void becomeCurrentGame() {
    	// This re-sends the level to Tapjoy when this save becomes active, since levelChanged only
    	// reports changes.
    	Tapjoy.setUserLevel(getLevel());
    }
}
