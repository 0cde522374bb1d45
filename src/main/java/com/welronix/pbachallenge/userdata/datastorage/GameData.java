package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.saving.OptionalField;
import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;

/**
 * Data for the game.  This is structured to be easily able to be written into a 
 * file for saves.  All sub-objects should thus implement PLSavable and must not
 * have any circular references, or any loops in the tree.
 */
public class GameData extends ReflectionPLSavable {
	public CurrencyData currency;
	public EnergyData energy;
	public InventoryData inventory;
	public PreferencesData preferences;
	public QuestData quests;
	public StatsData stats;
	public PlayerAttributeData playerAttributes;
	public BowlingBallCollectionData bowlingBalls;
	public DailySpinData dailySpin;
	public MultiplayerData multiplayer;
	@OptionalField
	public PromoCodesData promoCodes;
	public TournamentResultData tournamentResults;
	@OptionalField
	public GameState currentGame;
	@OptionalField
	public MulliganData mulligan;
	
	/**
	 * Initialize attributes
	 */
	public GameData() {
		super((PLStateLoader)null);
		stats = new StatsData();
		energy = new EnergyData();
		currency = new CurrencyData();
		inventory = new InventoryData();
		preferences = new PreferencesData();
		playerAttributes = new PlayerAttributeData();
		bowlingBalls = new BowlingBallCollectionData();
		quests = new QuestData();
		dailySpin = new DailySpinData();
		multiplayer = new MultiplayerData();
		promoCodes = new PromoCodesData();
		tournamentResults = new TournamentResultData();
		mulligan = new MulliganData();
	}
	
	public GameData(PLStateLoader stateLoader) {
		super(stateLoader);
	}
	
	/**
	 * These fields are optional and may be missing from older saves, so they are rebuilt with
	 * defaults after loading to keep them non-null.
	 */
	@Override
	public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
		super.initWithStateLoader(stateLoader);
		
		if (promoCodes == null)
			promoCodes = new PromoCodesData();
		if (mulligan == null){
			mulligan = new MulliganData();
		}
	}

	
	/**
	 * Check that this data has not been modified by the user.  The data is considered 
	 * valid unless values clearly suggest a tampered file
	 * @return true if the data has nothing that suggests tampering
	 */
	public boolean validate() {
		// These checks stop at the first failure. promoCodes and mulligan are not validated, and
		// currentGame is checked only when present.
		return stats.validate() 
				&& energy.validate() 
				&& currency.validate() 
				&& inventory.validate() 
				&& preferences.validate()
				&& playerAttributes.validate()
				&& bowlingBalls.validate()
				&& quests.validate()
				&& dailySpin.validate()
				&& multiplayer.validate()
				&& tournamentResults.validate()
				&& (currentGame == null || currentGame.validate());
	}
	
	/**
	 * Determine if the data contains nontrivial values.
	 * @return true if there is nontrivial data in this object, false otherwise
	 */
	public boolean hasNontrivialData() {
		// Any saved in-progress game alone makes the data nontrivial.
		return stats.hasNontrivialData() 
				|| energy.hasNontrivialData() 
				|| currency.hasNontrivialData() 
				|| inventory.hasNontrivialData() 
				|| preferences.hasNontrivialData()
				|| playerAttributes.hasNontrivialData()
				|| bowlingBalls.hasNontrivialData()
				|| quests.hasNontrivialData()
				|| dailySpin.hasNontrivialData()
				|| multiplayer.hasNontrivialData()
				|| tournamentResults.hasNontrivialData()
				|| currentGame != null;
	}
	
	/**
	 * Check whether this object differs from another instance of this class
	 * @param other another data instance
	 * @return true if any values differ
	 */
	public boolean differsFrom(GameData other) {
		// Every comparison runs before the results are combined with OR, so each sub-object is
		// compared even after a difference is found.
		boolean statsDiffers = stats.differsFrom(other.stats);
		boolean energyDiffers = energy.differsFrom(other.energy);
		boolean currencyDiffers = currency.differsFrom(other.currency);
		boolean inventoryDiffers = inventory.differsFrom(other.inventory);
		boolean preferencesDiffer = preferences.differsFrom(other.preferences);
		boolean playerAttributesDiffer = playerAttributes.differsFrom(other.playerAttributes);
		boolean bowlingBallsDiffer = bowlingBalls.differsFrom(other.bowlingBalls);
		boolean questsDiffer = quests.differsFrom(other.quests);
		boolean dailySpinDiffers = dailySpin.differsFrom(other.dailySpin);
		boolean multiplayerDiffers = multiplayer.differsFrom(other.multiplayer);
		// promoCodes is not compared
		boolean tournamentResultsDiffer = tournamentResults.differsFrom(other.tournamentResults);
		// A game present on only one side counts as a difference. When both are present, the
		// game's own comparison decides.
		return statsDiffers || energyDiffers || currencyDiffers || inventoryDiffers || preferencesDiffer
				|| playerAttributesDiffer || bowlingBallsDiffer || questsDiffer || dailySpinDiffers
				|| multiplayerDiffers || tournamentResultsDiffer
				|| (currentGame == null) != (other.currentGame == null)
				|| (currentGame != null && currentGame.differsFrom(other.currentGame));
	}
}
