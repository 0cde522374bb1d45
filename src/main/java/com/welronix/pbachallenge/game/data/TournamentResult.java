/*
 * Holds per-round scores for a fixed list of players over a tournament of known length, and
 * derives standings from them. Scores live in one flat array, and every setter clears two lazily
 * rebuilt caches: the elimination bracket (getBracket) and the place order (calculatePlaces).
 * Score tournaments rank players by total score. Elimination tournaments rank by the round each
 * player lost in, then by total score within each group. State is written as an ordered byte
 * stream, and the property-list path stores that stream as one "self" blob and rebuilds the object
 * through replacementObject.
 */
package com.welronix.pbachallenge.game.data;

import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.ordered.OrderedSavable;
import com.welronix.system.saving.ordered.OrderedStateLoader;
import com.welronix.system.saving.ordered.OrderedStateSaver;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Log;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

public class TournamentResult implements OrderedSavable, PLSavable.Replaceable {
	/**
	 * Stamped on new results. The loader rejects any stream with a higher version. Version 0
	 * streams carry no row for the round in progress.
	 */
	public static final int DATA_VERSION = 1;
	private int roundsPlayed;
	private int totalRounds;
	private String playerIDs[];
	/**
	 * Round-major layout: player p in round r is at playerCount * r + p. For example, with 4
	 * players, player 1 in round 2 is at index 9.
	 */
	private int scores[];
	private Tournament.Type scoringType;

	/**
	 * Cleared by every change to rounds or scores, so the next getBracket call rebuilds the
	 * bracket.
	 */
	private boolean bracketValid;
	private Bracket bracket;

	private boolean placeInfoValid;
	/**
	 * sortedPlayers[place - 1] holds a player index. The array is created on the first calculation
	 * and re-sorted in place after that.
	 */
	private Integer sortedPlayers[];

	private int dataVersion;

	public TournamentResult(int numberOfRounds, String playerIDs[], Tournament.Type scoringType) {
		this.totalRounds = numberOfRounds;
		this.playerIDs = playerIDs;
		this.scoringType = scoringType;
		// Sized for every round up front, but saveState writes only the rows that matter.
		this.scores = new int[totalRounds * this.playerIDs.length];
		dataVersion = DATA_VERSION;
	}

	/**
	 * Reads the fields in exactly the order saveState(OrderedStateSaver) writes them.
	 */
	private TournamentResult(OrderedStateLoader stateLoader) throws StateSaverException {
		dataVersion = stateLoader.getDataVersion();
		if (dataVersion > DATA_VERSION) {
			Asserts.CSAssert(false, "version");
			throw new StateSaverException("invalid version");
		}

		roundsPlayed = stateLoader.readByte();
		totalRounds = stateLoader.readByte();
		if (roundsPlayed > totalRounds) {
			Asserts.CSAssert(false, "rounds");
			throw new StateSaverException("rounds played > total rounds");
		}

		// The byte is the enum ordinal, so reordering the Tournament.Type constants changes the
		// meaning of saved data.
		scoringType = Tournament.Type.values()[stateLoader.readByte()];

		int numPlayers = stateLoader.readByte();
		playerIDs = new String[numPlayers];
		for (int i = 0; i < playerIDs.length; i++) {
			playerIDs[i] = stateLoader.readString();
		}

		// The whole array is allocated, but only played rounds are read, plus the in-progress row
		// for version 1 or later while a round remains. For example, with 3 rounds, 1 played and 4
		// players, this reads 8 ints (4 for version 0). Unread entries stay zero.
		int size = totalRounds * playerIDs.length;
		scores = new int[size];
		size = roundsPlayed * playerIDs.length;
		if (dataVersion >= 1 && (roundsPlayed + 1) <= totalRounds) {
			size += playerIDs.length;
		}
		for (int i = 0; i < size; i++) {
			scores[i] = stateLoader.readInt();
		}
	}

	TournamentResult(PLStateLoader stateLoader) throws StateSaverException {
	}
	
