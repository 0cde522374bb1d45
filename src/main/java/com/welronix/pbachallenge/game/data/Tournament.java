/*
 * Builds tournament definitions from config dictionaries, keeps them in a static registry keyed by
 * identifier, and answers per-tournament questions about rewards, trophies, prerequisites,
 * challenges and energy fees. Reward and prerequisite rules are place conditions, checked against
 * either a place passed in a context dictionary or another tournament's best place in the save
 * game. During play, getPlayerList builds the field, often from a qualifier's most recent saved
 * result. simulateRound fills in computer scores round by round, and saveResults records the
 * human's outcome. resolveLinks only sees tournaments already placed in the registry by
 * loadTournament, and later store-data reloads patch only leaderboard and achievement IDs.
 */
package com.welronix.pbachallenge.game.data;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.ChallengeTrigger;
import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.game.ComputerPlayer;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.gameservices.AchievementManager;
import com.welronix.pbachallenge.gameservices.LeaderboardsManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.TournamentResultManager;
import com.welronix.pbachallenge.util.AmountMultiplier;
import com.welronix.sauron.Sauron;
import com.welronix.system.crashreport.Asserts;
import com.welronix.util.CollectionUtilities;
import com.welronix.util.Dictionary;
import com.welronix.util.MathUtilities;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Random;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Tournament {
	static HashMap<String, RewardType> rewardIdentifiers = new HashMap<String, RewardType>();
	// challenge reward amounts are stored as this value minus the amount
	private static final int REWARD_OFFSET = 569;
	
	/**
	 * Zero means the value has not been read yet. getEnergyFee caches the app-config value here on
	 * its first successful read, so a configured 0 is read again on every call.
	 */
	private static float careerEnergyMultiplier = 0;
	
	/**
	 * Filled by loadTournament and read through getTournament, which loads the circuits when a
	 * lookup misses.
	 */
	private static final Map<String, Tournament> tournaments = new HashMap<String, Tournament>();
	/**
	 * getAppropriateReward stores the human's place under this key, and SimplePlaceCondition reads
	 * it from there when it has no other game to look up.
	 */
	private static final String PLACE_CONTEXT_KEY = "place";
	
	public static enum Type {
		SCORE,
		ELIMINATION
	}
	
	public static class RewardDescription {
		public String conditionDescription;
		public String rewardDescription;
		
		/**
		 * With doublePayouts set, a reward text that starts with the cent sign has the rest of its
		 * text parsed as an integer and doubled, so "¢50" becomes "¢100". Everything after the
		 * sign must be a plain integer for the parse to succeed.
		 */
		public RewardDescription(Dictionary dict, boolean doublePayouts) {
			this.conditionDescription = dict.getString("condition");
			this.rewardDescription = dict.getString("reward");
			if (doublePayouts && this.rewardDescription.charAt(0) == '\u00A2') {
				int amount = Integer.parseInt(this.rewardDescription.substring(1));
				rewardDescription = String.format("\u00A2%d", amount * 2);
			}
		}
	}
	
	/**
	 * Holds the XP and ticket amounts for one reward tier. Tickets are scaled at read time by a
	 * global multiplier and a per-circuit multiplier, and XP is returned unscaled.
	 */
	public static class Reward {
		private static AmountMultiplier rewardPayoutMultiplier = new AmountMultiplier();
		/**
		 * Holds one multiplier per circuit type, created the first time a multiplier is added for
		 * that type.
		 */
		private static Map<Circuit.CircuitType, AmountMultiplier> circuitPayoutMultiplier = new HashMap<Circuit.CircuitType, AmountMultiplier>();
		
		private int xp;
		private int tickets;
		
		/**
		 * Tickets are doubled here, before any payout multipliers are applied in getTickets. XP is
		 * never doubled.
		 */
		public Reward(Dictionary dict, boolean doublePayouts) {
			this.xp = dict.getInt("xp");
			this.tickets = dict.getInt("tickets");
			if (doublePayouts) {
				this.tickets *= 2;
			}
		}
		
		/**
		 * A null circuit sends the entry to the global multiplier. The identifier lets the same
		 * source remove its entry later with removeRewardPayoutMultiplier.
		 */
		public static void addRewardPayoutMultiplier(Object identifier, float amount, Circuit.CircuitType circuit) {
			if (circuit == null) {
				addRewardPayoutMultiplier(identifier, amount);
			} else {
				AmountMultiplier multiplier = circuitPayoutMultiplier.get(circuit);
				if (multiplier == null) {
					multiplier = new AmountMultiplier();
					circuitPayoutMultiplier.put(circuit, multiplier);
				}
				multiplier.addMultiplier(identifier, amount);
			}
		}
		
		/**
		 * If no multiplier was ever created for the circuit, this does nothing.
		 */
		public static void removeRewardPayoutMultiplier(Object identifier, Circuit.CircuitType circuit) {
			if (circuit == null) {
				removeRewardPayoutMultiplier(identifier);
			} else {
				AmountMultiplier multiplier = circuitPayoutMultiplier.get(circuit);
				if (multiplier != null) {
					multiplier.removeMultiplier(identifier);
				}
			}
		}
		
		public static void addRewardPayoutMultiplier(Object identifier, float amount) {
			rewardPayoutMultiplier.addMultiplier(identifier, amount);
		}
		
		public static void removeRewardPayoutMultiplier(Object identifier) {
			rewardPayoutMultiplier.removeMultiplier(identifier);
		}
		
		/**
		 * Applies the global multiplier first, then the multiplier for the circuit containing the
		 * tournament, and rounds to the nearest int only at the end. A null tournament skips the
		 * circuit step, so only the global multiplier applies.
		 */
		public int getTickets(Tournament tournament) {
			float ticketCount = Reward.rewardPayoutMultiplier.getValue(this.tickets);
			if (tournament != null) {
				AmountMultiplier circuitMultiplier = Reward.circuitPayoutMultiplier.get(Circuit.getCircuitContainingTournament(tournament).getType());
				if (circuitMultiplier != null) {
					ticketCount = circuitMultiplier.getValue(ticketCount);
				}
			}
			return Math.round(ticketCount);
		}
		
		public int getExperience(Tournament tournament) {
			return xp;
		}
	}
	
	/**
	 * Prerequisite checks pass a null context and reward checks pass a null save game. Each
	 * condition must therefore rely only on the input its form uses.
	 */
	private static interface Condition {
		public boolean satisfied(SaveGame saveGame, Dictionary context);
	}
	
	/**
	 * If the identifier is still missing after circuit loading, the method reports it through
	 * CSAssert and returns null. resolveLinks and storeFileReloaded check for that null.
	 */
	public static Tournament getTournament(String identifier) {
		Tournament ret = tournaments.get(identifier);
		if (null == ret) {
			// if no tournamentList has been loaded, will attempt to load it
			Circuit.getCircuitCount();
			ret = tournaments.get(identifier);
			Asserts.CSAssert(null != ret, "tournamentID=%s", identifier);
		}
		return ret;
	}
	
	
	private List<Condition> rewardConditions;
	private List<Reward> rewards;
	private List<RewardDescription> rewardDescriptions;
	private String description;
	private List<String> opponentIDs;
	private int numberOfOpponents;
	private int numberOfGames;
	private String challengeDescription;
	private String challengeAchievement;
	private RewardType challengeRewardType;
	/**
	 * Null when the definition has no challenge, so getChallengeRewardAmount must only be called
	 * for tournaments that have one.
	 */
	private Integer __challengeRewardAmount;
	private Dictionary challengeCondition;
	/**
	 * Built lazily from challengeCondition on the first completion check and reused after that.
	 */
	private ChallengeTrigger challengeTrigger;
	private int energyFee;
	private Type type;
	private String oil;
	private String qualifier;
	private String identifier;
	private String name;
	private String shortName;
	private String subtitle;
	private String location;
	private String venue;
	/**
	 * Set in the constructor for an elimination tournament with no qualifier, and by resolveLinks
	 * for every tournament named as another's qualifier. saveResults uses it to decide whether to
	 * keep the full result.
	 */
	private boolean isQualifier;
	private int advancedPlayers;
	/**
	 * Never null. It is an empty list when the definition has no prerequisites.
	 */
	private List<Condition> prerequisites;
	private String trophy;
	private String[] trophies;
	private String[] trophyDescriptions;
	private boolean trophyParticipationAward;
	private String bannerImage;
	private String leaderboardID;
	private boolean pba;
	private float baseMeanScore;
	private boolean useTapjoyAd;
	
	/**
	 * Compares a place against a threshold. A lower place number is better, so LESS_THAN with 4
	 * means a top-three finish.
	 */
	private static class SimplePlaceCondition implements Condition {
		enum Type {
			GREATER_THAN {
				@Override
				boolean evaluate(int userPlace, int placeCondition) {
					return userPlace > placeCondition;
				}
			},
			EQUAL_TO {
				@Override
				boolean evaluate(int userPlace, int placeCondition) {
					return userPlace == placeCondition;
				}
			},
			LESS_THAN {
				@Override
				boolean evaluate(int userPlace, int placeCondition) {
					return userPlace < placeCondition;
				}
			};
			
			abstract boolean evaluate(int userPlace, int placeCondition);
		};
		
		public String otherGameID;
		public int place;
		public Type type;
		
		@Override
		public boolean satisfied(SaveGame saveGame, Dictionary context) {
			int userPlace;
			if (otherGameID != null) {
				Tournament otherGame = getTournament(otherGameID);
				if (otherGame == null) {
					throw new NullPointerException("Tournament " + otherGameID + " not found");
				}
				userPlace = otherGame.getBestPlace(saveGame);
			} else {
				userPlace = context.getInt(PLACE_CONTEXT_KEY);
			}
			return type.evaluate(userPlace, place);
		}
		
	}

	/**
	 * A stored 0 means the tournament has no recorded place. It is mapped to one worse than last
	 * in a field of the opponents plus the human, so 7 opponents give 9. This lets place
	 * conditions and getStarState treat it as a loss.
	 */
	public int getBestPlace(SaveGame saveGame) {
		int result = saveGame.tournamentResults.getBestPlace(identifier);
		if(0 == result) {
			result = numberOfOpponents + 2;
		}
		
		return result;
	}

	public boolean isUnplayed(SaveGame saveGame) {
		return saveGame.tournamentResults.isNew(identifier);
	}

	public String getName() {
		return name;
	}

	public String getShortName() {
		return shortName;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getLocation() {
		return location;
	}

	public Type getType() {
		return type;
	}
	
	public int getNumberOfGames() {
		return numberOfGames;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getDescription() {
		return description;
	}
	
	public int getNumberOfOpponents() {
		return numberOfOpponents;
	}
	
	public int getNumberOfAdvancedPlayers() {
		return advancedPlayers;
	}
	
	public boolean hasTrophy() {
		return trophy != null || trophies != null;
	}
	
	/**
	 * With a trophy list, place must be below its length. With 4 images, places 1 to 3 qualify,
	 * and the last image is the one getTrophyImage clamps to for lower places. A single trophy
	 * name covers the top three.
	 */
	public boolean hasTrophyForPlace(int place) {
		if(place <= 0) {
			return false;
		} else if(trophyParticipationAward) {
			return true;
		} else if(trophies != null) {
			return place < trophies.length;
		} else if(trophy != null) {
			return place <= 3;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the worst place that still earns a trophy, matching hasTrophyForPlace. Participation
	 * awards return MAX_VALUE, and 0 means no trophy at all.
	 */
	public int getMinimumTrophyPlace() {
		if(trophyParticipationAward) {
			return Integer.MAX_VALUE;
		} else if(trophies != null) {
			return trophies.length - 1;
		} else if(trophy != null) {
			return 3;
		} else {
			return 0;
		}
	}
	
	/**
	 * For participation trophies with at least two images, any nonzero place shows image 0 and
	 * place 0 shows image 1. Otherwise a place of 0 or less becomes MAX_VALUE so it clamps to the
	 * last image: with 4 images, place 2 gives index 1 and place 0 gives index 3.
	 */
	public String getTrophyImage(int place) {
		String result;
		if(trophyParticipationAward && (trophies != null) && (trophies.length > 1)) {
			result = trophies[(place != 0) ? 0 : 1];
		} else {
			if(place <= 0) {
				place = Integer.MAX_VALUE;
			}
			if(trophies != null) {
				result = trophies[Math.min(place - 1, trophies.length - 1)];
			} else if(trophy != null) {
				if(place == 1) {
					result = trophy + "_gold.ctx";
				} else if(place == 2) {
					result = trophy + "_silver.ctx";
				} else if(place == 3) {
					result = trophy + "_bronze.ctx";
				} else {
					result = trophy + "_empty.ctx";
				}
			} else {
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * Indexes by place directly, not place minus 1, and clamps into range: with 3 descriptions,
	 * place 5 uses index 2 and -1 uses index 0. With no descriptions it asserts and returns
	 * placeholder text.
	 */
	public String getTrophyDescription(int place) {
		String result;
		if(trophyDescriptions != null) {
			if(place >= trophyDescriptions.length) {
				place = trophyDescriptions.length - 1;
			} else if(place < 0) {
				place = 0;
			}
			result = trophyDescriptions[place];
		} else {
			Asserts.CSAssert(false);
			result = "You broke it.";
		}
		return result;
	}
	
	public boolean isTrophyForParticipation() {
		return trophyParticipationAward;
	}
	
	public List<RewardDescription> getRewardDescriptions() {
		return rewardDescriptions;
	}

	public String getChallengeDescription() {
		return challengeDescription;
	}

	public RewardType getChallengeRewardType() {
		return challengeRewardType;
	}

	/**
	 * Reverses the offset storage, so an amount of 50 stored as 519 comes back as 50.
	 */
	public int getChallengeRewardAmount() {
		return REWARD_OFFSET - __challengeRewardAmount;
	}

	/**
	 * Returns true only on the call where the trigger first evaluates true. Completion is then
	 * saved, and every later call returns false, so a challenge can only be reported once.
	 */
	public boolean checkChallengeCompleted(GameContext context) {
		TournamentResultManager results = context.state().saveGame.tournamentResults;
		if (results.getChallengeComplete(identifier)) {
			return false;
		} else {
			if (challengeTrigger == null) {
				challengeTrigger = new ChallengeTrigger(challengeCondition);
			}
			
			boolean result = challengeTrigger.evaluate(context.state().saveGame, context);
			if (result) {
				results.setChallengeComplete(identifier, true);
			}
			return result;
		}
	}
	
	/**
	 * When no app config is available, the multiplier is 1 for this call and the config is read
	 * again next time. The fee is rounded to a multiple of 5: a fee of 12 with a multiplier of 1.5
	 * gives 18 × 0.2 = 3.6, which rounds to 4, for a fee of 20.
	 */
	public int getEnergyFee() {
		float multiplier = 1;
		if (careerEnergyMultiplier == 0) {
			Dictionary appConfig = Sauron.getAppConfig();
			if (appConfig != null) {
				careerEnergyMultiplier = appConfig.getFloat("careerEnergyMultiplier", 1);
				multiplier = careerEnergyMultiplier;
			}
		} else {
			multiplier = careerEnergyMultiplier;
		}
		return 5 * Math.round((energyFee * multiplier * 0.2f));
	}
	
	public OilPattern getOilPattern() {
		return OilPattern.oilPatternNamed(oil);
	}
	
	/**
	 * Every prerequisite must hold, and an empty list passes. A null context is passed, so
	 * prerequisites rely on their game reference for the place.
	 */
	public boolean checkPrerequisitesSatisified(SaveGame saveGame) {
		for (Condition condition : prerequisites) {
			if (!condition.satisfied(saveGame, null)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Conditions are checked in data order and the first match wins. A place<2 entry listed before
	 * place<4 therefore gives first place its own reward. Returns null if no condition matches.
	 */
	public Reward getAppropriateReward(TournamentResult result) {
		int humanPlayerIndex = result.getPlayerIndex("human");
		int place = result.getPlaceForPlayer(humanPlayerIndex);
		
		Dictionary contextDict = Dictionary.dictionaryWithObjectsAndKeys(place, PLACE_CONTEXT_KEY);
		for (int i = 0, count = rewardConditions.size(); i < count; i++) {
			Condition condition = rewardConditions.get(i);
			if (condition.satisfied(null, contextDict)) {
				return rewards.get(i);
			}
		}
		return null;
	}

	/**
	 * A score tournament with fixed opponents uses them with "human" last. Otherwise the field
	 * comes from the most recent saved result of the qualifier, or of this tournament. Without
	 * that result, fixed opponents are used, or else the first opponent slots are copied from the
	 * qualifier's own player list. With a result, the top finishers fill the slots. If the human
	 * is among them, the last slot goes to the next finisher; otherwise "human" takes it.
	 */
	public String[] getPlayerList(SaveGame saveGame) {
		if (opponentIDs != null && type == Type.SCORE) {
			String[] result = new String[opponentIDs.size() + 1];
			opponentIDs.toArray(result);
			result[result.length - 1] = "human";
			return result;
		}
		// The local copy falls back to this tournament's identifier, so an elimination tournament
		// without a qualifier builds its field from its own last result.
		String qualifier = this.qualifier;
		if (qualifier == null) {
			qualifier = identifier;
		}
		TournamentResult results = saveGame.tournamentResults.getMostRecentResult(qualifier);
		if (results == null && opponentIDs != null) {
			// The array is one longer than the list, and the spare last slot is then set to
			// "human".
			String[] result = opponentIDs.toArray(new String[opponentIDs.size() + 1]);
			result[result.length - 1] = "human";
			return result;
		}

		String[] result = new String[this.numberOfOpponents + 1];
		boolean foundHuman = false;
		if (results == null) {
			Tournament qualifierTournament = getTournament(qualifier);
			String[] qualifiersList = qualifierTournament.getPlayerList(saveGame);
			System.arraycopy(qualifiersList, 0, result, 0, this.numberOfOpponents);
		} else {
			for (int i = 1, count = this.numberOfOpponents; i <= count; i++) {
				int playerIndex = results.getPlayerForPlace(i);
				result[i - 1] = results.getPlayerID(playerIndex);
				if (HumanPlayer.isHumanPlayer(result[i - 1])) {
					foundHuman = true;
				}
			}
		}
		if (!foundHuman) {
			result[this.numberOfOpponents] = "human";
		} else {
			result[this.numberOfOpponents] = results.getPlayerID(results.getPlayerForPlace(this.numberOfOpponents + 1));
		}
		// Four hard-coded player IDs are each replaced by another ID. Only the first occurrence of
		// each is changed.
		replacePlayer(result, "dan_maclelland", "gary_faulkner_jr");
		replacePlayer(result, "jason_belmonte", "ej_tackett");
		replacePlayer(result, "mike_fagan", "jesper_svensson");
		replacePlayer(result, "mika_koivuniemi", "anthony_simonsen");
		
		return result;
	}
	
	void replacePlayer(String[] result, String player1, String player2) {
		int index = CollectionUtilities.indexOfObjectEqualTo(result, player1);
		if (index != -1) {
			result[index] = player2;
		}
	}
	
	/**
	 * An elimination tournament without a qualifier counts as its own qualifier. A score
	 * tournament without one returns null.
	 */
	public String getQualifier() {
		return qualifier != null ? qualifier : (type == Type.ELIMINATION ? identifier : null);
	}

	public String getBannerImage() {
		return bannerImage;
	}

	/**
	 * Writes one score into the given round for every player in the result, which overwrites any
	 * score already there.
	 */
	public void fillInPinfallScoresForRound(TournamentResult results, int roundToFillIn) {
		for (int playerIndex = 0, count = results.getPlayerCount(); playerIndex < count; playerIndex++) {
			String playerID = results.getPlayerID(playerIndex);
			Player player = Player.getPlayer(playerID);
			// non-computer players get no simulated score
			int score = 0;
			if (player instanceof ComputerPlayer) {
				score = ((ComputerPlayer)player).getRandomScore(oil, baseMeanScore);
			}
			results.setScoreForPlayer(score, playerIndex, roundToFillIn);
		}
	}
	
	/**
	 * Old results from an unfinished score tournament lack pre-seeded computer scores for the
	 * current round, because simulateRound now seeds each round one step ahead. The round is
	 * filled here before the result is marked as upgraded.
	 */
	public void upgradeResultsToCurrentVersion(TournamentResult result) {
		if (result.getDataVersion() < 1) {
			int oldVersion = result.getDataVersion();
			if (oldVersion < 1) {
				// need to pick random pinfalls
				if (getType() == Type.SCORE && result.getRoundsPlayed() < result.getTotalRounds()) {
					fillInPinfallScoresForRound(result, result.getRoundsPlayed());
				}
			}
			result.versionUpdateComplete();
		}
	}
	
	/**
	 * roundsPlayed is advanced first. In a score tournament, the finished round was already
	 * seeded, so only the next round is filled, and only if one remains: with 3 total rounds,
	 * going from 1 to 2 seeds round 2, while going from 2 to 3 seeds nothing. In an elimination
	 * tournament, both players in every bracket game of the round are scored now. Non-computer
	 * players get a high random score from nextInt(275, 301).
	 */
	public void simulateRound(TournamentResult results) {
		if (results.getDataVersion() < 1) {
			upgradeResultsToCurrentVersion(results);
		}
		
		int roundToFillIn = results.getRoundsPlayed();
		results.setRoundsPlayed(roundToFillIn + 1);
		if (type == Type.SCORE) {
			if (roundToFillIn + 1 < results.getTotalRounds()) {
				// need to seed the next round
				fillInPinfallScoresForRound(results, roundToFillIn + 1);
			}
		} else {
			Bracket bracket = results.getBracket();
			for (int gameNumber = 0, gamesCount = bracket.getNumberOfGamesInRound(roundToFillIn); gameNumber < gamesCount; gameNumber++) {
				for (int opponentIndex = 0; opponentIndex < 2; opponentIndex++) {
					int playerIndex = bracket.getPlayer(roundToFillIn, gameNumber, opponentIndex);
					String playerID = results.getPlayerID(playerIndex);
					Player player = Player.getPlayer(playerID);
					int score = 0;
					if (player instanceof ComputerPlayer) {
						score = ((ComputerPlayer)player).getRandomScore(oil, baseMeanScore);
					} else {
						score = Random.sharedRandom.nextInt(275, 301);
					}
					results.setScoreForPlayer(score, playerIndex, roundToFillIn);
				}
			}
		}
	}
	
	/**
	 * Best place and best score are updated on every save. Qualifiers also keep the whole result
	 * so dependent tournaments can build their field from it in getPlayerList.
	 */
	public void saveResults(SaveGame saveGame, TournamentResult result, int roundsCompletedByHuman) {
		int playerIndex = result.getPlayerIndex("human");
		int place = result.getPlaceForPlayer(playerIndex);
		saveGame.tournamentResults.updateBestPlace(identifier, place);
		saveGame.tournamentResults.updateBestScore(identifier, result.getScoreForPlayer(playerIndex), roundsCompletedByHuman);
		if (isQualifier) {
			saveGame.tournamentResults.setMostRecentResult(identifier, result);
		}
	}
	
	/**
	 * Builds a tournament without adding it to the registry.
	 */
	public static Tournament createTestTournament(String identifier, Dictionary params) {
		return new Tournament(identifier, params);
	}
	
	/**
	 * Exceptions thrown here propagate. loadTournament catches RuntimeException, logs it and
	 * leaves the tournament out of the registry.
	 */
	private Tournament(String identifier, Dictionary params) {
		this.identifier = identifier;
		name = params.getString("name");
		shortName = params.getString("shortName", name);
		subtitle = params.getString("subtitle");
		location = params.getString("loc");
		venue = params.getString("venue", "the_dive");
		description = params.getString("description");
		leaderboardID = params.getDictionary("leaderboard").getString(LeaderboardsManager.getLeaderboardsType());
		// Any value other than "score", including a missing one, makes the tournament elimination.
		String type = params.getString("type");
		if ("score".equals(type)) {
			this.type = Tournament.Type.SCORE;
		} else {
			this.type = Tournament.Type.ELIMINATION;
		}
		opponentIDs = params.getList("opponents");
		if (opponentIDs != null) {
			numberOfOpponents = opponentIDs.size();
		} else {
			numberOfOpponents = params.getInt("opponentCount");
		}
		if (this.type == Type.SCORE) {
			numberOfGames = params.getInt("games", 1);
		} else {
			// Bracket depth for the opponents plus the human: 15 opponents give 16 players and
			// log2(16) = 4 rounds.
			numberOfGames = MathUtilities.log2(numberOfOpponents + 1);
		}
		pba = params.getBoolean("pba");
		oil = params.getString("oil");
		baseMeanScore = params.getFloat("averageScore", 150);
		useTapjoyAd = params.getBoolean("useTapjoyAd", false);

		qualifier = params.getString("qualifier");
		if (qualifier == null && this.type == Type.ELIMINATION) {
			isQualifier = true;
		}
		advancedPlayers = params.getInt("advance");
		trophy = params.getString("trophy");
		List<String> localizedTrophies = params.getList("trophies");
		if(localizedTrophies != null) {
			trophies = localizedTrophies.toArray(new String[localizedTrophies.size()]);
		}
		List<String> localizedTrophyDescriptions = params.getList("trophyDescriptions");
		if(localizedTrophyDescriptions != null) {
			trophyDescriptions = localizedTrophyDescriptions.toArray(new String[localizedTrophyDescriptions.size()]);
		}
		trophyParticipationAward = params.getBoolean("trophyParticipationAward");
		List<Dictionary> prerequisitesList = params.getList("prerequisites");
		if (prerequisitesList != null) {
			prerequisites = new ArrayList<Condition>(prerequisitesList.size());
			for (Dictionary dict : prerequisitesList) {
				prerequisites.add(makeCondition(dict));
			}
		} else {
			prerequisites = Collections.emptyList();
		}
		
		List<Dictionary> rewardsList = params.getList("rewards");
		rewards = new ArrayList<Reward>(rewardsList.size());
		rewardConditions = new ArrayList<Tournament.Condition>(rewardsList.size());
		rewardDescriptions = new ArrayList<Tournament.RewardDescription>();
		MainApplication app = MainApplication.getMainApplication();
		// Payouts are doubled only when an application instance exists and has neither IAP nor
		// offers. Doubling applies to ticket rewards, cent-prefixed descriptions and pin or ticket
		// challenge amounts.
		boolean doublePayouts = !(app == null || app.hasIAP() || app.hasTapjoyOffers());
		for (Dictionary dict : rewardsList) {
			rewards.add(new Reward(dict.getDictionary("reward"), doublePayouts));
			// rewards and rewardConditions are filled in step so that index i pairs a condition
			// with its reward. Descriptions are added only when a display entry exists, so their
			// indices need not match.
			rewardConditions.add(makeCondition(dict.getDictionary("condition")));
			Dictionary display = dict.getDictionary("display", false);
			if (display != null) {
				rewardDescriptions.add(new RewardDescription(display, doublePayouts));
			}
		}
		Dictionary challengeDictionary = params.getDictionary("challenge", false);
		if (challengeDictionary != null) {
			challengeDescription = challengeDictionary.getString("description");
			challengeAchievement = challengeDictionary.getDictionary("achievement").getString(AchievementManager.getAchievementsType()); 
			challengeRewardType = RewardType.getReward(challengeDictionary.getString("rewardType"));
			int amount = challengeDictionary.getInt("rewardAmount");
			if (doublePayouts && (challengeRewardType == RewardType.PINS || challengeRewardType == RewardType.TICKETS)) {
				amount *= 2;
			}
			__challengeRewardAmount = REWARD_OFFSET - amount;
			challengeCondition = challengeDictionary.getDictionary("trigger");
		}

		Dictionary fees = params.getDictionary("fees");
		energyFee = fees.getInt("energy");
		
		bannerImage = params.getString("bannerImage");
	}
	
	/**
	 * Only leaderboard and achievement IDs can change here. Missing keys keep the current values.
	 */
	private void update(Dictionary newDictionary) {
		Dictionary newLeaderboard = newDictionary.getDictionary("leaderboard", false);
		if (newLeaderboard != null) {
			leaderboardID = newLeaderboard.getString(LeaderboardsManager.getLeaderboardsType(), leaderboardID);
		}
		Dictionary newChallengeDictionary = newDictionary.getDictionary("challenge", false);
		if (newChallengeDictionary != null) {
			Dictionary newAchievementDictionary = newChallengeDictionary.getDictionary("achievement");
			if (newAchievementDictionary != null) {
				challengeAchievement = newAchievementDictionary.getString(AchievementManager.getAchievementsType(), challengeAchievement);
			}
		}
	}
	
	/**
	 * Checks place>, place= and place< in that order and uses the first key present. "game" is
	 * optional and selects whose best place is compared.
	 */
	private Condition makeCondition(Dictionary dict) {
		SimplePlaceCondition result = new SimplePlaceCondition();
		result.otherGameID = dict.getString("game");
		if (dict.containsKey("place>")) {
			result.type = SimplePlaceCondition.Type.GREATER_THAN;
			result.place = dict.getInt("place>");
		} else if (dict.containsKey("place=")) {
			result.type = SimplePlaceCondition.Type.EQUAL_TO;
			result.place = dict.getInt("place=");
		} else if (dict.containsKey("place<")) {
			result.type = SimplePlaceCondition.Type.LESS_THAN;
			result.place = dict.getInt("place<");
		}
		return result;
	}
	
	/**
	 * Replaces any tournament already registered under the same identifier.
	 */
	static void loadTournament(String identifier, Dictionary params) {
		try {
			tournaments.put(identifier, new Tournament(identifier, params));
		} catch (RuntimeException e) {
			System.err.println("Error loading tournament " + identifier + ": " + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Needs every tournament loaded first. A qualifier that cannot be found is reported and that
	 * link is skipped.
	 */
	static void resolveLinks() {
		Iterator<String> it = tournaments.keySet().iterator();
		while (it.hasNext()) {
			Tournament tournament = tournaments.get(it.next());
			if (tournament.qualifier != null) {
				Tournament qualifier = getTournament(tournament.qualifier);
				if (qualifier == null) {
					System.err.println("Qualifier (" + tournament.qualifier + ") missing for tournament " + tournament.identifier);
				} else {
					qualifier.isQualifier = true;
				}
			}
		}
	}

	/**
	 * Registers the observer by method name for StoreDataChanged, then applies the current store
	 * data at once so updates take effect before the first change notification.
	 */
	static void startWatchingForStoreFileChanges() {
		NotificationCenter.getDefaultCenter().addObserver(Tournament.class, "storeFileReloaded", "StoreDataChanged", null);
		storeFileReloaded(null);
	}
	
	/**
	 * Each key under dataUpdates.games is a tournament identifier. Unknown identifiers and
	 * non-dictionary entries are skipped.
	 */
	private static void storeFileReloaded(Notification note) {
		Dictionary storeData = StoreData.getStoreData();
		Dictionary data = storeData.getDictionary("dataUpdates", false);
		if (data != null) {
			Dictionary games = data.getDictionary("games", false);
			if (games != null) {
				for (String key : games.keySet()) {
					Dictionary updateDictionary = games.getDictionary(key, false);
					if (updateDictionary != null) {
						Tournament tournament = getTournament(key);
						if (tournament != null) {
							tournament.update(updateDictionary);
						}
					}
				}
			}
		}
	}

	/**
	 * Best places 1 to 3 map to medals. Anything else, including the one-worse-than-last value for
	 * an unplayed tournament, is incomplete if its prerequisites pass or the unlock cheat is on,
	 * and locked otherwise.
	 */
	public StarState getStarState(SaveGame saveGame) {
		StarState state;
		switch (getBestPlace(saveGame)) {
		case 1:
			state = StarState.GOLD;
			break;
			
		case 2:
			state = StarState.SILVER;
			break;
			
		case 3:
			state = StarState.BRONZE;
			break;
			
		default:
			if (checkPrerequisitesSatisified(saveGame) || CheatCodes.noLockedTournaments) {
				state = StarState.INCOMPLETE;
			} else {
				state = StarState.LOCKED;
			}
			break;
		}
		return state;
	}
	
	/**
	 * Sums across every circuit, whether hidden or not.
	 */
	public static int getTournamentCompletedCount(SaveGame saveGame,
			StarState state) {
		int retValue = 0;
		for (int i = 0, count = Circuit.getCircuitCount(); i < count; i++) {
			retValue += Circuit.getCircuit(i).countTournamentsBetterThanOrEqualTo(saveGame, state);
		}
		return retValue;
	}
	
	public static int getTournamentCount() {
		int retValue = 0;
		for (int i = 0, count = Circuit.getCircuitCount(); i < count; i++) {
			retValue += Circuit.getCircuit(i).getTournamentCount();
		}
		return retValue;
	}
	
	/**
	 * Hidden circuits are skipped unless the type is LIMITED, in which case all circuits count.
	 * getTournamentCount(type) below applies the same rule.
	 */
	public static int getTournamentCompletedCount(SaveGame saveGame,
			StarState state, Circuit.CircuitType type) {
		int retValue = 0;
		for (int i = 0, count = Circuit.getCircuitCount(type); i < count; i++) {
			Circuit circuit = Circuit.getCircuit(type, i);
			if (type == Circuit.CircuitType.LIMITED || !circuit.isHidden()) {
				retValue += circuit.countTournamentsBetterThanOrEqualTo(saveGame, state);
			}
		}
		return retValue;
	}
	
	public static int getTournamentCount(Circuit.CircuitType type) {
		int retValue = 0;
		for (int i = 0, count = Circuit.getCircuitCount(type); i < count; i++) {
			Circuit circuit = Circuit.getCircuit(type, i);
			if (type == Circuit.CircuitType.LIMITED || !circuit.isHidden()) {
				retValue += circuit.getTournamentCount();
			}
		}
		return retValue;
	}

	public boolean isPBATournament() {
		return pba;
	}

	public String getVenue() {
		return venue;
	}

	public float getAverageScore() {
		return baseMeanScore;
	}

	public boolean shouldShowTapjoyAd() {
		return useTapjoyAd;
	}

	/**
	 * In an elimination tournament, the human did well if the result is unfinished or the human
	 * won it. In a score tournament, the human's last-round score is compared with the per-round
	 * average of the player at the cut-off place, which is advancedPlayers or 3rd. For example,
	 * 600 over 3 rounds averages 200, so a last score of 210 counts. At least one round must have
	 * been played.
	 */
	public boolean didHumanPlayerDoWellInLastGame(TournamentResult result) {
		boolean didWell = false;
		
		if(type == Type.ELIMINATION) {
			didWell = !result.finished() || (result.getPlaceForPlayer(result.getPlayerIndex("human")) == 1);
		} else {
			int goodPlace = (advancedPlayers >= 1) ? advancedPlayers : 3;
			int goodPlayer = result.getPlayerForPlace(goodPlace);
			int goodScore = result.getScoreForPlayer(goodPlayer);
			float avg = (float) goodScore / (float) result.getRoundsPlayed();
			int lastScore = result.getScoreForPlayer(result.getPlayerIndex("human"), result.getRoundsPlayed()-1);
			
			didWell = (lastScore >= avg);
		}
		return didWell;
	}
	
	public String getLeaderboardID() {
		return leaderboardID;
	}

	public String getChallengeAchievement() {
		return challengeAchievement;
	}

	public Dictionary getChallengeCondition() {
		return challengeCondition;
	}
	
	/**
	 * Counts career tournaments only. A tournament counts toward the total if place 1 can earn a
	 * trophy, or if the stored best place already earned one. A stored 0 earns none.
	 */
	public static void checkTrophyAchievementProgress(SaveGame saveGame) {
		int totalTrophies = 0;
		int trophiesWon = 0;
		int goldTrophiesWon = 0;
		for(int i = 0, circuitCount = Circuit.getCircuitCount(Circuit.CircuitType.CAREER); i < circuitCount; i++) {
			Circuit circuit = Circuit.getCircuit(Circuit.CircuitType.CAREER, i);
			for(int j = 0, tournamentCount = circuit.getTournamentCount(); j < tournamentCount; j++) {
				Tournament tournament = circuit.getTournament(j);
				int bestPlace = saveGame.tournamentResults.getBestPlace(tournament.getIdentifier());
				if(tournament.hasTrophyForPlace(bestPlace)) {
					if(bestPlace == 1) {
						goldTrophiesWon++;
					}
					totalTrophies++;
					trophiesWon++;
				} else if(tournament.hasTrophyForPlace(1)) {
					totalTrophies++;
				}
			}
		}
		AchievementManager.setProgress(AchievementManager.StandardAchievement.ALL_TROPHIES, trophiesWon, totalTrophies);
		AchievementManager.setProgress(AchievementManager.StandardAchievement.ALL_GOLD_TROPHIES, goldTrophiesWon, totalTrophies);
	}
	
	/**
	 * Loads the circuits if the registry is empty. The returned set is the registry's own key set.
	 */
	public static Set<String> getTournamentIdentifiers() {
		if (tournaments.size() == 0) {
			Circuit.getCircuitCount();
		}
		return tournaments.keySet();
	}


}
