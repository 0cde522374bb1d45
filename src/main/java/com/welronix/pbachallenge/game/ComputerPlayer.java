/*
 * Loads computer opponents from a shared property-list dictionary and uses each opponent's data to
 * choose and perturb its throws. The static registry maps every player ID to a lazily built
 * ComputerPlayer; the raw dictionary is cached and released on the main thread once it has gone
 * unused for a while. Before each throw, prepareToBowlAtPins derives a per-game accuracy fudge
 * factor from the target score, picks position, angle, speed, spin and ball in loadThrowForPins,
 * and then adds Gaussian noise scaled by accuracy and the fudge factors. Standing racks use
 * score-weighted trained configurations; leaves use fixed aiming rules.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.game.stores.QuickplayItemsStore;
import com.welronix.pbachallenge.game.stores.StoreItem;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.Units;
import com.welronix.ui.Director;
import com.welronix.ui.Image;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Point3D;
import com.welronix.util.Random;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ComputerPlayer extends Player
{
    /**
     * Returns null for IDs not listed in the data. A listed ID whose map value is still null is
     * built on first request and cached, so later calls return the same instance.
     */
    public static synchronized ComputerPlayer getPlayer(String playerID)
    {
        ComputerPlayer result;
        if (!players.containsKey(playerID))
        {
            result = null;
        }
        else
        {
            result = players.get(playerID);
            if (result == null)
            {
                // Reloads the dictionary if the delayed unload has cleared it; otherwise this only
                // postpones that unload.
                loadPlayerData();
                Dictionary thisPlayerData = getPlayerDictionary(playerID);
                result = new ComputerPlayer(thisPlayerData);
                result.playerID = playerID;
                players.put(playerID, result);
            }
        }
        return result;
    }

    private static Dictionary getPlayerDictionary(String playerID)
    {
        // Resolves the player's entry through getMergedChildDictionary, so the caller sees the
        // merged values and not only the raw child. Needs playerData to be loaded.
        return playerData.getMergedChildDictionary(playerID, null);
    }

    /**
     * Called from the static initializer and from getPlayer. The registry maps are built only on
     * the first load, and later reloads only restore playerData. If playerData is already present,
     * the call just sets delayUnloadFurther.
     */
    private static synchronized void loadPlayerData()
    {
        if (playerData == null)
        {
            playerData = Dictionary.getDictionaryNamed("playerdata.plist");
            if (players == null)
            {
                players = new HashMap<String, ComputerPlayer>();
                quickplayPlayersToImages = new HashMap<String, String>();
                ArrayList<Integer> unlockablePlayerIDs = new ArrayList<Integer>();
                for (String key : playerData.keySet())
                {
                    // Every ID is registered with a null value, so getPlayer can tell a known but
                    // unbuilt player from an unknown ID.
                    players.put(key, null);
                    Dictionary playerDict = getPlayerDictionary(key);

                    // Only entries with a non-negative quickplayOrder go into the quickplay image
                    // map and the numeric ID list, in keySet iteration order.
                    int order = playerDict.getInt("quickplayOrder", -1);
                    if (order >= 0)
                    {
                        String image = playerDict.getString("quickplayImage", "oppQuickplay_pro_kellyKulick.ctx");
                        quickplayPlayersToImages.put(key, image);
                        unlockablePlayerIDs.add(playerDict.getInt("idNumber"));
                    }
                }
                quickplayPlayersNumericIdentifiers = new int[unlockablePlayerIDs.size()];
                for (int i = 0; i < quickplayPlayersNumericIdentifiers.length; i++)
                    quickplayPlayersNumericIdentifiers[i] = unlockablePlayerIDs.get(i).intValue();
            }
            // Each pass of the unload timer either drops playerData or, if another load asked for
            // a delay, clears the flag and runs again after another 5 seconds. A dictionary in
            // steady use therefore stays cached.
            Director.runOnMainThread(new Runnable() {
                public void run()
                {
                    synchronized (ComputerPlayer.class)
                    {
                        if (delayUnloadFurther)
                        {
                            Director.runOnMainThread(this, 5.0f);
                            delayUnloadFurther = false;
                        }
                        else
                        {
                            playerData = null;
                        }
                    }
                }
            }, 5.0f);
        }
        else
        {
            delayUnloadFurther = true;
        }
    }

    public boolean hasUniqueTrainingData()
    {
        // True only for players without a parent entry.
        return parentID == null;
    }

    public static synchronized Iterator<String> getPlayerIdentifierIterator()
    {
        // Includes IDs whose ComputerPlayer has not been built yet.
        return players.keySet().iterator();
    }

    /**
     * Reads every stat from the merged dictionary. configurations must be created before
     * loadNewTrainingData is called, because that method stores into it.
     */
    public ComputerPlayer(Dictionary data)
    {
        super(data.getString("name"));

        parentID = data.getString("parent");
        // skillLevel is used as an ordinal index into SkillLevel.values().
        skill = SkillLevel.values()[data.getInt("skillLevel")];
        skillName = data.getString("skillLevelName");
        quickplayOrder = data.getInt("quickplayOrder", -1);
        powerRating = data.getFloat("power");
        accuracyRating = data.getFloat("accuracy");
        hookRating = data.getFloat("hook");

        image = data.getString("image", "oppSquare_pro_kellyKulick.ctx");
        quickplayImage = data.getString("quickplayImage", "oppQuickplay_pro_kellyKulick.ctx");
        idNumber = data.getInt("idNumber");

        gender = (data.getBoolean("female") ? Gender.FEMALE : Gender.MALE);
        // Interning makes the == comparisons with the string literals below valid. A missing or
        // unrecognised hand value gives an ambidextrous player.
        String hand = data.getString("hand", "").intern();
        if (hand == "right")
        {
            setHand(Handedness.RIGHT_HANDED);
        }
        else if (hand == "left")
        {
            setHand(Handedness.LEFT_HANDED);
        }
        else
        {
            setHand(Handedness.AMBIDEXTROUS);
        }

        Dictionary ballDict = data.getDictionary("balls");
        strikeBall = new BowlingBall(ballDict.getMergedChildDictionary("strike", null), null);
        spareBall = new BowlingBall(ballDict.getMergedChildDictionary("spare", null), null);
        // Starts holding the strike ball; loadThrowForPins later switches between the two balls
        // per throw.
        setBowlingBall(strikeBall);

        // The "strikes" entry maps each oil pattern name to its list of trained throw
        // configurations.
        Dictionary oilsDict = data.getDictionary("strikes");
        configurations = new HashMap<String, ComputerPlayer.Config[]>();
        for (String key : oilsDict.keySet())
        {
            List<Dictionary> configsList = oilsDict.getList(key);
            loadNewTrainingData(key, configsList);
        }

        oilScoreAdjustment = new HashMap<String, Float>();
        Dictionary scoresDict = data.getDictionary("scores");
        for (String key : scoresDict.keySet())
        {
            oilScoreAdjustment.put(key, scoresDict.getFloat(key));
        }

        fudgeInfo = new HashMap<String, ComputerPlayer.FudgeInfo[]>();
        // Fudge arrays keep the list order. calculateFudgeFactor reads them as sorted by
        // descending mean.
        Dictionary scoreTestDict = data.getDictionary("scoreTestResults");
        for (String key : scoreTestDict.keySet())
        {
            List<Dictionary> testResults = scoreTestDict.getList(key);
            FudgeInfo[] fudges = new FudgeInfo[testResults.size()];
            int index = 0;
            for (Dictionary dict : testResults)
            {
                FudgeInfo fudge = new FudgeInfo();
                fudges[index] = fudge;
                index++;
                fudge.fudgeFactor = dict.getFloat("fudge");
                fudge.mean = dict.getFloat("mean");
            }
            fudgeInfo.put(key, fudges);
        }
    }

    /**
     * Replaces any configurations already stored under key. The array is put into the map before
     * it is filled, but it holds no nulls once the loop ends.
     */
    void loadNewTrainingData(String key, List<Dictionary> configsList)
    {
        Config[] configs;
        configs = new Config[configsList.size()];
        configurations.put(key, configs);
        int index = 0;
        for (Dictionary dict : configsList)
        {
            Config config = new Config();
            configs[index] = config;
            index++;
            config.angle = dict.getFloat("angle");
            config.position = dict.getFloat("position");
            config.score = dict.getFloat("score");
            config.speed = dict.getFloat("speed");
            config.spin = dict.getFloat("spin");
        }
    }

    @Override
    public SkillLevel getSkillLevel()
    {
        return skill;
    }

    @Override
    public String getSkillLevelName()
    {
        // Falls back to the enum's display string when the data gave no name or an empty one.
        if (skillName == null || skillName.length() == 0)
        {
            return skill.getDisplayString();
        }
        return skillName;
    }

    @Override
    public boolean isHuman()
    {
        return false;
    }

    @Override
    public String getPlayerID()
    {
        return playerID;
    }

    protected void setInitialSpin(float spin)
    {
        this.spin = spin;
    }

    @Override
    public float getInitialSpin()
    {
        return spin;
    }

    @Override
    public boolean canAddSpin()
    {
        return false;
    }

    public int getQuickplayOrder()
    {
        return quickplayOrder;
    }

    @Override
    public float getPowerRating()
    {
        return powerRating;
    }

    @Override
    public float getHookRating()
    {
        return hookRating;
    }

    @Override
    public float getAccuracyRating()
    {
        return accuracyRating;
    }

    protected float getMaxSpeed()
    {
        // Scales linearly with power from MIN_SPEED to MAX_SPEED: power 5 gives 6 + 8 * 0.5 = 10,
        // and power 10 gives 14.
        return MIN_SPEED + (MAX_SPEED - MIN_SPEED) * getPowerRating() / 10.0f;
    }

    protected float getMaxSpin()
    {
        // Hook 10 gives 37, and hook 5 gives 18.5.
        return getHookRating() / 10.0f * 37.0f;
    }

    public BowlingBall getStrikeBall()
    {
        return strikeBall;
    }

    protected void setStrikeBall(BowlingBall value)
    {
        strikeBall = value;
    }

    public BowlingBall getSpareBall()
    {
        return spareBall;
    }

    protected void setSpareBall(BowlingBall value)
    {
        spareBall = value;
    }

    public void setBowlingBall(BowlingBall theBowlingBall)
    {
        setBowlingBall(null, theBowlingBall);
    }

    private void aimAtPins(int pinsInt)
    {
        Point3D averagePinLocation = Pins.getAveragePinLocation(pinsInt);
        setAngle((float) Math.atan((averagePinLocation.x - getPosition()) / averagePinLocation.z));
    }

    @Override
    public void prepareToBowlAtPins(int pins, OilPattern lane, Game game)
    {
        // With no game the fudge factor stays neutral at 1. The factor is set before addNoise,
        // which multiplies every error by it.
        if (game != null)
        {
            String oil = lane.getName();
            float targetScore = getTargetScore(game.getTargetAIScoreBase(), oil);
            accuracyFudgeFactor = calculateFudgeFactor(targetScore, oil);
        }
        else
        {
            accuracyFudgeFactor = 1.0f;
        }
        loadThrowForPins(lane, pins);
        addNoise();
    }

    /**
     * Interpolates linearly between test results ordered by descending mean. With means 200, 180,
     * 160, factors 0.5, 1.0, 1.5 and a target of 190, blend = (190-180)/(200-180) = 0.5, giving
     * 1.0 + (0.5-1.0)*0.5 = 0.75. A target of 200 or more returns 0.5, and one below 160 returns
     * 1.5.
     */
    float calculateFudgeFactor(float targetScore, String oil)
    {
        FudgeInfo[] fudges = fudgeInfo.get(oil);
        if (fudges[0].mean <= targetScore)
        {
            return fudges[0].fudgeFactor;
        }
        for (int i = 1; i < fudges.length; i++)
        {
            if (fudges[i].mean <= targetScore)
            {
                float blend = (targetScore - fudges[i].mean) / (fudges[i - 1].mean - fudges[i].mean);
                return fudges[i].fudgeFactor + (fudges[i - 1].fudgeFactor - fudges[i].fudgeFactor) * blend;
            }
        }
        return fudges[fudges.length - 1].fudgeFactor;
    }

    private void loadThrowForPins(OilPattern lane, int pinsUp)
    {
        // Defaults to a spare throw: spare ball, no spin and 80% of max speed. Each branch below
        // then overrides only position and angle. Because spin is zero, addNoise's multiplicative
        // spin error leaves spare throws without spin.
        setInitialSpin(0);
        setBowlingBall(getSpareBall());
        setSpeed(getMaxSpeed() * .8f);
        if (pinsUp == Pins.ALL_PINS || pinsUp == 0x3bf || pinsUp == 0x1ff || pinsUp == 0xe9 || pinsUp == 0x337)
        {
            // Do a good throw from the trained configurations, then switch to the strike ball
            loadStandardThrow(lane);
            // The ball is switched after loadStandardThrow, which sets speed, position, angle and
            // spin but not the ball.
            setBowlingBall(getStrikeBall());
        }
        else if (pinsUp == 0x4b || pinsUp == 0x49 || pinsUp == 0x43 || pinsUp == 0xb)
        {
            // Each fixed rule sets the starting position first, because aimAtPins measures the
            // angle from it.
            setPosition(RIGHTMOST);
            aimAtPins(3);
        }
        else if (pinsUp == 0x225 || pinsUp == 0x221 || pinsUp == 0x205 || pinsUp == 0x25)
        {
            setPosition(LEFTMOST);
            aimAtPins(5);
        }
        else if (pinsUp == 0x82 || pinsUp == 0x11 || pinsUp == 0xf9)
        {
            // Aim straight at the middle of the pins
            setPosition(Pins.getAveragePinLocation(pinsUp).x);
            setAngle(0);
        }
        else if (pinsUp == 0x208 || pinsUp == 0x248 || pinsUp == 0x68)
        {
            setPosition(RIGHTMOST);
            aimAtPins(72);
        }
        else if (pinsUp == 0x60 || pinsUp == 0x260 || pinsUp == 0x228)
        {
            setPosition(LEFTMOST);
            aimAtPins(544);
        }
        else if (pinsUp == 0x28 || pinsUp == 0x240 || pinsUp == 0x268)
        {
            // This pin set uses the rule for the bowler's hand, so a non-right-handed player takes
            // the left-side variant.
            if (isRightHanded())
            {
                setPosition(RIGHTMOST);
                aimAtPins(72);
            }
            else
            {
                setPosition(LEFTMOST);
                aimAtPins(544);
            }
        }
        else if (pinsUp == 0x280)
        {
            setPosition(LEFTMOST);
            aimAtPins(192);
        }
        else if (pinsUp == 0x140)
        {
            setPosition(RIGHTMOST);
            aimAtPins(768);
        }
        else if (pinsUp == 0x28a)
        {
            setPosition(LEFTMOST);
            aimAtPins(10);
        }
        else if (pinsUp == 0x164)
        {
            setPosition(RIGHTMOST);
            aimAtPins(36);
        }
        else if (pinsUp == 0x50)
        {
            setPosition(RIGHTMOST);
            aimAtPins(272);
        }
        else if (pinsUp == 0x210)
        {
            setPosition(LEFTMOST);
            aimAtPins(144);
        }
        else if (pinsUp == 0x208)
        {
            setPosition(RIGHTMOST);
            aimAtPins(136);
        }
        else if (pinsUp == 0x60)
        {
            setPosition(LEFTMOST);
            aimAtPins(288);
        }
        else if (pinsUp == 0x202)
        {
            setPosition(LEFTMOST);
            aimAtPins(10);
        }
        else if (pinsUp == 0x44)
        {
            setPosition(RIGHTMOST);
            aimAtPins(36);
        }
        else if (pinsUp == 0xa0)
        {
            setPosition(RIGHTMOST);
            aimAtPins(544);
        }
        else if (pinsUp == 0xc)
        {
            setPosition(RIGHTMOST);
            aimAtPins(36);
        }
        else if (pinsUp == 0x108)
        {
            setPosition(LEFTMOST);
            aimAtPins(72);
        }
        else if (pinsUp == 0x22)
        {
            setPosition(LEFTMOST);
            aimAtPins(10);
        }
        else if (Pins.getAnyPinGroup(Pins.intToBools(pinsUp, TEMP_PIN_BOOLS)) != pinsUp)
        {
            // The pins are not one connected group, throw at the largest group instead
            int groupToUse = Pins.getLargestPinGroup(TEMP_PIN_BOOLS);
            // TEMP_PIN_BOOLS is a shared static scratch array, so intToBools must fill it in the
            // condition above before getLargestPinGroup reads it here. The recursive call then
            // applies the rules to that group alone.
            loadThrowForPins(lane, groupToUse);
        }
        else
        {
            // Aim at the average pin location
            Point3D average = Pins.getAveragePinLocation(pinsUp);
            // Starts on the side opposite the pins' average x and angles across toward them.
            if (average.x < 0)
            {
                setPosition(RIGHTMOST);
            }
            else
            {
                setPosition(LEFTMOST);
            }
            aimAtPins(pinsUp);
        }
    }

    public void setNoiseDisabled(boolean value)
    {
        noiseDisabled = value;
    }

    protected void addNoise()
    {
        if (!noiseDisabled)
        {
            // Each error is a clamped unit Gaussian scaled by the accuracy error factor,
            // fudgeOverride and accuracyFudgeFactor. Speed and spin are scaled by the factor,
            // while angle and position get additive errors. For example, Gaussian 1, error factor
            // 0.305 and both fudges at 1 give a speed factor of 1 + 0.305 * 0.5 * 0.15, about
            // 1.023.
            float speedErrorFactor = clampedGaussian() * getErrorFactor() * fudgeOverride * accuracyFudgeFactor * .5f
                * SPEED_ERROR + 1.0f;
            setSpeed(getSpeed() * speedErrorFactor);

            float spinErrorFactor = clampedGaussian() * getErrorFactor() * fudgeOverride * accuracyFudgeFactor * .5f
                * SPIN_ERROR + 1.0f;
            setInitialSpin(getInitialSpin() * spinErrorFactor);

            float angleError = clampedGaussian() * getErrorFactor() * fudgeOverride * accuracyFudgeFactor * ANGLE_ERROR;
            setAngle(getAngle() + angleError);

            float positionError = clampedGaussian() * getErrorFactor() * fudgeOverride * accuracyFudgeFactor
                * POSITION_ERROR;
            setPosition(getPosition() + positionError);
        }
    }

    public void setFudgeOverride(float fudge)
    {
        this.fudgeOverride = fudge;
    }

    private static float clampedGaussian()
    {
        // Clamping to [-2, 2] limits each error to twice its scale.
        float result = (float) Random.sharedRandom.nextGaussian();
        if (result < -2)
        {
            result = -2;
        }
        else if (result > 2)
        {
            result = 2;
        }
        return result;
    }

    /**
     * Maps accuracy 0..10 to an error scale: 10 gives 1 - 0.98 = 0.02, 5 gives 1 - 0.695 = 0.305,
     * and 0 gives 0.4.
     */
    protected float getErrorFactor()
    {
        float accuracy = getAccuracyRating() / 10f;
        return 1 - (0.6f + .38f * accuracy * accuracy);
    }

    /**
     * With no trained configurations for this oil, only an error is printed, and the spare-throw
     * defaults set by loadThrowForPins stay in force.
     */
    protected void loadStandardThrow(OilPattern lane)
    {
        Config[] configs = configurations.get(lane.getName());

        if (configs == null || configs.length == 0)
        {
            System.err.println("No valid configurations for " + playerID + " on " + lane);
        }
        else
        {
            // Select a sample with probability proportional to score
            float totalScore = 0;
            for (int i = 0; i < configs.length; i++)
            {
                totalScore += configs[i].score;
            }
            // Walks the cumulative scores. With scores 1, 3, 6, a draw of 2.5 starts selection at
            // 1.5, and subtracting 3 leaves -1.5, so index 1 is chosen. A draw of 0.5 gives -0.5
            // and keeps index 0. The bound stops the walk at the last config.
            float selection = Random.sharedRandom.nextFloat(totalScore) - configs[0].score;
            int selected = 0;
            while (selected < configs.length - 1 && selection > 0)
            {
                selection -= configs[selected + 1].score;
                selected++;
            }
            Config config = configs[selected];
            setSpeed(config.speed);
            setPosition(config.position);
            setAngle(config.angle);
            setInitialSpin(config.spin);
        }
    }

    public float getMinimumPosition()
    {
        // Only left-handed players may start at LEFTMOST; every other player is limited to
        // RIGHTHANDED_LEFTMOST.
        return isLeftHanded() ? LEFTMOST : RIGHTHANDED_LEFTMOST;
    }

    public float getMaximumPosition()
    {
        // Only right-handed players may start at RIGHTMOST; every other player is limited to
        // LEFTHANDED_RIGHTMOST.
        return isRightHanded() ? RIGHTMOST : LEFTHANDED_RIGHTMOST;
    }

    @Override
    public Image getImage()
    {
        return Image.getImage(image);
    }

    public int getRandomScore(String oilType, float baseAverage)
    {
        float mean = getTargetScore(baseAverage, oilType);
        // The cast truncates toward zero, and the result is clamped to 0..300. A mean of 180 with
        // a Gaussian of 1.2 gives 180 + 30 = 210.
        int score = (int) ((float) Random.sharedRandom.nextGaussian() * SCORE_STANDARD_DEVIATION + mean);
        if (score < 0)
        {
            score = 0;
        }
        else if (score > 300)
        {
            score = 300;
        }
        return score;
    }

    float getTargetScore(float baseScore, String oilType)
    {
        // An oil with no adjustment logs a warning and uses the base score unchanged.
        Float adjustObj = oilScoreAdjustment.get(oilType);
        float adjust;
        if (adjustObj == null)
        {
            Log.w("No score stats for %s on %s", playerID, oilType);
            adjust = 0.0f;
        }
        else
        {
            adjust = adjustObj.floatValue();
        }
        return adjust + baseScore;
    }

    public FudgeInfo[] getFudgeInfo(String oilType)
    {
        return fudgeInfo.get(oilType);
    }

    public static int getUnlockablePlayerCount(SaveGame saveGame)
    {
        int count = 0;
        for (StoreItem<QuickplayItemsStore.QuickplayPurchasableItem> item : QuickplayItemsStore
            .getStore(Unlockables.Type.OPPONENT).getAllItemsIncludingHidden(saveGame))
        {
            // Counts an opponent if the save has unlocked it or if the store item is not hidden.
            if (item.getPurchasableItem().isUnlocked(saveGame) || !item.isHidden())
            {
                count++;
            }
        }
        return count;
    }

    public static synchronized int[] getUnlockablePlayers()
    {
        // Holds the numeric IDs of the quickplay-eligible players, in the order loadPlayerData
        // collected them.
        return quickplayPlayersNumericIdentifiers;
    }

    public static synchronized boolean isPlayerAvailableForQuickplay(String playerID)
    {
        return quickplayPlayersToImages.containsKey(playerID);
    }

    public static synchronized String getPlayerQuickplayImageName(String playerID)
    {
        return quickplayPlayersToImages.get(playerID);
    }

    public String getQuickplayImageName()
    {
        return quickplayImage;
    }

    @Override
    public Gender getGender()
    {
        return gender;
    }

    public ComputerPlayer getParentPlayer()
    {
        // Goes through getPlayer, so the parent is built and cached on first use.
        return parentID != null ? getPlayer(parentID) : null;
    }

    public int getNumericIdentifier()
    {
        return idNumber;
    }

    static class FudgeInfo
    {
        float fudgeFactor;
        float mean;
    }

    private static class Config
    {
        float angle, position, speed;
        float score;
        float spin;
    }

    private static final int MAX_SPEED = 14;
    private static final int MIN_SPEED = 6;
    /**
     * The error scale is 0.4 at accuracy 0, so with both fudges at 1 a unit Gaussian gives an
     * angle error of exactly atan(3/720). Dividing by 0.4 here cancels that scale.
     */
    private static final float ANGLE_ERROR = (float) Math.atan(3 / 720f) / .4f;
    /**
     * As with ANGLE_ERROR, accuracy 0 with a unit Gaussian gives a position error of 0.75 inch in
     * meters.
     */
    private static final float POSITION_ERROR = Units.inchToM(.75f) / .4f;
    private static final float SPEED_ERROR = 0.14999999f;
    private static final float SPIN_ERROR = 0.19999999f;
    private static final float SCORE_STANDARD_DEVIATION = 25.0f;
    /**
     * Values stay null until getPlayer first builds that player.
     */
    private static HashMap<String, ComputerPlayer> players;
    private static Dictionary playerData;
    private static boolean delayUnloadFurther;
    private static int[] quickplayPlayersNumericIdentifiers;
    private static HashMap<String, String> quickplayPlayersToImages;
    /**
     * Builds the registry when the class initialises, so the static lookups find their maps
     * populated.
     */
    static
    {
        loadPlayerData();
    }

    private static final boolean[] TEMP_PIN_BOOLS = new boolean[10];

    private String playerID;
    private String parentID;
    private SkillLevel skill;
    private String skillName;
    private int quickplayOrder;
    private float powerRating;
    private float accuracyRating;
    private float hookRating;
    private String image;
    private String quickplayImage;
    private int idNumber;
    private Gender gender;

    protected BowlingBall strikeBall;
    protected BowlingBall spareBall;
    private HashMap<String, ComputerPlayer.Config[]> configurations;
    private HashMap<String, Float> oilScoreAdjustment;
    private HashMap<String, ComputerPlayer.FudgeInfo[]> fudgeInfo;

    /**
     * Set again for each throw by prepareToBowlAtPins.
     */
    private float accuracyFudgeFactor;
    /**
     * An extra multiplier on every noise term, left at 1 unless setFudgeOverride changes it.
     */
    private float fudgeOverride = 1.0f;
    private boolean noiseDisabled;
    /**
     * Spin for the current throw, reset to 0 by loadThrowForPins.
     */
    private float spin;
}
