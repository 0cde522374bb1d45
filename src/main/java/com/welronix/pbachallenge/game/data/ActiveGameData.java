/*
 * Records one bowling game's per-throw details (game ball used, chosen pin configuration, whether
 * pins blew up) in three parallel 21-slot arrays, together with the score object, the player's
 * level and shelf ball count at the start, the spin flag and an optional string-to-int challenge
 * counter map. All per-throw access goes through readArray and writeArray, which map a frame and
 * ball to slot 2*frame+ball once checkBounds accepts them. saveState flattens every field into a
 * property-list saver, nesting the scores as bytes from an ordered saver, and initWithStateLoader
 * reads the same keys back.
 */
package com.welronix.pbachallenge.game.data;

import com.welronix.pbachallenge.game.Scores;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.ordered.OrderedStateLoader;
import com.welronix.system.saving.ordered.OrderedStateSaver;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Log;
import com.welronix.util.ObjectUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ActiveGameData implements PLSavable
{
    /**
     * Slots are indexed 2*frame+ball, so the 10th frame's third throw (frame 9, ball 2) lands in
     * slot 20, the last one.
     */
    private static final int FRAME_BALL_COUNT = 10*2 + 1;
    
    // Two throws per frame, plus the extra third throw of the 10th frame
    private String[] ballsUsed = new String[FRAME_BALL_COUNT]; //Which game ball the player used on each throw (if null, not using a ball)
    private Integer[] pinConfigurations = new Integer[FRAME_BALL_COUNT]; //Which pin configuration was chosen for each throw
    private Boolean[] blewUpPins = new Boolean[FRAME_BALL_COUNT]; //Did the pins blow up on that throw
    private Scores scores;
    
    private int startingLevel;
    private int startingBallCount; // how many balls the user had on their shelf when they started
    private boolean spinUsed; // true if they used "the spin"
    
    private HashMap<String, Integer> challengeInfoData;
    
    public ActiveGameData(SaveGame saveGame)
    {
        // Getters unbox the pin and blow-up entries into int and boolean, so those arrays are
        // filled with 0 and false rather than left at their null defaults.
        for (int i = 0; i < FRAME_BALL_COUNT; i++) {
            ballsUsed[i] = null;
            pinConfigurations[i] = 0;
            blewUpPins[i] = false;
        }
        
        // With a null save game, startingLevel and startingBallCount keep their default of 0.
        if (saveGame != null)
        {
        	startingLevel = saveGame.experienceManager.getLevel();
        	startingBallCount = saveGame.bowlingBalls.numberOfOwnedBowlingBalls();
        }
    }
    
    /**
     * Delegates with a null save game, so the arrays get their defaults and the starting values
     * stay 0; the loader argument itself is not read here.
     */
    public ActiveGameData(PLStateLoader stateLoader) {
        this((SaveGame)null);
    }
    
    /**
     * Accepts frames 0..9 with ball 0 or 1, and ball 2 only in frame 9; e.g. (9,2) passes and maps
     * to slot 20, while (3,2) is rejected because it would alias slot 8, frame 4's first ball.
     */
    static boolean checkBounds(int frame, int ball)
    {
        // frame is 0 indexed and ball is either 0 or 1, or 0,1,2 for the 10th frame
        return frame>=0 && frame<10 && ball>=0 && (ball<2 || ball==2 && frame==9);
    }
    
    /**
     * When the indices fail checkBounds, an assertion naming the caller is raised and the fallback
     * is returned without touching the array; otherwise the stored slot is returned, which for
     * ballsUsed may be null.
     */
    private <T> T readArray(String callingMethodName, T[] array, int frame, int ball, T fallback)
    {
        T retval = fallback;
        
        if (!checkBounds(frame, ball))
        {
            Asserts.CSAssert(false, "Invalid bounds passed to %s: frame=%d, ball=%d", callingMethodName, frame, ball);
        }
        else
        {
            retval = array[2*frame + ball];
        }
        
        return retval;
    }
    
    /**
     * Out-of-range writes are asserted and then dropped, so no slot changes.
     */
    private <T> void writeArray(String callingMethodName, T[] array, int frame, int ball, T value)
    {
        if (!checkBounds(frame, ball))
        {
            Asserts.CSAssert(false, "Invalid bounds passed to %s: frame=%d, ball=%d", callingMethodName, frame, ball);
        }
        else
        {
            array[2*frame + ball] = value;
        }
    }
    
    // frame and ball are indexed from 0 here
    public String getBallUsed(int frame, int ball)
    {
        return readArray("getBallUsed", ballsUsed, frame, ball, null);
    }
    
    public void setBallUsed(int frame, int ball, String id)
    {
        writeArray("setBallUsed", ballsUsed, frame, ball, id);
    }
    
    public void setPinConfigurationResult(int frame, int ball, int pinsInt)
    {
        writeArray("setPinConfigurationResult", pinConfigurations, frame, ball, pinsInt);
    }
    
    public int getPinConfigurationResult(int frame, int ball)
    {
        return readArray("getPinConfigurationResult", pinConfigurations, frame, ball, 0);
    }
    
    public void setPinsBlownUp(boolean explodey, int frame, int ball)
    {
        writeArray("setBlewUpPins", blewUpPins, frame, ball, explodey);
    }
    
    public boolean getPinsBlownUp(int frame, int ball)
    {
        return readArray("getPinsBlownUp", blewUpPins, frame, ball, false);
    }
    
    public Scores getScores()
    {
        return scores;
    }
    
    public void setScores(Scores newScores)
    {
        this.scores = newScores;
    }
    
    public int getStartingLevel()
    {
    	return startingLevel;
    }
    
    public int getStartingBallCount()
    {
    	return startingBallCount;
    }
    
    public boolean getSpinUsed()
    {
    	return spinUsed;
    }
    
    public void setSpinUsed(boolean spinUsed)
    {
    	this.spinUsed = spinUsed;
    }
    
    /**
     * A missing map and a missing key both read as 0, so an unset counter looks the same as one
     * set to 0.
     */
    public int getChallengeInfo(String key)
    {
    	int retVal = 0;
    	
    	if (challengeInfoData != null)
    	{
    		Integer temp = challengeInfoData.get(key);
    		retVal = (temp!=null) ? temp : 0;
    	}
    	
    	return retVal;
    }
    
    /**
     * The map is created on the first write only, so a game with no challenge data keeps it null
     * and saveState then writes no challenge keys.
     */
    public void setChallengeInfo(String key, int value)
    {
    	if (challengeInfoData == null)
    	{
    		challengeInfoData = new HashMap<String, Integer>();
    	}
    	
    	challengeInfoData.put(key, value);
    }
    
    @Override
    public void saveState(PLStateSaver stateSaver) throws StateSaverException
    {
        stateSaver.putInt("startingLevel", startingLevel);
        stateSaver.putInt("startingBallCount", startingBallCount);
        stateSaver.putBoolean("spinUsed", spinUsed);
        
        stateSaver.putArray("ballsUsed", ballsUsed);
        
        // Scores are serialized through a separate ordered saver and stored as one byte blob under
        // "scores"; scores is dereferenced here, so it must have been set through setScores first.
        OrderedStateSaver oss = new OrderedStateSaver(0, 32);
        scores.saveState(oss);
        stateSaver.putData("scores", oss.getData());
        
        List<Integer> lpinConfigurations = new ArrayList<Integer>(FRAME_BALL_COUNT);
        for (int i = 0; i < FRAME_BALL_COUNT; i++) {
            lpinConfigurations.add(pinConfigurations[i]);
        }
        stateSaver.putEncodedList("pinConfigurations", lpinConfigurations);
        
        // Each throw becomes an int flag with bit 0 set when its pins blew up (true gives 1, false
        // gives 0); initWithStateLoader reads only that bit back.
        List<Integer> specialEvents = new ArrayList<Integer>();
        for (int i = 0; i < FRAME_BALL_COUNT; i++) {
            specialEvents.add(blewUpPins[i] ? (1 << 0) : 0);
        }
        stateSaver.putEncodedList("specialEvents", specialEvents);
        
        // Keys and values are written as two parallel lists built from one snapshot of keySet, so
        // entry i of each list belongs together.
        if (challengeInfoData != null)
        {
            List<String> challengeKeys = new ArrayList<String>(challengeInfoData.keySet());
            List<Integer> challengeValues = new ArrayList<Integer>(challengeKeys.size());
            for (String key : challengeKeys) {
                challengeValues.add(challengeInfoData.get(key));
            }
            stateSaver.putArray("challengeInfoKeys", challengeKeys.toArray(new String[challengeKeys.size()]));
            stateSaver.putEncodedList("challengeInfoValues", challengeValues);
        }
    }

    @Override
    public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException
    {
    	startingLevel = stateLoader.getInt("startingLevel");
    	startingBallCount = stateLoader.getInt("startingBallCount");
    	spinUsed = stateLoader.getBoolean("spinUsed");
    	
    	// Challenge data is restored only when both lists exist and have the same size; otherwise
    	// the map is left as it was.
    	List<String> challengeKeys = stateLoader.getList("challengeInfoKeys");
    	List<Integer> challengeValues = stateLoader.getList("challengeInfoValues");
    	if (challengeKeys != null && challengeValues != null && challengeKeys.size() == challengeValues.size())
    	{
    		for (int i = 0; i < challengeKeys.size(); i++) {
    			setChallengeInfo(challengeKeys.get(i), challengeValues.get(i));
    		}
    	}
    	
    	List<String> ballsUsedLists =  stateLoader.getList("ballsUsed");
    	
    	// List.toArray copies into the existing 21-slot array when the list fits, and nulls the
    	// slot just past the last copied element if the list is shorter; a longer list produces a
    	// new, longer array.
    	ballsUsed = ballsUsedLists.toArray(ballsUsed);
    	
        byte[] scoreData = stateLoader.getData("scores");
        
        // pin configurations stuff
        List<Integer> configs = stateLoader.getList("pinConfigurations");
        List<Integer> events = stateLoader.getList("specialEvents");
        
        // A list of any length other than 21 is ignored and the current entries are kept, so saved
        // throws are never placed into shifted slots.
        if (configs != null && configs.size() == FRAME_BALL_COUNT) {
            for (int i = 0; i < FRAME_BALL_COUNT; i++) {
                this.pinConfigurations[i] = configs.get(i);
            }
        }
        if (events != null && events.size() == FRAME_BALL_COUNT) {
            for (int i = 0; i < FRAME_BALL_COUNT; i++) {
                this.blewUpPins[i] = (events.get(i) & (1 << 0)) != 0;
            }
        }
        // The byte blob is rebuilt into a fresh Scores through an ordered loader, mirroring the
        // ordered saver used in saveState.
        scores = new Scores(new OrderedStateLoader(scoreData));
    }
    
    @Override
    public boolean equals(Object obj) {
        boolean retVal = false;
        // Compares every field that saveState writes, with the arrays checked element by element
        // by Arrays.equals.
        if (obj instanceof ActiveGameData) {
            ActiveGameData agd = (ActiveGameData) obj;
            
            retVal = (Arrays.equals(this.ballsUsed, agd.ballsUsed)) &&
                     (Arrays.equals(this.pinConfigurations, agd.pinConfigurations)) &&
                     (Arrays.equals(this.blewUpPins, agd.blewUpPins)) &&
                     (this.startingLevel == agd.startingLevel) &&
                     (this.startingBallCount == agd.startingBallCount) &&
                     (this.spinUsed == agd.spinUsed) &&
                     (ObjectUtil.isEqual(this.challengeInfoData, agd.challengeInfoData)) && 
                     (ObjectUtil.isEqual(this.scores, agd.scores));
        }
        
        return retVal;
    }

    @Override
    public int hashCode() {
        Log.w("hashCode has a stupid implementation in ActiveGameData");
        // A constant keeps hashCode consistent with equals, since equal objects always share it,
        // though every instance lands in the same hash bucket.
        return 1234;
    }
}
