/*
 * Loads every circuit and its tournaments from data.plist once, when the class is first used, and
 * keeps them in one list in file order plus one list per CircuitType. Each circuit takes its
 * settings from its dictionary through applyConfig; store-file overrides later replace them by
 * resetting to that original dictionary and applying the override dictionary on top. Availability,
 * expiry and hiding are worked out from the configured timestamps at each call, while unlock
 * state, star state and achievement progress are read from a SaveGame the caller passes in.
 */
package com.welronix.pbachallenge.game.data;

import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.game.Unlockables;
import com.welronix.pbachallenge.gameservices.AchievementManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.util.Dictionary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A circuit is a set of tournaments.
 */
public class Circuit {
	public enum CircuitType {
		
		CAREER ("career", "Career"),
		BONUS ("bonus", "Bonus"),
		LIMITED ("limited", "Limited Time");
		
		private final String identifier;
		private final String displayName;
		
		private CircuitType(String identifier, String name) {
			this.identifier = identifier;
			this.displayName = name;
		}
		
		public String getIdentifier() {
			return identifier;
		}
		
		public String getDisplayName() {
			return displayName;
		}
	}
	
	/** An offset applied to the stored unlock cost. */
	private static final int OFFSET_AMOUNT = 6197;
	
	/**
	 * Filled by loadCircuits with an empty list for every CircuitType before any circuit is added,
	 * so get(type) never returns null in the lookups below.
	 */
	private static final Map<CircuitType, List<Circuit>> circuitsByType = new HashMap<CircuitType, List<Circuit>>();
	/**
	 * All circuits in the order they appear in data.plist; getCircuit(int) and getIndexOfCircuit
	 * index into this order.
	 */
	private static final List<Circuit> circuits = new ArrayList<Circuit>();
	
	static {
		loadCircuits();
	}
	
	/**
	 * The UNIX timestamp (in seconds) when this circuit becomes available.
	 * 0 means it was always available.
	 */
	private long availableTimestamp;
	
	/**
	 * The UNIX timestamp (in seconds) when this circuit expires.
	 */
	private long expirationTimestamp;
	
	/**
	 * true if this circuit should be hidden before it is available.
	 */
	private boolean hideBeforeAvailable = true;
	
	/**
	 * true if this circuit should be hidden after it expires.
	 */
	private boolean hideAfterExpired = true;
	
	/**
	 * Kept so resetConfig can reapply the data.plist settings before a store override is layered
	 * on.
	 */
	private Dictionary originalConfig;
	
	private String name;
	private CircuitType type;
	private Integer unlockCost;
	private boolean unlockIsPremium;
	private List<Tournament> tournaments;
	private List<CircuitCompletionAchievement> achievements;
	private String bannerImage;
	private int idNumber;
	private boolean onSale;
	
	private List<OnlineTournament> onlineTournaments;
	
	/** The number of tournaments expected for version 30000. */
	private static final int NUMBER_OF_TOURNAMENTS = 167;

	public static int getCircuitCount() {
		return circuits.size();
	}
	
	/**
	 * Adds up the per-type list sizes; a type passed twice is counted twice, and no arguments
	 * gives 0.
	 */
	public static int getCircuitCount(CircuitType... types) {
		int ret = 0;
		for (CircuitType type : types) {
			ret += circuitsByType.get(type).size();
		}
		return ret;
	}
	
	public static int getVisibleCircuitCount(CircuitType... types) {
		int ret = 0;
		for (CircuitType type : types) {
			for (Circuit c : circuitsByType.get(type)) {
				if (!c.isHidden()) {
					ret++;
				}
			}
		}
		return ret;
	}
	
	public static int getUnlockableCircuitCount(SaveGame saveGame) {
		int ret = 0;
		for (Circuit circuit : circuits) {
			if (circuit.getUnlockCost() != 0) {
				ret++;
			}
		}
		return ret;
	}
	
	public static Circuit getCircuit(int i) {
		return circuits.get(i);
	}
	
	public static Circuit getCircuit(CircuitType type, int i) {
		return circuitsByType.get(type).get(i);
	}
	
	public String getName() {
		return name;
	}
	
	public long getExpirationTimestamp() {
		return expirationTimestamp;
	}
	
	public long getAvailableTimestamp() {
		return availableTimestamp;
	}
	
	public boolean isExpired() {
		// Only LIMITED circuits can expire. The stored seconds are multiplied by 1000 before
		// comparing with TimeUtils.bestGuessCurrentTimestamp(); with the default of 0, any
		// non-negative current time counts as expired.
		return (this.type == CircuitType.LIMITED) && TimeUtils.bestGuessCurrentTimestamp() >= expirationTimestamp * 1000;
	}
	
