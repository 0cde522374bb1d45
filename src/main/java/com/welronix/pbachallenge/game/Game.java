/*
 * Tracks one bowling game's state for each player. Scoring runs through updateGameForPinsStanding,
 * which turns the pins left standing after each ball into a pinfall subscore and awards strike or
 * spare experience to the bowler. It then either moves on to the next ball or calls
 * advanceToNextBowler, which rotates players and ends the game after the tenth frame. Frames and
 * balls are zero-based, so frame 9 is the tenth frame and the only one that allows a third ball. A
 * dirty flag marks unsaved changes; saveState and initWithStateLoader round-trip players by ID,
 * scores, oil, location and game type, and compare decides whether another Game continues this
 * one.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.gameservices.PBARoom;
import com.welronix.pbachallenge.gameservices.QuestManager;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.userdata.GameState.GameComparisonResult;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.CollectionUtilities;
import com.welronix.util.Log;

import java.util.Arrays;
import java.util.List;

public class Game implements PLSavable
{
    /**
     * Holds the experience manager that strike and spare bonuses are credited to.
     */
    public SaveGame saveGame;
    private Player[] players;
    private Scores[] scores;
    private Player currentPlayer;
    private Location location;
    private OilPattern oilPattern;
    private boolean gameOver;
    private GameType gameType;
    private PBARoom room;
    /**
     * Starts true so a newly built game counts as unsaved; every recorded ball sets it again, and
     * loading from saved state clears it.
     */
    private boolean dirty = true;
    private Object gameID;

    private static final float DEFAULT_BASE_SCORE = 214.45f;
    
    /**
     * Saved and restored with DEFAULT_BASE_SCORE as fallback, and compared exactly in compare, so
     * any difference makes two games incompatible.
     */
    private float targetAIScoreBase = DEFAULT_BASE_SCORE;

    //amount of exp awarded for a strike or spare
    private static final int SPARE_BONUS_EXPERIENCE = 5;
    public static final int STRIKE_BONUS_EXPERIENCE = 15;

    /**
     * True when any player is a RemotePlayer; set in the constructor, recomputed on load, and
     * returned by isOnlineMultiplayer.
     */
    private boolean multiplayer;
    
    public enum GameType
    {
        QuickplaySingle,
        QuickplayVsAI,
        TournamentSingle,
        TournamentVsAI,
        OnlineMultiplayer,
        LocalMultiplayer,
        OnlineTournament
    }

    /**
     * Gives each player a fresh Scores at the same index as in players and starts with the first
     * player, so players must be non-empty. The assertions that follow check that the player
     * count, the presence of a non-human player and the presence of a remote player agree with
     * gameType.
     */
    public Game(SaveGame saveGame, Player[] players, OilPattern oilPattern, GameType gameType)
    {
        this.saveGame = saveGame;
        this.gameType = gameType;
        this.players = players;
        this.oilPattern = oilPattern;
        scores = new Scores[players.length];
        for (int i=0; i<scores.length; i++)
        {
            scores[i] = new Scores();
        }
        setActivePlayer(players[0]);

        if (CheatCodes.startOnLastFrame)
        {
            // 0 = no pins left standing (strike), 1023 = all ten pins left standing
            int pinPattern = (CheatCodes.allStrikesForSkippedFrames ? 0 : Pins.ALL_PINS);
            // Each ball goes through normal scoring and turn rotation, so all players have reached
            // frame 9 by the time the current player does.
            while (getScoresForPlayer(getCurrentPlayer()).getFrame() < 9)
                updateGameForPinsStanding(pinPattern);
        }
        
        Asserts.CSAssert((players.length == 1) == (gameType == GameType.QuickplaySingle || gameType == GameType.TournamentSingle || gameType == GameType.OnlineTournament), "Game type set incorrectly");
        
        for (int i=0; i<players.length; i++)
        {
            if (players[i] instanceof RemotePlayer)
            {
                multiplayer = true;
                break;
            }
        }
        // Single-player types must hold only HumanPlayer instances and every other type at least
        // one non-human player; the player list is put into the failure message.
        boolean noNonHumanPlayer = getNonHumanPlayer() == null;
        boolean requireNoNonHumanPlayer = (gameType == GameType.QuickplaySingle || gameType == GameType.TournamentSingle || gameType == GameType.OnlineTournament);
        if (noNonHumanPlayer != requireNoNonHumanPlayer)
        {
            String actualPlayers = "";
            for (Player p : players)
            {
                actualPlayers += p.toString() + ", ";
            }
            Asserts.CSAssert(false, "No non-human player in game that requires a second player, or a non-human player in a game that should only have a human player. GameType: %s, Players: %s", 
                    gameType, actualPlayers);
        }
        Asserts.CSAssert(multiplayer == (gameType == GameType.OnlineMultiplayer || gameType == GameType.LocalMultiplayer), "Game type set incorrectly");
    }

    public void setGameType(GameType gameType)
    {
        this.gameType = gameType;
    }

    public GameType getGameType()
    {
        return gameType;
    }

    protected void setScoresForPlayer(Player player, Scores scores)
    {
        this.scores[getPlayerIndex(player)] = scores;
    }

    public Scores getScoresForPlayer(Player player)
    {
        return scores[getPlayerIndex(player)];
    }

    /**
     * Linear search by equals that returns -1 for a player not in the game, so getScoresForPlayer
     * and setScoresForPlayer throw an array index exception for such a player.
     */
    public int getPlayerIndex(Player player)
    {
        for (int i=0; i<players.length; i++)
        {
            if (players[i].equals(player))
            {
                return i;
            }
        }
        return -1;
    }

    public Player getPlayer(int playerIndex)
    {
        return players[playerIndex];
    }

    public boolean isOnlineMultiplayer()
    {
        return multiplayer;
    }

    /**
     * True as soon as any player is a LocalPlayer, regardless of gameType.
     */
    public boolean isLocalMultiplayer()
    {
        for (int i=0; i<players.length; i++)
        {
            if (players[i] instanceof LocalPlayer)
                return true;
        }
        
        return false;
    }

    public PBARoom getRoom()
    {
        return room;
    }

    public void setRoom(PBARoom multiplayerRoom)
    {
        this.room = multiplayerRoom;
    }

    public boolean isGameOver()
    {
        return gameOver;
    }

    public float getTargetAIScoreBase()
    {
        return targetAIScoreBase;
    }

    public void setTargetAIScoreBase(float newBase)
    {
        targetAIScoreBase = newBase;
    }

    /**
     * Records one ball for the current player from the pin pattern left standing after it. The
     * pattern only shows what is standing now, so pins already down from earlier balls on the same
     * rack are subtracted to get this ball's pinfall. Scoring, bonuses and turn order all read
     * frame, ball index and subscores from the current player's Scores.
     */
    public void updateGameForPinsStanding(int standingPinPattern)
    {
        this.dirty = true;
        
        int pinsUpAfterBall = Pins.countPins(standingPinPattern);

        Scores scores = getScoresForPlayer(currentPlayer);
        int frame = scores.getFrame();
        int ball = scores.getBalls();

        // Example: in frame 4 the first ball leaves 3 standing, so 7 is recorded; the second ball
        // leaves 1 standing, giving 9, minus the 7 already down, so 2 is recorded.
        int pinsKnockedOver = 10 - pinsUpAfterBall;

        // Read before this ball's subscore is written; it is only used in tenth-frame cases where
        // ball is 1 or 2, when the first ball is already stored.
        int lastFrameFirstBall = scores.getSubscore(9, 0);
        
        /**
         * this accounts for 2nd and 3rd balls
         */
        if (ball > 0)
        {
            if (frame < 9)
            {
                pinsKnockedOver -= scores.getSubscore(frame, 0);
            }
            // adjust pinsKnockedOver for the previous ball(s) thrown in the 10th frame
            else
            {
                // In the tenth frame the rack is reset after a strike, so only a second ball after
                // a non-strike first ball, or a third ball after a strike and a non-strike second
                // ball, shares its rack with an earlier ball. After a spare or two strikes the
                // third ball starts from a full rack and nothing is subtracted.
                if (ball == 1 && lastFrameFirstBall != 10)
                {
                    pinsKnockedOver -= lastFrameFirstBall;
                }
                else if (ball == 2 && lastFrameFirstBall == 10 && scores.getSubscore(9, 1) != 10)
                {
                    pinsKnockedOver -= scores.getSubscore(9, 1);
                }
            }
        }

        // Quest pinfall events are only sent for a local human bowler who is signed in to the game
        // services.
        if (currentPlayer.isHuman() && currentPlayer.isLocal() && ServicesManager.getInstance().getSignedIn())
        {
            QuestManager.submitEvent(QuestManager.getPinfallEventId(), pinsKnockedOver);
        }
        // Must come before the turn check below, which reads the tenth-frame second subscore
        // including this ball.
        scores.setSubscore(frame, ball, pinsKnockedOver, Pins.isSplit(standingPinPattern));

        // When this ball clears the rack, clearing a full rack counts as a strike and finishing a
        // rack left by an earlier ball counts as a spare.
        if (pinsUpAfterBall == 0)
        {
            if (ball == 0)
            {
                strikeBowled();
            }
            else if (frame < 9 && ball == 1)
            {
                spareBowled();
            }
            else if (ball == 1)
            {
                // Tenth frame second ball: after a first-ball strike it faced a full rack.
                if (lastFrameFirstBall == 10)
                {
                    strikeBowled();
                }
                else
                {
                    spareBowled();
                }
            }
            else
            {
                // Third ball: it finished a leftover rack only when the first ball was a strike
                // and the second wasn't; after a spare or two strikes it faced a full rack.
                if (lastFrameFirstBall == 10 && (scores.getSubscore(9, 1) != 10))
                {
                    spareBowled();
                }
                else
                {
                    strikeBowled();
                }
            }

        }

        // the turn passes after a strike or a second ball in frames 1-9,
        // or once the 10th frame is complete
        if ((frame < 9 && pinsKnockedOver == 10) ||
            (frame < 9 && ball == 1) || 
            (frame == 9 &&
             (ball == 2 || (ball == 1 && scores.getSubscore(9, 1) + lastFrameFirstBall < 10))))
        {
            // Example: a tenth frame of 6 then 3 sums to 9, so the turn passes after two balls,
            // while 6 then 4, or a first-ball strike, earns a third ball.
            advanceToNextBowler();
        }
        else
        {
            // Otherwise the same player keeps bowling in this frame.
            scores.setBalls(ball + 1);
        }
    }

    //award experience for a spare
    private void spareBowled()
    {
        // Credits the player who just bowled, so the bonus calls must run before
        // advanceToNextBowler changes the current player; only HumanPlayer or LocalPlayer
        // instances earn experience.
        Player player = getCurrentPlayer();
        if (player instanceof HumanPlayer || player instanceof LocalPlayer)
            saveGame.experienceManager.awardExperience(SPARE_BONUS_EXPERIENCE);
    }

    //award experience for a strike
    private void strikeBowled()
    {
        Player player = getCurrentPlayer();
        if (player instanceof HumanPlayer || player instanceof LocalPlayer)
            saveGame.experienceManager.awardExperience(STRIKE_BONUS_EXPERIENCE);
    }

    /**
     * Moves the finished player's Scores to the next frame, or to ball index 3 of frame 9, past
     * the tenth frame's last ball, then hands the turn to the next player by index. Wrapping back
     * to index 0 means every player has finished this frame; if that frame was the tenth, the game
     * ends and the current player is left unchanged. Example with two players: after player 1
     * finishes frame 9, (1 + 1) % 2 is 0, so gameOver is set.
     */
    private void advanceToNextBowler()
    {
        Scores scores = getScoresForPlayer(currentPlayer);
        int frame = scores.getFrame();
        if (frame < 9)
        {
            scores.setProgress(frame + 1, 0);
        }
        else
        {
            scores.setProgress(9, 3);
        }

        int playerIndex = getPlayerIndex(currentPlayer);
        playerIndex = (playerIndex + 1) % players.length;

        if (playerIndex != 0)
        {
            setActivePlayer(getPlayer(playerIndex));
        }
        else
        {
            if (frame < 9)
            {
                setActivePlayer(getPlayer(playerIndex));
            }
            else
            {
                gameOver = true;
            }
        }
    }

    private void setActivePlayer(Player currentPlayer)
    {
        this.currentPlayer = currentPlayer;
    }

    public Player getCurrentPlayer()
    {
        return currentPlayer;
    }

    /**
     * True on a frame's first ball, or on the tenth frame's second ball after a first-ball strike;
     * a tenth-frame third ball always gives false.
     */
    public boolean shouldSavePins()
    {
        Scores scores = getScoresForPlayer(currentPlayer);
        int ball = scores.getBalls();
        int frame = scores.getFrame();

        return ball == 0 || (frame == 9 && ball == 1 && scores.getSubscore(9, 0) == 10);
    }

    public int getPlayerCount()
    {
        return players.length;
    }

    public OilPattern getOilPattern()
    {
        return oilPattern;
    }

    public HumanPlayer getHumanPlayer()
    {
        for (Player p : players)
        {
            if (p instanceof HumanPlayer)
            {
                return (HumanPlayer)p;
            }
        }
        return null;
    }

    public ComputerPlayer getComputerPlayer()
    {
        for (Player p : players)
        {
            if (p instanceof ComputerPlayer)
            {
                return (ComputerPlayer)p;
            }
        }
        return null;
    }

    /**
     * Returns the first player that isn't a HumanPlayer instance, or null; the constructor uses
     * this to check gameType.
     */
    public Player getNonHumanPlayer()
    {
        for (Player p : players)
        {
            if (!(p instanceof HumanPlayer))
                return p;
        }
        
        return null;
    }

    /**
     * Moves every player's Scores to the start of frame 9 without changing the current player, the
     * dirty flag or experience. With the cheat set, the frames from each player's current frame
     * through frame 8 are first filled with first-ball strikes.
     */
    public void skipToLastFrame()
    {
        for (Scores s : scores)
        {
            if (CheatCodes.allStrikesForSkippedFrames)
            {
                for (int i=s.getFrame(); i<9; i++)
                {
                    s.setSubscore(i, 0, 10, false);
                }
            }
            s.setProgress(9, 0);
        }
    }

    public Location getLocation()
    {
        return location;
    }

    public void setLocation(Location newLocation)
    {
        location = newLocation;
    }

    // PLSavable interface

    Game(PLStateLoader stateLoader)
    {
    }

    /**
     * Players are written as IDs, and oil and location as names, which initWithStateLoader
     * resolves back to objects. gameOver is only written when true. gameType is stored by ordinal,
     * so reordering the enum changes what saved games load as.
     */
    @Override
    public void saveState(PLStateSaver stateSaver) throws StateSaverException
    {
        String[] playerIDs = new String[players.length];
        for (int i=0; i<playerIDs.length; i++)
        {
            playerIDs[i] = players[i].getPlayerID();
        }
        stateSaver.putArray("players", playerIDs);
        stateSaver.putObject("gameID", gameID);
        stateSaver.putArray("scores", scores);
        if (gameOver)
        {
            stateSaver.putBoolean("gameOver", gameOver);
        }
        stateSaver.putString("oil", oilPattern.getName());
        stateSaver.putInt("currentPlayerIndex", CollectionUtilities.indexOfObjectEqualTo(players, currentPlayer));

        stateSaver.putFloat("targetAIScoreBase", targetAIScoreBase);
        stateSaver.putString("location", location.getIdentifier());
        stateSaver.putInt("gameType", gameType.ordinal());
        
        // Needs a HumanPlayer in the game: with none, getScoresForPlayer looks up index -1.
        Analytics.setVariable("current_game_score", getScoresForPlayer(getHumanPlayer()).getScoreThroughFrame(9));
    }

    @Override
    public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException
    {
        // A freshly loaded game matches what was saved, so it starts clean.
        dirty = false;
        List<String> playerIDs = stateLoader.getRequiredList("players");
        players = new Player[playerIDs.size()];
        for (int i=0; i<players.length; i++)
        {
            // An unknown player ID aborts the whole load with StateSaverException.
            players[i] = Player.getPlayer(playerIDs.get(i));
            if (players[i] == null)
            {
                Asserts.CSAssert(false, "Player not found: %s", playerIDs.get(i));
                throw new StateSaverException("Unknown player ID");
            }

        }
        // The ordinal must match the saved enum order; an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        gameType = GameType.values()[stateLoader.getInt("gameType")];
        multiplayer = getRemotePlayer() != null;
        gameID = stateLoader.get("gameID");
        List<Scores> scoresList = stateLoader.getRequiredList("scores");
        // List.toArray only reuses the given array when the list fits, so more saved scores than
        // players yields a longer array, and fewer leaves null entries at the end.
        scores = scoresList.toArray(new Scores[players.length]);
        gameOver = stateLoader.getBoolean("gameOver");
        oilPattern = OilPattern.oilPatternNamed(stateLoader.getString("oil"));
        if (oilPattern == null)
            oilPattern = OilPattern.BLOCK;

        int currentPlayerIndex = stateLoader.getInt("currentPlayerIndex");
        // Clamped into range, so a saved -1 becomes 0, and 5 with two players becomes 1.
        currentPlayerIndex = Math.max(Math.min(currentPlayerIndex, players.length-1), 0);
        currentPlayer = players[currentPlayerIndex];

        targetAIScoreBase = stateLoader.getFloat("targetAIScoreBase", DEFAULT_BASE_SCORE);

        location = Location.getLocation(stateLoader.getString("location"));
        if (location == null)
        {
            // An unknown location falls back to the first identifier that getLocationIdentifiers
            // iterates to.
            location = Location.getLocation(Location.getLocationIdentifiers().iterator().next());
        }
    }

    public RemotePlayer getRemotePlayer()
    {
        for (Player p : players)
        {
            if (p instanceof RemotePlayer)
            {
                return (RemotePlayer)p;
            }
        }
        return null;
    }

    public boolean isDirty()
    {
        return dirty;
    }

    public void markDirty()
    {
        dirty = true;
    }

    public void clearDirty()
    {
        dirty = false;
    }

    /**
     * Compares players and scores element by element with equals and the other fields by
     * reference; gameType, gameID, targetAIScoreBase, opponentForfeit and dirty are not part of
     * equality.
     */
    @Override
    public boolean equals(Object other)
    {
        if (other instanceof Game)
        {
            Game o = (Game)other;
            return Arrays.equals(players, o.players)
            && Arrays.equals(scores, o.scores)
            && location == o.location 
            && gameOver == o.gameOver 
            && oilPattern == o.oilPattern 
            && currentPlayer == o.currentPlayer
            && multiplayer == o.multiplayer
            && room == o.room;
        }
        return false;
    }

    /**
     * A constant hash stays consistent with equals for any pair of games, but puts every Game in
     * the same hash bucket; each call logs a warning.
     */
    @Override
    public int hashCode()
    {
        Log.w("game has a stupid hashCode implementation");
        return 12;
    }

    /**
     * Only held in memory, since saveState doesn't write it.
     */
    private boolean opponentForfeit;
    public void setOpponentForfeit(boolean forfeit)
    {
        opponentForfeit = forfeit;
    }

    public boolean getOpponentForfeit()
    {
        return opponentForfeit;
    }

    @Override
    public String toString()
    {
        return getClass().getCanonicalName() + "@" + Integer.toHexString(System.identityHashCode(this))
            + ": {players = "+Arrays.toString(players)+"; currentPlayer = "+currentPlayer+";  scores = " + Arrays.toString(scores) + "}";
    }

    /**
     * Returns whether the given Game is a logical continuation of this one.
     * If other is null, or doesn't have the same players, the same Location, GameType, etc., 
     * then the result is INCOMPATIBLE. Otherwise, the result is derived from calling
     * {@link Scores#compare(Scores)} on the scores of the first and, if present, second player.
     * 
     * @param other The game to compare to this one
     * @return The results of the comparison
     */
    public GameComparisonResult compare(Game other)
    {
        if (other == null)
            return GameComparisonResult.INCOMPATIBLE;

        if (gameType != other.gameType)
            return GameComparisonResult.INCOMPATIBLE;

        // The reference check lets two null IDs match; otherwise this ID must be non-null and
        // equal to the other by equals.
        if (gameID != other.gameID)
        {
            if (gameID == null || !gameID.equals(other.gameID))
                return GameComparisonResult.INCOMPATIBLE;
        }

        if (players.length != other.players.length)
            return GameComparisonResult.INCOMPATIBLE;

        // Players must match by ID in the same order, so swapped seats are incompatible.
        for (int i=0; i<players.length; i++)
        {
            if (!players[i].getPlayerID().equals(other.players[i].getPlayerID()))
                return GameComparisonResult.INCOMPATIBLE;
        }

        if (!location.getIdentifier().equals(other.location.getIdentifier()))
            return GameComparisonResult.INCOMPATIBLE;

        if (oilPattern != other.oilPattern)
            return GameComparisonResult.INCOMPATIBLE;

        // Exact float comparison.
        if (targetAIScoreBase != other.targetAIScoreBase)
            return GameComparisonResult.INCOMPATIBLE;

        if (scores.length != other.scores.length || scores.length < 1)
            return GameComparisonResult.INCOMPATIBLE;

        // Only the first two players' Scores decide the result. Either one being INCOMPATIBLE
        // makes the whole result INCOMPATIBLE; otherwise the first player's result is used, unless
        // it is SAME, in which case the second player's is used.
        GameComparisonResult result = scores[0].compare(other.scores[0]);
        if (scores.length > 1)
        {
            GameComparisonResult result2 = scores[1].compare(other.scores[1]);
            if (result == GameComparisonResult.INCOMPATIBLE || result2 == GameComparisonResult.INCOMPATIBLE)
                return GameComparisonResult.INCOMPATIBLE;

            if (result == GameComparisonResult.SAME)
                result = result2;
        }

        return result;
    }

    public Object getGameID()
    {
        return gameID;
    }

    public void setGameID(Object id)
    {
        gameID = id;
    }
}