	/**
	 * The property-list path decodes the "self" byte blob written by saveState. fromData yields
	 * null for a missing, empty or unreadable blob.
	 */
	@Override
	public PLSavable replacementObject(PLStateLoader stateLoader) {
		return TournamentResult.fromData(stateLoader.getData("self"));
	}

	@Override
	public void saveState(PLStateSaver stateSaver) {
		stateSaver.putData("self", toData());
	}

	/**
	 * Always trips the assertion, because property-list state arrives through replacementObject
	 * instead.
	 */
	@Override
	public void initWithStateLoader(PLStateLoader stateLoader) {
		Asserts.CSAssert(false);
	}

	/**
	 * Copies the arrays but not the caches. Both flags start false, so the copy rebuilds its
	 * bracket and places on demand.
	 */
	public TournamentResult(TournamentResult other) {
		this.dataVersion = other.dataVersion;
		this.roundsPlayed = other.roundsPlayed;
		this.totalRounds = other.totalRounds;
		this.scoringType = other.scoringType;
		this.playerIDs = Arrays.copyOf(other.playerIDs, other.playerIDs.length);
		this.scores = Arrays.copyOf(other.scores, other.scores.length);
	}

	@Override
	public void saveState(OrderedStateSaver stateSaver) {
		// Rounds, scoring type and player count are each stored in a single byte.
		stateSaver.writeByte(roundsPlayed);
		stateSaver.writeByte(totalRounds);
		stateSaver.writeByte(scoringType.ordinal());

		stateSaver.writeByte(playerIDs.length);
		for (int i = 0; i < playerIDs.length; i++) {
			// Null IDs are written as empty strings, so they load back as "" rather than null.
			stateSaver.write(playerIDs[i] != null ? playerIDs[i] : "");
		}

		// Writes the played rows plus the current round's row when one remains; the loader mirrors
		// this for version 1 or later.
		int size = roundsPlayed * playerIDs.length;
		if ((roundsPlayed + 1) <= totalRounds) {
			size += playerIDs.length;
		}
		for (int i = 0; i < size; i++) {
			stateSaver.write(scores[i]);
		}
	}

	public int getDataVersion() {
		return dataVersion;
	}

	/**
	 * Makes later toData calls stamp the stream with DATA_VERSION instead of the version it was
	 * loaded with.
	 */
	public void versionUpdateComplete() {
		dataVersion = DATA_VERSION;
	}

	/**
	 * Linear search using equals. Duplicate IDs resolve to the lowest index, and an absent ID
	 * gives -1.
	 */
	public int getPlayerIndex(String player) {
		for (int i = 0; i < playerIDs.length; i++) {
			if (playerIDs[i].equals(player)) {
				return i;
			}
		}
		return -1;
	}

	public String getPlayerID(int player) {
		return playerIDs[player];
	}

	public int getPlayerCount() {
		return playerIDs.length;
	}

	public int getTotalRounds() {
		return totalRounds;
	}

	public int getRoundsPlayed() {
		return roundsPlayed;
	}

	/**
	 * Both caches depend on roundsPlayed, so they are invalidated here.
	 */
	public void setRoundsPlayed(int roundsPlayed) {
		this.roundsPlayed = roundsPlayed;
		bracketValid = false;
		placeInfoValid = false;
	}