	public boolean isAvailable() {
		// Zero means always available and a negative value means never; for example
		// availableTimestamp 100 becomes available once the current value reaches 100000.
		return (availableTimestamp == 0) || (availableTimestamp > 0 && TimeUtils.bestGuessCurrentTimestamp() >= availableTimestamp * 1000);
	}

	public boolean isHidden() {
		// Each hide flag applies only to its own case: a circuit not yet available but with
		// hideBeforeAvailable false stays visible, and an expired one with hideAfterExpired false
		// stays visible too.
		return (hideBeforeAvailable && !isAvailable()) || (hideAfterExpired && isExpired());
	}
	
	public int getTournamentCount() {
		return tournaments.size();
	}
	
	public Tournament getTournament(int i) {
		return tournaments.get(i);
	}
	
	public CircuitType getType() {
		return type;
	}
	
	public int getUnlockCost() {
		/*
		 * The unlock cost is stored as OFFSET_AMOUNT - cost, so reading it back
		 * subtracts the stored value from OFFSET_AMOUNT again.
		 */
		return OFFSET_AMOUNT - unlockCost;
	}
	
	public boolean getUnlockIsPremium() {
		return unlockIsPremium;
	}
	
	public boolean getOnSale() {
		return onSale;
	}
	
	public int getNumericIdentifier() {
		return idNumber;
	}
	
	public boolean isUnlocked(SaveGame saveGame) {
		// A circuit also counts as unlocked when it costs nothing or when the save already has a
		// result in any of its tournaments, even without an unlock record.
		return this.getUnlockCost() == 0 || Unlockables.isUnlocked(saveGame, Unlockables.Type.CIRCUIT, this.name) ||
				this.hasPlayedTournaments(saveGame);
	}
	
	public void unlock(SaveGame saveGame) {
		Unlockables.setLocked(saveGame, Unlockables.Type.CIRCUIT, this.name, false, "purchased");
		
		// Make sure to also unlock the prerequisite location
		Unlockables.setLocked(saveGame, Unlockables.Type.LOCATION, this.getTournament(0).getVenue(), false, "purchased");
	}
	
	private Circuit(Dictionary dict) {
		this.originalConfig = dict;
		this.name = dict.getString("name");
		// The type string is compared literally rather than through getIdentifier; a missing or
		// unknown value becomes CAREER.
		String circuitType = dict.getString("type", "career");
		if (circuitType.equals("bonus")) {
			this.type = CircuitType.BONUS;
		} else if (circuitType.equals("limited")) {
			this.type = CircuitType.LIMITED;
		} else {
			this.type = CircuitType.CAREER;
		}
		// Stores a cost of 0 and premium currency as the baseline, so applyConfig keeps them when
		// the dictionary has no unlockCost or unlockCurrency.
		this.unlockCost = OFFSET_AMOUNT;
		this.unlockIsPremium = true;
		applyConfig(dict);
		
		List<String> tournamentIDs = dict.getList("games");
		// Tournaments must already be loaded by loadCircuits; each ID is looked up by name and the
		// result added as it is.
		tournaments = new ArrayList<Tournament>(tournamentIDs.size());
		for (String tournyID : tournamentIDs) {
			tournaments.add(Tournament.getTournament(tournyID));
		}
		
		// The tournament list is filled first because an achievement with games set to "all"
		// shares this circuit's tournament list at construction.
		List<Dictionary> achievementDicts = dict.getList("achievements");
		if (achievementDicts != null) {
			achievements = new ArrayList<CircuitCompletionAchievement>(achievementDicts.size());
			for (Dictionary achievementDict : achievementDicts) {
				achievements.add(new CircuitCompletionAchievement(this, achievementDict));
			}
		} else {
			achievements = Collections.emptyList();
		}
		this.bannerImage = dict.getString("bannerImage");
		
		this.idNumber = dict.getInt("idNumber");
	}
	
	private void applyConfig(Dictionary dict) {
		availableTimestamp = dict.getLong("availableTimestamp", availableTimestamp);
		expirationTimestamp = dict.getLong("expirationTimestamp", expirationTimestamp);
		hideBeforeAvailable = dict.getBoolean("hideBeforeAvailable", hideBeforeAvailable);
		hideAfterExpired = dict.getBoolean("hideAfterExpired", hideAfterExpired);
		// The default passed to getInt is the current cost, so a missing key leaves the cost
		// unchanged; the read value is then stored in offset form.
		this.unlockCost = OFFSET_AMOUNT - dict.getInt("unlockCost", this.getUnlockCost());
		// Any currency other than "tickets" makes the unlock premium; when the key is missing, the
		// default string is built from the current flag so it keeps its value.
		unlockIsPremium = !dict.getString("unlockCurrency", unlockIsPremium ? "pins" : "tickets").equals("tickets");
		onSale = dict.getBoolean("onSale", onSale);
	}
	
