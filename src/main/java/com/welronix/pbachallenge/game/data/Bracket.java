/*
 * Lays out a single-elimination bracket in one flat array with two slots per game, round 0's games
 * first and each later round after it, plus a final slot for the champion. makeBracket pre-seeds
 * every round from the champion slot downward, setWinner writes a game's winner into its slot in
 * the next round, and getOpponent scans one round's slots to find who a player faces.
 */
package com.welronix.pbachallenge.game.data;

import com.welronix.util.MathUtilities;

// Tournament players use 0 based indexing.
public class Bracket
{
    private int[] bracket;
    private int totalRounds;
    private int playerCount;
    
    public Bracket(int numberOfPlayers)
    {
        this.playerCount = numberOfPlayers;
        // The layout relies on playerCount being a power of two; e.g. 8 players give 4, 2 and 1
        // games in rounds 0, 1 and 2.
        this.totalRounds = MathUtilities.log2(playerCount);
        bracket = makeBracket();
    }
    
    public int getNumberOfRounds()
    {
        return totalRounds;
    }
    
    // roundNumber is 0-indexed
    public int getNumberOfGamesInRound(int roundNumber)
    {
        return playerCount / (int)Math.pow(2, roundNumber+1);
    }
    
    public int getPlayer(int roundNumber, int gameNumber, int playerNumber)
    {
        int offset = getBracketIndex(roundNumber, gameNumber, playerNumber);

        return bracket[offset];
    }
    
    public void setPlayer(int roundNumber, int gameNumber, int playerNumber, int player)
    {
        int offset = getBracketIndex(roundNumber, gameNumber, playerNumber);
        
        bracket[offset] = player;
    }
    
	/**
	 * Round r starts at game P - (P>>r), since the earlier rounds hold that many games. For 8
	 * players, round 1, game 1, slot 1 gives game 8-4+1=5 and index 11, and the champion slot
	 * (round 3, game 0, slot 0) is index 14.
	 */
	private int getBracketIndex(int round, int game, int player)
	{
		int playersInRound = playerCount >> round;
		int totalGames = playerCount - 1;
		int remainingGames = playersInRound - 1;
		
		int game_ = totalGames - remainingGames + game;
		return 2*game_ + player;
	}
	
	/**
	 * This reverses setWinner's mapping: slot p of game g in the next round was filled by game
	 * 2g+p of the previous round, so nextRound is not needed.
	 */
	public int getPreviousGame(int nextRound, int gameNumber, int playerNumber)
	{
		return 2*gameNumber + playerNumber;
	}
    
    public void setWinner(int round, int game, int winner)
    {
        // Game g's winner goes to game g/2 of the next round, in slot g%2; e.g. games 2 and 3 of
        // round 0 feed the two slots of game 1 in round 1.
        setPlayer(round+1, game/2, game%2, winner);
    }
    
    public int getWinner(int round, int game)
    {
        return getPlayer(round+1, game/2, game%2);
    }
    
    /**
     * Seeds from the champion slot, set to player 0, toward round 0: each slot of a round becomes
     * a game whose first player is that slot's value and whose second is players-1 minus it. For 4
     * players this gives the final 0 vs 1, then round 0 pairs 0 vs 3 and 1 vs 2.
     */
    private int[] makeBracket()
    {
        int gameIndex = playerCount-1;
        int numGames = 2*playerCount - 1;
        
        int[] bracket = new int[numGames];

        bracket[numGames-1] = 0;

        for (int i = totalRounds-1; i>=0; i--)
        {
            int games = playerCount / (int)Math.pow(2, i+1);
            int players = games * 2;

            // gameIndex steps back to round i's first game, so parentIndex is round i+1's first
            // game, whose slot j seeds this round's game j.
            gameIndex = gameIndex - games;

            for (int j = 0; j<games; j++)
            {
                int parentIndex = gameIndex + games;
                int parentPlayer = bracket[2*parentIndex + j];
                
                bracket[2*(gameIndex + j)] = parentPlayer;
                bracket[2*(gameIndex + j) + 1] = players - parentPlayer - 1;
            }
        }
        
        return bracket;
    }
    
    public int getOpponent(int player, int round)
    {
        int numGames = getNumberOfGamesInRound(round);
        int startIndex = getBracketIndex(round, 0, 0);
        int endIndex = startIndex + numGames*2;
        int opponent = -1;
        
        for (int i = startIndex; i<endIndex; i++)
        {
            if (bracket[i] == player)
            {
                // Partners share a game, so an odd slot pairs with the slot before it and an even
                // slot with the one after; a player absent from the round gives -1.
                opponent = (i%2 == 1) ? bracket[i-1] : bracket[i+1];
                break;
            }
        }
        
        return opponent;
    }
}
