/*
 * Holds one tournament's per-round ActiveGameData in a list indexed by round number, and derives
 * tournament-wide facts from it: summed challenge counters, whether the spin was used in any game,
 * and whether pins blew up on a throw made with a ball other than "bomb". The starting level and
 * ball count come from the first game. The whole list is saved and loaded as one encoded list
 * under "games".
 */
package com.welronix.pbachallenge.game.data;

import com.welronix.system.crashreport.Asserts;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

import java.util.ArrayList;
import java.util.List;

public class ActiveTournamentData implements PLSavable
{
    private List<ActiveGameData> gameResults;
    
    private ActiveTournamentData(PLStateLoader stateLoader)
    {
    }
    
    public ActiveTournamentData()
    {
        gameResults = new ArrayList<ActiveGameData>();
    }
    
    public ActiveGameData getGameResult(int roundNumber)
    {
        // Round numbers that are negative or past the end return null.
        return (roundNumber < gameResults.size() && roundNumber >= 0) ? gameResults.get(roundNumber)  : null;
    }
    
    public int getChallengeInfo(String key)
    {
    	int retVal = 0;
    	
    	for (ActiveGameData agd : gameResults)
    	{
    		// Null entries count as 0, so games holding 2, null and 3 for a key give 5.
    		retVal += (agd != null) ? agd.getChallengeInfo(key) : 0;
    	}
    	
    	return retVal;
    }
    
    public int getNumberOfGames()
    {
        return gameResults.size();
    }
    
    public void setGameResult(ActiveGameData gameData, int roundNumber)
    {
        // A round equal to the size means append. With 3 games, round 1 replaces game 1 and round
        // 3 appends; round 5 or -1 fails the assertion and is still appended, at index 3.
        boolean inBounds = (roundNumber<=gameResults.size() && roundNumber>=0);
        Asserts.CSAssert(inBounds, "Array index %d out of bounds (%d)", roundNumber, gameResults.size());
        if (roundNumber < gameResults.size())
        {
            gameResults.set(roundNumber, gameData);
        }
        else if (roundNumber == gameResults.size() || !inBounds)
        {
            gameResults.add(gameData);
        }
    }
    
    public int getStartingLevel()
    {
    	// Reads only the first game, so at least one game must be stored.
    	return gameResults.get(0).getStartingLevel();
    }
    
    public int getStartingBallCount()
    {
    	return gameResults.get(0).getStartingBallCount();
    }
    
    public boolean getSpinUsed()
    {
    	boolean spinUsed = false;
    	
    	for (ActiveGameData agd : gameResults)
    	{
    		if (agd != null && agd.getSpinUsed())
    		{
    			spinUsed = true;
    			break;
    		}
    	}
    	
    	return spinUsed;
    }
    
    public boolean getNonBombBallUsedToBlowUpPins()
    {
    	boolean otherBallUsed = false;
    	
    	for (ActiveGameData agd : gameResults)
    	{
    		for (int frame = 0; frame < 10; frame++)
    		{
    			// the 10th frame has a third throw
    			for (int ball = 0; ball < (frame == 9 ? 3 : 2); ball++)
    			{
    				// Like the other loops, a null game entry is skipped here.
    				if (agd != null && agd.getPinsBlownUp(frame, ball) && !"bomb".equals(agd.getBallUsed(frame, ball)))
    				{
    					otherBallUsed = true;
    					// This leaves only the ball loop; the frame and game loops keep running,
    					// but once the flag is true it is never reset to false.
    					break;
    				}
    			}
    		}
    	}
    	
    	return otherBallUsed;
    }
    
    public void rewindGame()
    {
    	// Drops the most recently added game, so the list must not be empty.
    	gameResults.remove(gameResults.size()-1);
    }
    
    @Override
    public void saveState(PLStateSaver stateSaver) throws StateSaverException
    {
        stateSaver.putEncodedList("games", gameResults);
    }
    
    @Override
    public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException
    {
        // A missing "games" entry becomes an empty list rather than null.
        gameResults = stateLoader.getList("games");
        if (gameResults == null)
        {
            gameResults = new ArrayList<ActiveGameData>();
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if (obj instanceof ActiveTournamentData) {
            if (obj == this) {
                isEqual = true;
            } else {
                ActiveTournamentData atd = (ActiveTournamentData) obj;
                // List equality compares the games pairwise with ActiveGameData.equals.
                isEqual = this.gameResults.equals(atd.gameResults);
            }
        }
        return isEqual;
    }

}