	private void resetConfig() {
		// Restores the same defaults the constructor starts from, so repeated overrides never
		// build on an earlier override.
		expirationTimestamp = 0;
		availableTimestamp = 0;
		hideBeforeAvailable = true;
		hideAfterExpired = true;
		unlockIsPremium = true;
		unlockCost = OFFSET_AMOUNT;
		onSale = false;
		
		applyConfig(originalConfig);
	}

	private static void loadCircuits() {
		Dictionary gameData = Dictionary.getDictionaryNamed("data.plist");
		Dictionary tournaments = gameData.getDictionary("games");
		// Every tournament is loaded and its links resolved before any circuit is built, since the
		// Circuit constructor looks tournaments up by ID.
		for (String key : tournaments.keySet()) {
			Tournament.loadTournament(key, tournaments.getDictionary(key));
		}
		Tournament.resolveLinks();
		Tournament.startWatchingForStoreFileChanges();
		
		List<Dictionary> circuitDicts = gameData.getList("circuits");
		for (CircuitType type : CircuitType.values()) {
			circuitsByType.put(type, new ArrayList<Circuit>());
		}
		
		for (Dictionary dict : circuitDicts) {
			Circuit circuit = new Circuit(dict);
			circuits.add(circuit);
			circuitsByType.get(circuit.getType()).add(circuit);
		}
		
		int tournamentCount = Tournament.getTournamentCount();
		// Stops class loading with an exception when the loaded tournament count is not exactly
		// NUMBER_OF_TOURNAMENTS.
		if (tournamentCount != NUMBER_OF_TOURNAMENTS)
			throw new RuntimeException("Version number must be updated when you add a tournament. For version 30000, the expected " +
					"number of tournaments is " + NUMBER_OF_TOURNAMENTS + ", but there are " + tournamentCount);
	}
	
	public static void updateOverridesFromStoreFile() {
		Dictionary circuitsDict = StoreData.getStoreData().getDictionary("circuits", false);
		if (circuitsDict != null) {
			// Holds the class lock while each matching circuit is reset and re-configured;
			// circuits with no entry under their name keep their current settings.
			synchronized (Circuit.class) {
				for (Circuit circuit : circuits) {
					Dictionary circuitInfoDict = circuitsDict.getDictionary(circuit.getName(), false);
					if (circuitInfoDict != null) {
						circuit.resetConfig();
						circuit.applyConfig(StoreData.getDictionaryWithOverrides(circuitInfoDict));
					}
				}
			}
		}
	}
	
	public StarState getStarState(SaveGame saveGame) {
		int count = tournaments.size();
		// Combines the star state of every tournament that is not LOCKED through StarState.min,
		// starting from GOLD; when every tournament is locked, or there are none, the circuit is
		// LOCKED.
		StarState worstState = StarState.GOLD;
		boolean available = false;
		for (int i=0; i<count; i++) {
			StarState state = tournaments.get(i).getStarState(saveGame);
			if (state != StarState.LOCKED) {
				available = true;
				worstState = StarState.min(worstState, state);
			}
		}
		if (!available)
			worstState = StarState.LOCKED;
		return worstState;
	}
	
	public static int countCircuitsBetterThanOrEqualTo(SaveGame saveGame, StarState requiredState) {
		return countCircuitsBetterThanOrEqualTo(saveGame, requiredState, null);
	}
	
	public static int countCircuitsBetterThanOrEqualTo(SaveGame saveGame, StarState requiredState, CircuitType type) {
		int matching = 0;
		List<Circuit> searchCircuits;
		if (type == null)
			searchCircuits = circuits;
		else
			searchCircuits = circuitsByType.get(type);
		
		int count = searchCircuits.size();
		for (int i=0; i<count; i++) {
			Circuit circuit = searchCircuits.get(i);
			StarState state = circuit.getStarState(saveGame);
			// Enum compareTo follows declaration order, so a circuit counts when its state is
			// declared at or after requiredState; a null type searches all circuits.
			if (requiredState.compareTo(state) <= 0)
				matching++;
		}
		return matching;
	}
	