	/**
	 * True once the last round is played. Otherwise a score tournament is never finished, while an
	 * elimination tournament ends when the player with ID "human" is absent from every game of the
	 * current round.
	 */
	public boolean finished() {
		if (roundsPlayed == totalRounds) {
			return true;
		}
		if (scoringType != Tournament.Type.ELIMINATION) {
			return false;
		}

		int humanIndex = getPlayerIndex("human");
		Bracket bracket = getBracket();

		// An elimination tournament is over for the human once they no longer appear in the current round
		int gamesInRound = bracket.getNumberOfGamesInRound(roundsPlayed);
		for (int i = 0; i < gamesInRound; i++) {
			if (bracket.getPlayer(roundsPlayed, i, 0) == humanIndex) {
				return false;
			}
			if (bracket.getPlayer(roundsPlayed, i, 1) == humanIndex) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sums only played rounds, so rows at or beyond roundsPlayed never count toward the total,
	 * even if filled.
	 */
	public int getScoreForPlayer(int playerNum) {
		int scoreForPlayer = 0;
		for (int i = 0; i < roundsPlayed; i++) {
			scoreForPlayer += scores[playerIDs.length * i + playerNum];
		}
		return scoreForPlayer;
	}

	public int getScoreForPlayer(int playerNum, int round) {
		return scores[playerIDs.length * round + playerNum];
	}

	public void setScoreForPlayer(int newScore, int playerNum, int round) {
		scores[playerIDs.length * round + playerNum] = newScore;
		placeInfoValid = false;
		bracketValid = false;
	}

	/**
	 * Returns a 1-based place. If the player is not found, it asserts and returns 0.
	 */
	public int getPlaceForPlayer(int player) {
		if (!placeInfoValid) {
			calculatePlaces();
		}
		for (int i = 0; i < sortedPlayers.length; i++) {
			if (sortedPlayers[i] == player) {
				return i + 1;
			}
		}

		if (player >= 0 && player < sortedPlayers.length) {
			Asserts.CSAssert(false, "Place information corrupt. No place found for player %d", player);
		} else {
			Asserts.CSAssert(false, "Index (%d) beyond bounds (%d)", player, sortedPlayers.length);
		}
		return 0;
	}

	/**
	 * place is 1-based, so place 1 reads sortedPlayers[0].
	 */
	public int getPlayerForPlace(int place) {
		if (!placeInfoValid) {
			calculatePlaces();
		}
		return sortedPlayers[place - 1];
	}

	private void calculatePlaces() {
		if (sortedPlayers == null) {
			sortedPlayers = new Integer[playerIDs.length];
			for (int i = 0; i < sortedPlayers.length; i++) {
				sortedPlayers[i] = i;
			}
		}

		// Sorts by descending total. Ties go to a human, then to the higher best single round. For
		// example, two totals of 300 with best rounds of 180 and 170 put the 180 player first.
		// Arrays.sort on objects is stable, so remaining ties keep their previous order.
		if (scoringType == Tournament.Type.SCORE) {
			Arrays.sort(sortedPlayers, new Comparator<Integer>() {
				@Override
				public int compare(Integer p1, Integer p2) {
					// We take score a higher #, and arrange players BACKWARDS
					int difference = getScoreForPlayer(p2) - getScoreForPlayer(p1);
					if (difference == 0) {
						if (HumanPlayer.isHumanPlayer(playerIDs[p1])) { // human always wins ties
							return -1;
						}
						if (HumanPlayer.isHumanPlayer(playerIDs[p2])) { // human always wins ties
							return 1;
						}

						// With the same score, who scored better in an individual round?
						int p1Max = 0;
						int p2Max = 0;
						for (int i = 0; i < roundsPlayed; i++) {
							p1Max = Math.max(p1Max, getScoreForPlayer(p1, i));
							p2Max = Math.max(p2Max, getScoreForPlayer(p2, i));
						}
						// We take score a higher #, and arrange players BACKWARDS
						difference = p2Max - p1Max;
						if (difference != 0) {
							// We want a better score (i.e higher) to bubble up
							return difference;
						}

						// Neither Human, and still perfectly matched. We don't worry about it
						return 0;
					} else {
						// We want a better score (i.e higher) to bubble up
						return difference;

					}
				}

			});
		} else {
			// This is elimination, we have to calculate it ourself
			Bracket bracket = getBracket();

			int places[] = new int[playerIDs.length];

			// Each loser is pushed down by the number of players eliminated in the round they lost
			for (int i = 0; i < roundsPlayed; i++) {
				// With 3 rounds (8 players), a round-0 loser gets 4, a round-1 loser 2, a round-2
				// loser 1, and the champion 0. Tie-breaking then spreads the four 4s to 4..7 and
				// the two 2s to 2..3.
				int losers = (int) Math.pow(2, totalRounds - i - 1); // Number of players eliminated in this round

				for (int j = 0; j < bracket.getNumberOfGamesInRound(i); j++) {
					int player1 = bracket.getPlayer(i, j, 0);
					int player2 = bracket.getPlayer(i, j, 1);

					int winner = winnerOfEliminationMatch(i, player1, player2);
					int loser = winner == player1 ? player2 : player1;

					places[loser] += losers;
				}
			}

			// Break ties so that every player gets a distinct place
			for (int i = 0; i < places.length; i++) {
				for (int j = i + 1; j < places.length; j++) {
					if (places[i] == places[j]) {
						places[j]++;
					}
				}
			}

			for (int i = 0; i < places.length; i++) {
				// places holds 0-based positions, so they index sortedPlayers directly.
				sortedPlayers[places[i]] = i;
			}

			// Totals are computed once so the comparator does not re-sum rounds on every
			// comparison. The array stays null when no rounds are played, because nothing is
			// sorted then.
			final int sums[];
			if (roundsPlayed > 0) {
				sums = new int[sortedPlayers.length];
				for (int i = 0; i < sums.length; i++) {
					sums[i] = getScoreForPlayer(i);
				}
			} else {
				sums = null;
			}

			// Within each group of players eliminated in the same round, order by total score
			if (roundsPlayed > 0) {
				Comparator<Integer> comp = new Comparator<Integer>() {
					@Override
					public int compare(Integer p1, Integer p2) {
						int p1Score = sums[p1];
						int p2Score = sums[p2];
						int difference = p2Score - p1Score;
						if (difference == 0) {
							// A tie with the human sorts the human first, as in score mode.
							if (HumanPlayer.isHumanPlayer(playerIDs[p1])) {
								return -1;
							} else if (HumanPlayer.isHumanPlayer(playerIDs[p2])) {
								return 1;
							}
							// Neither Human, and still perfectly matched. We don't worry about it
							return 0;
						} else {
							// We want a better score (i.e higher) to bubble up
							return difference;

						}
					}
				};

				// Players still in the tournament are ordered by score as well
				if (roundsPlayed < totalRounds) {
					// Survivors fill the first 2^(totalRounds - roundsPlayed) slots. For example,
					// with 3 rounds and 1 played, positions 0..3 are re-sorted.
					int first = totalRounds - roundsPlayed;
					sortPlayersBasedOnScore(comp, 0, (int) Math.pow(2, first));
				}

				int usedAlready = 0;
				// Groups are taken from the bottom up. With 8 players, round-0 losers fill slots
				// 4..7 (lowerBound 8 - 0 - 4), then round-1 losers fill slots 2..3 (8 - 4 - 2).
				for (int i = 0; i < roundsPlayed; i++) {
					// 2^(total-current-1) determines how many players have to lose in this round
					int lowerBound = sortedPlayers.length - usedAlready - ((int) Math.pow(2, totalRounds - i - 1));

					sortPlayersBasedOnScore(comp, lowerBound, (int) Math.pow(2, totalRounds - i - 1));
					usedAlready += (int) Math.pow(2, totalRounds - i - 1);
				}
			}
		}

		placeInfoValid = true;
	}

	/**
	 * Sorts the half-open range from firstElim to firstElim + lengthElim, leaving the other slots
	 * untouched.
	 */
	private void sortPlayersBasedOnScore(Comparator<? super Integer> comp, int firstElim, int lengthElim) {
		Arrays.sort(sortedPlayers, firstElim, firstElim + lengthElim, comp);
	}

	public Bracket getBracket() {
		if (!bracketValid) {
			bracket = buildBracket();
			bracketValid = true;
		}
		return bracket;
	}

	/**
	 * Replays the played rounds in order, setting each game's winner from that round's scores
	 * before the next round's players are read.
	 */
	private Bracket buildBracket() {
		final int playerCount = this.playerIDs.length;
		Bracket bracket = new Bracket(playerCount);

		for (int i = 0; i < roundsPlayed; i++) {
			int games = bracket.getNumberOfGamesInRound(i);
			for (int j = 0; j < games; j++) {
				int player1 = bracket.getPlayer(i, j, 0);
				int player2 = bracket.getPlayer(i, j, 1);
				int winner = winnerOfEliminationMatch(i, player1, player2);
				bracket.setWinner(i, j, winner);
			}
		}
		return bracket;
	}

	/**
	 * The higher round score wins. On a tie, player1 wins only if human; otherwise player2 wins.
	 * For example, 150 vs 150 with neither player human returns player2.
	 */
	private int winnerOfEliminationMatch(final int round, int player1, int player2) {
		int player1Score = getScoreForPlayer(player1, round);
		int player2Score = getScoreForPlayer(player2, round);

		int scoreDiff = player1Score - player2Score;

		if (scoreDiff > 0) {
			return player1;
		} else if (scoreDiff == 0) {
			if (HumanPlayer.isHumanPlayer(playerIDs[player1])) {
				return player1;
			} else {
				return player2;
			}
		}
		return player2;
	}

	/**
	 * Only the counter moves. The rewound round's scores stay in the array but drop out of totals.
	 */
	public void rewindGame() {
		roundsPlayed--;
		bracketValid = false;
		placeInfoValid = false;
	}

	/**
	 * The stream carries this object's dataVersion, not necessarily DATA_VERSION.
	 */
	public byte[] toData() {
		OrderedStateSaver stateSaver = new OrderedStateSaver(dataVersion, 1000);
		saveState(stateSaver);
		return stateSaver.getData();
	}

	/**
	 * Returns null for null or empty input, or when loading throws StateSaverException (its stack
	 * trace is printed).
	 */
	public static TournamentResult fromData(byte[] tournamentData) {
		TournamentResult tournResult = null;
		if (tournamentData != null && tournamentData.length != 0) {
			try {
				tournResult = new TournamentResult(new OrderedStateLoader(tournamentData));
			} catch (StateSaverException e) {
				e.printStackTrace();
			}
		}
		return tournResult;
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof TournamentResult) {
			TournamentResult otherResult = (TournamentResult)other;
			if (otherResult.roundsPlayed == roundsPlayed &&
					otherResult.totalRounds == totalRounds &&
					otherResult.scoringType == scoringType) {
				// Elimination compares player order, since bracket positions come from indices.
				// Score mode accepts the same IDs in any order.
				if (scoringType == Tournament.Type.ELIMINATION ? Arrays.equals(otherResult.playerIDs, playerIDs) : otherResult.playerIDs.length == playerIDs.length && arraysContainSameSet(otherResult.playerIDs, playerIDs)){
					boolean scoresEqual = true;
					// When exactly one side is version 0, only played rows are compared, because a
					// version 0 load leaves the in-progress row zero.
					if ((otherResult.dataVersion == 0) ^ (dataVersion == 0)) {
						for (int i = 0; i < roundsPlayed * playerIDs.length; i++) {
							if (otherResult.scores[i] != scores[i]) {
								scoresEqual = false;
								break;
							}
						}
					} else {
						scoresEqual = Arrays.equals(otherResult.scores, scores);
					}
					
					return scoresEqual;
				}
			}
		}
		return false;
	}

	/**
	 * Checks membership only, so duplicate counts are not compared: ["a","a","b"] matches
	 * ["a","b","b"].
	 */
	private static <T> boolean arraysContainSameSet(T a1[], T a2[]) {
		if (a1.length != a2.length) {
			return false;
		}

		HashSet<T> set = new HashSet<T>();
		for (T t : a1) {
			set.add(t);
		}

		for (T t : a2) {
			if (!set.contains(t)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * The constant hash keeps equal objects hashing alike, at the cost of putting every instance
	 * in one bucket. Each call logs a warning.
	 */
	@Override
	public int hashCode() {
		Log.w("hashCode has a stupid implementation in TournamentResult");
		return 123456;
	}
}
