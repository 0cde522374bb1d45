/*
 * Adds a rechargeable charge to a bowling ball, kept per ball in the save game as an energy value
 * where 1.0 means fully charged. use empties the charge, charge(SaveGame) fills it, and
 * charge(SaveGame, float) adds elapsed time until it reads exactly 1.0. Each of these updates the
 * knownCharged flag in the save data, which can play a sound when the ball becomes charged.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.userdata.BowlingBallUserData;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.EnergyData;
import com.welronix.pbachallenge.userdata.datastorage.SpecialBowlingBallData;
import com.welronix.util.Dictionary;

public class SpecialBall extends BowlingBall {
	private static final int CHARGE_OFFSET = 1075;
	
	private Integer chargeCost;
	private long chargeDuration;
	/**
	 * Shared by all special balls and switched only through setCanPlayChargedSound.
	 */
	private static boolean canPlayChargedSound = false;
	private static Object levelUpObservationReceipt;
	
	SpecialBall(Dictionary storeObject, Dictionary pathOverrides) {
		super(storeObject, pathOverrides);
	}
	
	void update(SaveGame saveGame, Dictionary storeObject, Dictionary storeOverrideObject) {
		super.update(saveGame, storeObject, storeOverrideObject);
		chargeDuration = storeObject.getLong("chargeTime");
		// Stores CHARGE_OFFSET minus the store's chargeCost; getChargeCost subtracts it back, so
		// its formula works with the store value.
		chargeCost = CHARGE_OFFSET - storeObject.getInt("chargeCost");
	}
	
	@Deprecated
	public BowlingBallUserData.SpecialBowlingBallUserData getUserData() {
		return (BowlingBallUserData.SpecialBowlingBallUserData) super.getUserData();
	}
	
	public float getValue(SaveGame saveGame) {
		return saveGame.gameData.bowlingBalls.getSpecialBowlingBallData(getNumericIdentifier()).charge.getEnergy();
	}
	
	public boolean isCharged(SaveGame saveGame) {
		// Requires exactly 1.0f, so a value just below full does not count as charged.
		return getValue(saveGame) == 1.0f;
	}
	
	public float getTimeToCharge(SaveGame saveGame) {
		// Half charged with a chargeTime of 600 gives 300, in the units of the store's chargeTime.
		return (1.0f - getValue(saveGame)) * chargeDuration;
	}
	
	public void use(SaveGame saveGame) {
		saveGame.gameData.bowlingBalls.getSpecialBowlingBallData(getNumericIdentifier()).charge.setEnergy(0.0f);
		setKnownCharged(saveGame, false);
	}
	
	public int getChargeCost(SaveGame saveGame) {
		float percentCharged = 1.0f - getValue(saveGame);
		// With a store cost of 200 and the ball a quarter charged, ceil(0.75 * 200) gives 150.
		return (int) Math.ceil(percentCharged * (CHARGE_OFFSET - chargeCost));
	}
	
	public void charge(SaveGame saveGame) {
		saveGame.gameData.bowlingBalls.getSpecialBowlingBallData(getNumericIdentifier()).charge.setEnergy(1.0f);
		setKnownCharged(saveGame, true);
	}

	public float getTotalChargeTime(){
		return (float)chargeDuration;
	}
	
	public void charge(SaveGame saveGame, float dt) {
		// Does nothing once the ball is charged; the known-charged flag is set on the step that
		// reaches 1.0.
		if (!isCharged(saveGame)) {
			EnergyData data = saveGame.gameData.bowlingBalls.getSpecialBowlingBallData(getNumericIdentifier()).charge;
			data.setEnergy(data.getEnergy() + dt);
			
			if (isCharged(saveGame)) {
				setKnownCharged(saveGame, true);
			}
		}
	}
	
	static void setCanPlayChargedSound(boolean newValue) {
		canPlayChargedSound = newValue;
	}
	
	private void setKnownCharged(SaveGame saveGame, boolean newValue) {
		// An unowned ball is never marked as known charged, and the sound plays only on a change
		// to charged.
		if (!owned(saveGame)) {
			newValue = false;
		}
		SpecialBowlingBallData userData = saveGame.gameData.bowlingBalls.getSpecialBowlingBallData(getNumericIdentifier());
		if (userData.knownCharged != newValue) {
			userData.knownCharged = newValue;
			if (newValue && canPlayChargedSound) {
				SoundManager.playSoundEffect("ball_charged.ogg");
			}
		}
	}
}