	public int countTournamentsBetterThanOrEqualTo(SaveGame saveGame, StarState requiredState) {
		int matching = 0;
		int count = tournaments.size();
		for (int i=0; i<count; i++) {
			StarState state = tournaments.get(i).getStarState(saveGame);
			if (requiredState.compareTo(state) <= 0)
				matching++;
		}
		return matching;
	}
	
	public boolean containsTournament(Tournament tournament) {
		return tournaments.contains(tournament);
	}
	
	public void checkAchievements(SaveGame saveGame) {
		for (CircuitCompletionAchievement achievement : achievements)
			achievement.updateProgress(saveGame);
	}
	
	public String getBannerImage() {
		return bannerImage;
	}
	
	public boolean hasUnplayedTournaments(SaveGame saveGame) {
		boolean found = false;
		for (Tournament tournament : tournaments) {
			if (tournament.isUnplayed(saveGame)) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	public boolean hasPlayedTournaments(SaveGame saveGame) {
		boolean found = false;
		for (Tournament tournament : tournaments) {
			if (!tournament.isUnplayed(saveGame)) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	public static Circuit getCircuitByName(String circuitName) {
		int count = circuits.size();
		for (int i=0; i<count; i++) {
			Circuit circuit = circuits.get(i);
			// Returns the first circuit whose name matches, or null when none does.
			if (circuit.name.equals(circuitName))
				return circuit;
		}
		return null;
	}

	public static Circuit getCircuitContainingTournament(Tournament tournament) {
		int count = circuits.size();
		for (int i=0; i<count; i++) {
			Circuit circuit = circuits.get(i);
			if (circuit.containsTournament(tournament))
				return circuit;
		}
		return null;
	}
	
	public int getIndexOfTournament(Tournament tournament) {
		return this.tournaments.indexOf(tournament);
	}
	
	public static int getIndexOfCircuit(Circuit circuit) {
		int count = circuits.size();
		for (int i=0; i<count; i++) {
			// Matches by identity rather than equals; returns -1 when the circuit is not in the
			// list.
			if (circuit == circuits.get(i))
				return i;
		}
		return -1;
	}
	
	public static int getIndexOfCircuit(CircuitType type, Circuit circuit) {
		List<Circuit> circuitsOfType = circuitsByType.get(type);
		int count = circuitsOfType.size();
		for (int i=0; i<count; i++) {
			if (circuit == circuitsOfType.get(i))
				return i;
		}
		return -1;
	}
	
	private static class CircuitCompletionAchievement {
		private String achievementID;
		private List<Tournament> tournaments;
		private enum Requirement { GOLD, ADVANCE };
		private Requirement requirement;
		
		public CircuitCompletionAchievement(Circuit circuit, Dictionary dict) {
			// The achievement ID is chosen from the nested "achievement" dictionary using the key
			// AchievementManager.getAchievementsType() returns.
			achievementID = dict.getDictionary("achievement").getString(AchievementManager.getAchievementsType());
			String req = dict.getString("requirement", "gold");
			requirement = req.equals("gold") ? Requirement.GOLD : Requirement.ADVANCE;
			// With "all" the circuit's own list object is shared rather than copied.
			if (dict.get("games").equals("all")) {
				tournaments = circuit.tournaments;
			} else {	
				List<String> tournamentIDs = dict.getList("games");
				tournaments = new ArrayList<Tournament>(tournamentIDs.size());
				for (String tournamentID : tournamentIDs) {
					Tournament tournament = Tournament.getTournament(tournamentID);
					tournaments.add(tournament);
				}
			}
		}
		
		public int getAchievedSoFar(SaveGame saveGame) {
			int count = 0;
			
			for (Tournament tournament : tournaments) {
				int best = saveGame.tournamentResults.getBestPlace(tournament.getIdentifier());
				
				// A best place of 0 or less counts as not placed. For ADVANCE, with 4 advancing
				// players a best place of 3 counts; with 0 advancing players only first place
				// counts.
				if (requirement == Requirement.GOLD && best == 1)
					count++;
				else if (requirement == Requirement.ADVANCE && best > 0 && best <= Math.max(tournament.getNumberOfAdvancedPlayers(), 1))
					count++;
			}
			
			return count;
		}
		
		public int getTotal() {
			return tournaments.size();
		}
		
		public void updateProgress(SaveGame saveGame) {
			int got = getAchievedSoFar(saveGame);
			// Nothing is reported until at least one tournament qualifies; a single-tournament
			// achievement is unlocked outright instead of getting progress.
			if (got > 0) {
				int total = getTotal();
				if (total > 1)
					AchievementManager.setProgress(achievementID, got, total);
				else
					AchievementManager.unlock(achievementID);
			}
		}
	}
}
