/*
 * Turns configuration dictionaries into gameplay effects and drives their lifecycle. The static
 * factory picks a subclass from the "type" string, and update() later checks whether an existing
 * instance matches a new dictionary, refreshing its fields in place when it does. Callers switch
 * an effect on or off with setActive. One-shot effects such as rewards, charges and gilding act
 * only on the switch-on, through activated(). Toggle effects set a ball override or register a
 * multiplier on a switch-on and undo it on a switch-off. Effects with state to persist return it
 * from getSaveData and restore it through loadSaveData.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.game.BowlingBall.SpecialType;
import com.welronix.pbachallenge.game.ExpressionEvaluation.Context;
import com.welronix.pbachallenge.game.ExpressionEvaluation.Expression;
import com.welronix.pbachallenge.game.SpecialTrigger.Event;
import com.welronix.pbachallenge.game.components.BowlingSimulationComponent;
import com.welronix.pbachallenge.game.data.ActiveGameData;
import com.welronix.pbachallenge.game.data.Circuit.CircuitType;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.game.data.RewardType;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.pbachallenge.sounds.BallSoundSet;
import com.welronix.pbachallenge.userdata.ExperienceManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.views.RewardView;
import com.welronix.system.analytics.Analytics;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Random;

import java.util.ArrayList;
import java.util.List;

/**
 * The base class is also the do-nothing effect the factory returns for an unrecognised type. Its
 * constructor is protected, so outside code builds instances through createSpecialEffect.
 */
public class SpecialEffect {
	protected SpecialEffect() {
	}

	/**
	 * Each recognised "type" value maps to one subclass. The four special-ball types share
	 * Specialifier and differ only in the SpecialType they apply.
	 */
	public static SpecialEffect createSpecialEffect(Dictionary value) {
		SpecialEffect result;
		// A dictionary with no "type" entry is treated as an experience reward.
		String type = value.getString("type", "exp");

		if (type.equals("exp")) {
			result = new Exp(value);
		} else if (type.equals("energy")) {
			result = new Energy(value);
		} else if (type.equals("charge")) {
			result = new Charge(value);
		} else if (type.equals("tickets")) {
			result = new Tickets(value);
		} else if (type.equals("pins")) {
			result = new Pins(value);
		} else if (type.equals("midastouch")) {
			result = new MidasTouch(value);
		} else if (type.equals("lightning")) {
			result = new Specialifier(SpecialType.LIGHTNING);
		} else if (type.equals("split")) {
			result = new Specialifier(SpecialType.SPLIT);
		} else if (type.equals("bomb")) {
			result = new Specialifier(SpecialType.BOMB);
		} else if (type.equals("crazy")) {
			result = new Specialifier(SpecialType.CRAZY);
		} else if (type.equals("mimic")) {
			result = new Mimic();
		} else if (type.equals("random")) {
			result = new RandomSpecial(value);
		} else if (type.equals("lvlup")) {
			result = new LevelUp();
		} else if (type.equals("expmultiply")) {
			result = new ExpMultiply(value);
		} else if (type.equals("gild")) {
			result = new Gild();
		} else if (type.equals("energymultiply")) {
			result = new EnergyMultiply(value);
		} else if (type.equals("changestats")) {
			result = new ChangeStats(value);
		} else if (type.equals("challengeinfo")) {
			result = new ChallengeInfo(value);
		} else if (type.equals("energymax")) {
			result = new EnergyMax(value);
		} else if (type.equals("payoutmultiply")) {
			result = new PayoutMultiply(value);
		} else if (type.equals("multiplayercost")) {
			result = new MultiplayerCost(value);
		} else if (type.equals("changesounds")) {
			result = new ChangeSounds(value);
		} else {
			// The warning is logged and creation still succeeds, so one bad entry does not stop
			// the rest of the configuration from loading.
			Log.w("Unknown trigger type: %s", type);

			// Fall back to an effect that does nothing
			result = new SpecialEffect();
		}

		return result;
	}

	//! Returns true if this object is of the correct type to represent the given Dictionary
	public boolean update(Dictionary value) {
		String type = value.getString("type", "exp");
		boolean result;

		if (type.equals("exp")) {
			result = this instanceof Exp;
		} else if (type.equals("energy")) {
			result = this instanceof Energy;
		} else if (type.equals("charge")) {
			result = this instanceof Charge;
		} else if (type.equals("tickets")) {
			result = this instanceof Tickets;
		} else if (type.equals("pins")) {
			result = this instanceof Pins;
		} else if (type.equals("midastouch")) {
			result = this instanceof MidasTouch;
		} else if (type.equals("lightning")) {
			result = this instanceof Specialifier;
		} else if (type.equals("split")) {
			result = this instanceof Specialifier;
		} else if (type.equals("bomb")) {
			result = this instanceof Specialifier;
		} else if (type.equals("mimic")) {
			result = this instanceof Mimic;
		} else if (type.equals("random")) {
			result = this instanceof RandomSpecial;
		} else if (type.equals("lvlup")) {
			result = this instanceof LevelUp;
		} else if (type.equals("expmultiply")) {
			result = this instanceof ExpMultiply;
		} else if (type.equals("gild")) {
			result = this instanceof Gild;
		} else if (type.equals("energymultiply")) {
			result = this instanceof EnergyMultiply;
		} else if (type.equals("changestats")) {
			result = this instanceof ChangeStats;
		} else if (type.equals("challengeinfo")) {
			result = this instanceof ChallengeInfo;
		} else if (type.equals("energymax")) {
			result = this instanceof EnergyMax;
		} else if (type.equals("payoutmultiply")) {
			result = this instanceof PayoutMultiply;
		} else if (type.equals("multiplayercost")) {
			result = this instanceof MultiplayerCost;
		} else if (type.equals("changesounds")) {
			result = this instanceof ChangeSounds;
		} else {
			// Any type this chain does not list reports a mismatch.
			result = false;
		}

		return result;
	}

	/**
	 * The base version reacts only to switch-on and ignores the event and the mimic flag. Effects
	 * built on activated() therefore do their work once per activation, and switching them off
	 * undoes nothing.
	 */
	public void setActive(Event event, SaveGame saveGame, GameContext context, BowlingBall ball, boolean active,
			boolean doOnlyForSpecialMimic) {
		if (active) {
			activated(ball, context);
		}
	}

	/**
	 * Hook for one-shot effects; left empty here.
	 */
	protected void activated(BowlingBall ball, GameContext context) {

	}

	/**
	 * Null means there is no state to persist.
	 */
	public Dictionary getSaveData() {
		return null;
	}

	/**
	 * Only reached for an effect that has no saved-state format of its own; it logs the instance
	 * and data and changes nothing.
	 */
	public void loadSaveData(SaveGame saveGame, Dictionary saveData) {
		Log.w("Instance that does not know how to load data asked to load data. (instance=%s; data=%s)", this, saveData);
	}

	/**
	 * Removal here awards negative experience instead of calling a separate subtract method.
	 */
	public static class Exp extends RewardAmountApplier {
		public Exp(Dictionary trigger) {
			super(trigger, RewardType.EXP);
		}

		@Override
		protected void awardAmount(SaveGame saveGame, int amount, BowlingBall ball) {
			saveGame.experienceManager.awardExperience(amount);
		}

		@Override
		protected void removeAmount(SaveGame saveGame, int amount, BowlingBall ball) {
			saveGame.experienceManager.awardExperience(-amount);
		}
	}

	public static class Energy extends RewardAmountApplier {
		public Energy(Dictionary trigger) {
			super(trigger, RewardType.ENERGY);
		}

		@Override
		protected void awardAmount(SaveGame saveGame, int amount, BowlingBall ball) {
			saveGame.energy.awardEnergy(amount);
		}

		@Override
		protected void removeAmount(SaveGame saveGame, int amount, BowlingBall ball) {
			// Energy removal goes through the spend path rather than a negative award.
			saveGame.energy.spendEnergy(amount);
		}
	}

	public static class Pins extends RewardAmountApplier {
		public Pins(Dictionary trigger) {
			super(trigger, RewardType.PINS);
		}

		@Override
		protected void awardAmount(SaveGame saveGame, int amount, BowlingBall ball) {
			saveGame.currency.premium.awardInGame(amount);
			// The event records the ball identifier and the amount awarded.
			Analytics.logEvent("Currency Earned", ball.getIdentifier(), "ball", String.valueOf(amount), "amount", "pins", "currency");
		}

		@Override
		protected void removeAmount(SaveGame saveGame, int amount, BowlingBall ball) {
			// You can't take a player's pins away
		}
	}

	public static class Tickets extends RewardAmountApplier {
		public Tickets(Dictionary trigger) {
			super(trigger, RewardType.TICKETS);
		}

		@Override
		protected void awardAmount(SaveGame saveGame, int amount, BowlingBall ball) {
			saveGame.currency.basic.awardInGame(amount);
		}

		@Override
		protected void removeAmount(SaveGame saveGame, int amount, BowlingBall ball) {
			// Removal is capped at the current balance. With a balance of 30 and an amount of 50,
			// only 30 is spent.
			amount = Math.min(amount, saveGame.currency.basic.getBalance());
			saveGame.currency.basic.spend(amount, "Special Effect", ball.getIdentifier(), "ballSpecialEffect");
		}
	}

	/**
	 * Adds charge to one of the special balls each time it activates. The ball is chosen by
	 * update() and stored as an index.
	 */
	public static class Charge extends SpecialEffect {
		private float amount;
		private int whichBall;

		public Charge(Dictionary trigger) {
			update(trigger);
		}

		@Override
		protected void activated(BowlingBall usedBall, GameContext context) {
			// whichBall indexes the shared special-ball array and is set only by update().
			SpecialBall ball = BowlingBall.getSpecialBalls()[whichBall];
			ball.charge(context.state().saveGame, amount);
		}

		@Override
		public boolean update(Dictionary trigger) {
			amount = trigger.getFloat("amount", 1.0f);
			String ball = trigger.getString("ball");
			int length = ball.length();
			// Only the length of the "ball" string is compared. "bomb" (4 characters) picks the
			// bomb ball, "split" (5) picks the split ball, and any other length picks the
			// lightning ball.
			if (length == "bomb".length()) {
				whichBall = BowlingBall.BOMB_BALL_INDEX;
			} else if (length == "split".length()) {
				whichBall = BowlingBall.SPLIT_BALL_INDEX;
			} else {
				whichBall = BowlingBall.LIGHTNING_BALL_INDEX;
			}
			return super.update(trigger);
		}
	}

	public static class MidasTouch extends SpecialEffect {
		float	probability;

		public MidasTouch(Dictionary trigger) {
			update(trigger);
		}

		@Override
		public void setActive(Event event, SaveGame saveGame, GameContext context, BowlingBall ball, boolean active,
				boolean doOnlyForSpecialMimic) {
			if (active) {
				ball.setMidasTouchProbability(probability);
			} else {
				// Switching off resets the probability to 0 rather than to a value saved
				// beforehand.
				ball.setMidasTouchProbability(0);
			}
		}

		@Override
		public boolean update(Dictionary trigger) {
			probability = trigger.getFloat("probability", 1);
			return super.update(trigger);
		}
	}

	public static class Specialifier extends SpecialEffect {
		private SpecialType	toApply;

		public Specialifier(SpecialType toApply) {
			this.toApply = toApply;
		}

		@Override
		public void setActive(Event event, SaveGame saveGame, GameContext context, BowlingBall ball, boolean active,
				boolean doOnlyForSpecialMimic) {
			if (active) {
				ball.setSpecialType(toApply);
			} else {
				// Switching off always sets NONE, whatever special type the ball had before.
				ball.setSpecialType(SpecialType.NONE);
			}
		}

		@Override
		public boolean update(Dictionary value) {
			// The type match is decided here without calling super. A match also retargets
			// toApply, so one instance can switch between these special types.
			boolean result = true;
			String type = value.getString("type", "exp");

			if (type.equals("lightning")) {
				toApply = SpecialType.LIGHTNING;
			} else if (type.equals("split")) {
				toApply = SpecialType.SPLIT;
			} else if (type.equals("bomb")) {
				toApply = SpecialType.BOMB;
			} else if (type.equals("crazy")) {
				toApply = SpecialType.CRAZY;
			} else {
				result = false;
			}

			return result;
		}

		public SpecialType getSpecialType() {
			return toApply;
		}
	}

	public static class Mimic extends SpecialEffect {
		@Override
		public void setActive(Event event, SaveGame saveGame, GameContext context, BowlingBall ball, boolean active,
				boolean doOnlyForSpecialMimic) {
			// When the mimic flag is set, this effect does nothing. Otherwise a throw event copies
			// or clears the last special, and a game-end event always clears it, whatever the
			// active flag says.
			if (!doOnlyForSpecialMimic) {
				if (event == Event.THROW) {
					if (active) {
						ball.mimicLastSpecial(saveGame);
					} else {
						ball.clearMimickedSpecial(saveGame);
					}
				}

				if (event == Event.GAME_ENDED) {
					ball.clearMimickedSpecial(saveGame);
				}
			}
		}
	}

	public static class RandomSpecial extends SpecialEffect {
		/**
		 * Each row is a group of effects that are switched together. weights holds the normalised
		 * chance of each row, lastSelected is the active row or -1, and lastCopy is the mimic flag
		 * that row was switched on with.
		 */
		SpecialEffect[][]	bonuses;
		float[]				weights;
		int					lastSelected	= -1;
		boolean				lastCopy;

		public RandomSpecial(Dictionary trigger) {
			List<?> trigBonuses = trigger.getList("bonuses");

			bonuses = new SpecialEffect[trigBonuses.size()][];
			for (int i = 0; i < bonuses.length; i++) {
				// Each bonus entry must itself be a list, so a single effect is written as a
				// one-element list.
				List<?> trigArray = PropertyListFetcher.convertToList(trigBonuses.get(i), null);
				bonuses[i] = new SpecialEffect[trigArray.size()];
				for (int j = 0; j < bonuses[i].length; j++) {
					bonuses[i][j] = SpecialEffect.createSpecialEffect(PropertyListFetcher
							.convertToDictionary(trigArray.get(j), null));
				}
			}

			updateWeights(trigger);
		}

		@SuppressWarnings("boxing")
		private void updateWeights(Dictionary trigger) {
			List<?> trigBonuses = trigger.getList("bonuses");
			List<?> trigWeights = trigger.getList("weights");

			// Without a "weights" list, every group gets weight 1. A weights entry that cannot be
			// read as a float also counts as 1.
			if (trigWeights != null) {
				weights = new float[trigWeights.size()];
				for (int i = 0; i < weights.length; i++) {
					weights[i] = PropertyListFetcher.convertToFloat(trigWeights.get(i), 1.0f);
				}
			} else {
				weights = new float[trigBonuses.size()];
				for (int i = 0; i < weights.length; i++) {
					weights[i] = 1;
				}
			}

			float total = 0;
			for (int i = 0; i < weights.length; i++) {
				total += weights[i];
			}

			// Weights are scaled so they sum to 1. For example, weights 1 and 3 become 0.25 and
			// 0.75.
			float oneOverTotal = 1 / total;
			for (int i = 0; i < weights.length; i++) {
				weights[i] = weights[i] * oneOverTotal;
			}
		}
		
		@Override
		public void setActive(Event event, SaveGame saveGame, GameContext context, BowlingBall ball, boolean active,
				boolean doOnlyForSpecialMimic) {
			// Whatever group was chosen last is switched off first, using the mimic flag it was
			// switched on with. As a result, every activation re-rolls instead of stacking groups.
			if (lastSelected != -1) {
				for (int i = 0; i < bonuses[lastSelected].length; i++) {
					bonuses[lastSelected][i].setActive(event, saveGame, context, ball, false, lastCopy);
				}

				lastSelected = -1;
			}

			if (active) {
				// Weights are subtracted from a draw in [0,1) until it goes negative. With 0.25
				// and 0.75 and a draw of 0.4, index 0 leaves 0.15, which is still non-negative,
				// and index 1 drives it negative, so group 1 is chosen.
				float selectionAmount = Random.sharedRandom.nextFloat();

				int toSelect = -1;
				// The bound keeps the index at the last group even if float rounding leaves the
				// draw non-negative after every weight.
				while (selectionAmount >= 0 && toSelect < bonuses.length - 1) {
					toSelect++;
					selectionAmount -= weights[toSelect];
				}

				for (int i = 0; i < bonuses[toSelect].length; i++) {
					bonuses[toSelect][i].setActive(event, saveGame, context, ball, active, doOnlyForSpecialMimic);
				}

				lastSelected = toSelect;
				// Stored so the later switch-off passes the same flag the children were switched
				// on with.
				lastCopy = doOnlyForSpecialMimic;
			}
		}

		@Override
		public boolean update(Dictionary trigger) {
			boolean success = false;
			if (super.update(trigger)) {
				List<?> trigBonuses = trigger.getList("bonuses");
				// An in-place update is accepted only when the group counts and the size of every
				// group match. Each child must also accept its own dictionary, or the method
				// returns false at the first mismatch.
				if (bonuses.length == trigBonuses.size()) {
					for (int i = 0; i < bonuses.length; i++) {
						List<?> trigArray = PropertyListFetcher.convertToList(trigBonuses.get(i), null);
						if (bonuses[i].length != trigArray.size()) {
							return success;
						}

						for (int j = 0; j < bonuses[i].length; j++) {
							if (!bonuses[i][j].update(PropertyListFetcher.convertToDictionary(trigArray.get(j), null))) {
								return success;
							}
						}
					}

					// Weights are refreshed only after every child has updated, so a rejected
					// update leaves them as they were.
					updateWeights(trigger);

					success = true;
				}
			}
			return success;
		}

		@Override
		public Dictionary getSaveData() {
			Dictionary result = null;
			if (lastSelected >= 0) {
				List<Dictionary> savedList = null;
				for (int i = 0; i < bonuses[lastSelected].length; i++) {
					SpecialEffect effect = bonuses[lastSelected][i];
					Dictionary savedData = effect.getSaveData();

					// A list is started at the first child that has data and is padded with nulls
					// for earlier children, so list positions line up with child positions. If no
					// child has data, the "list" entry is left out.
					if (savedData != null || savedList != null) {
						if (savedList == null) {
							savedList = new ArrayList<>();
							for (int j = 0; j < i; j++) {
								savedList.add(null);
							}
						}
						savedList.add(savedData);
					}
				}

				if (savedList != null) {
					result = Dictionary.dictionaryWithObjectsAndKeys(savedList, "list", lastSelected, "lastSelected");
				} else {
					result = Dictionary.dictionaryWithObjectsAndKeys(lastSelected, "lastSelected");
				}
			}

			return result;
		}

		@Override
		public void loadSaveData(SaveGame saveGame, Dictionary saveData) {
			// A saved index past the current number of groups is clamped to the last group.
			lastSelected = Math.min(saveData.getInt("lastSelected"), bonuses.length - 1);
			List<Dictionary> savedList = saveData.getList("list");

			if (savedList != null) {
				// Restores only as many children as both the saved list and the current group
				// contain. Each child then handles its own saved dictionary.
				int length = Math.min(savedList.size(), bonuses[lastSelected].length);
				for (int i = 0; i < length; i++) {
					bonuses[lastSelected][i].loadSaveData(saveGame, savedList.get(i));
				}
			}
		}
	}

	public static class LevelUp extends RewardApplier {
		public LevelUp() {
			super(null, RewardType.EXP);
		}

		@Override
		protected int apply(SaveGame saveGame) {
			int awarded = 0;
			long xp = saveGame.experienceManager.getExperience();
			int level = ExperienceManager.getLevelForExperience(xp);
			// Awards exactly enough experience to reach the base of the next level, but only while
			// the next level is below 9999. Otherwise it awards nothing and no bonus is posted.
			if (level + 1 < 9999) {
				long nextBase = ExperienceManager.getBaseLevelExperience(level + 1);

				// For example, with 1500 experience and a next-level base of 2000, 500 is awarded.
				long amount = nextBase - xp;
				saveGame.experienceManager.awardExperience(amount, false);

				awarded = (int) amount;
			}

			return awarded;
		}
	}

	public static class ExpMultiply extends Multiply {
		public ExpMultiply(Dictionary trigger) {
			super(trigger);
		}

		@Override
		protected void doActivate(SaveGame saveGame) {
			// The effect instance itself is the key for the multiplier, which lets doDeactivate
			// remove exactly this entry.
			saveGame.experienceManager.addExperienceMultiplier(this, amount);
		}

		@Override
		protected void doDeactivate(SaveGame saveGame) {
			saveGame.experienceManager.removeExperienceMultiplier(this);
		}
	}

	public static class PayoutMultiply extends Multiply {
		private final CircuitType	circuitType;

		public PayoutMultiply(Dictionary trigger) {
			super(trigger);

			// The circuit name is matched case-insensitively against circuit identifiers. With no
			// match, circuitType stays null and is passed on as null.
			CircuitType circuitType = null;
			String type = trigger.getString("circuit");
			for (CircuitType t : CircuitType.values()) {
				if (t.getIdentifier().equalsIgnoreCase(type)) {
					circuitType = t;
					break;
				}
			}

			this.circuitType = circuitType;
		}

		@Override
		protected void doActivate(SaveGame saveGame) {
			Tournament.Reward.addRewardPayoutMultiplier(this, amount, circuitType);
		}

		@Override
		protected void doDeactivate(SaveGame saveGame) {
			Tournament.Reward.removeRewardPayoutMultiplier(this, circuitType);
		}
	}


	public static class MultiplayerCost extends Multiply {
		public MultiplayerCost(Dictionary trigger) {
			super(trigger);
		}

		@Override
		protected void doActivate(SaveGame saveGame) {
			saveGame.multiplayer.addEntryFeeMultiplier(this, amount);
		}

		@Override
		protected void doDeactivate(SaveGame saveGame) {
			saveGame.multiplayer.removeEntryFeeMultiplier(this);
		}
	}

	public static class EnergyMultiply extends Multiply {
		public EnergyMultiply(Dictionary trigger) {
			super(trigger);
		}

		@Override
		protected void doActivate(SaveGame saveGame) {
			saveGame.energy.addEnergyRegenerationMultiplier(this, amount);
		}

		@Override
		protected void doDeactivate(SaveGame saveGame) {
			saveGame.energy.removeEnergyRegenerationMultiplier(this);
		}
	}

	public static class EnergyMax extends Multiply {
		public EnergyMax(Dictionary trigger) {
			super(trigger);
		}

		@Override
		protected void doActivate(SaveGame saveGame) {
			saveGame.energy.addEnergyMaxMultiplier(this, amount);
		}

		@Override
		protected void doDeactivate(SaveGame saveGame) {
			saveGame.energy.removeEnergyMaxMultiplier(this);
		}
	}

	private static abstract class Multiply extends SpecialEffect {
		/**
		 * active mirrors whether doActivate has run without a matching doDeactivate. lastSaveGame
		 * is the save game passed to the latest activation.
		 */
		boolean	active;
		float	amount;
		private SaveGame	lastSaveGame;

		public Multiply(Dictionary trigger) {
			amount = trigger.getFloat("amount");
		}

		@Override
		public void setActive(Event event, SaveGame saveGame, GameContext context, BowlingBall ball, boolean active,
				boolean doOnlyForSpecialMimic) {
			// Only a real change of state calls a hook, so repeated switch-ons register the
			// multiplier once. Calls made with the mimic flag set are ignored.
			if (!doOnlyForSpecialMimic && this.active != active) {
				this.active = active;
				if (active) {
					// Remembered because update() has no save game of its own to use when it
					// re-registers the multiplier.
					lastSaveGame = saveGame;
					doActivate(saveGame);
				} else {
					doDeactivate(saveGame);
				}
			}
		}

		@Override
		public boolean update(Dictionary trigger) {
			boolean result = true;
			if (super.update(trigger)) {
				float oldAmount = amount;
				amount = trigger.getFloat("amount");

				// A new amount while active is applied by switching off and on again, because a
				// repeated switch-on alone is ignored by the state check above.
				if (active && oldAmount != amount) {
					SaveGame saveGame = lastSaveGame;
					setActive(null, saveGame, null, null, false, false);
					setActive(null, saveGame, null, null, true, false);
				}
			} else {
				result = false;
			}

			return result;
		}

		protected abstract void doActivate(SaveGame saveGame);

		protected abstract void doDeactivate(SaveGame saveGame);

		@Override
		public Dictionary getSaveData() {
			// Only the on state is persisted, because the amount comes back from configuration.
			return active ? Dictionary.dictionaryWithObjectsAndKeys(true, "active") : null;
		}

		@Override
		public void loadSaveData(SaveGame saveGame, Dictionary saveData) {
			// Reuses setActive, so loading an inactive state onto an inactive effect, or an active
			// state onto an active one, changes nothing.
			setActive(Event.UPDATING, saveGame, null, null, saveData.getBoolean("active"), false);
		}
	}

	public static class Gild extends SpecialEffect {
		@Override
		protected void activated(BowlingBall ball, GameContext context) {
			BowlingSimulation sim = BowlingSimulationComponent.simulation;
			// Every pin still standing in the shared simulation at activation time is turned gold.
			sim.setPinsGold(sim.getStandingPins(), true);
		}
	}

	public static abstract class RewardApplier extends SpecialEffect {
		private RewardType	rewardType;
		private Dictionary	rewardDictionary;

		public RewardApplier(Dictionary trigger, RewardType rewardType) {
			this.rewardType = rewardType;
			if (trigger != null) {
				// The trigger is copied before bonusType is added, so the config dictionary that
				// was passed in is not modified.
				rewardDictionary = new Dictionary(trigger);
			} else {
				rewardDictionary = new Dictionary();
			}
			rewardDictionary.put("bonusType", rewardType);
		}

		@Override
		protected void activated(BowlingBall ball, GameContext context) {
			int amount = apply(ball, context);

			// A bonus is posted only for a non-zero result, and the stored dictionary carries the
			// latest amount, negative values included.
			if (amount != 0) {
				rewardDictionary.put("amount", amount);
				RewardView.postBonus(rewardDictionary);
			}
		}

		@Override
		public boolean update(Dictionary trigger) {
			if (trigger != null) {
				rewardDictionary = new Dictionary(trigger);
			} else {
				rewardDictionary = new Dictionary();
			}
			rewardDictionary.put("bonusType", rewardType);
			return super.update(trigger);
		}

		/**
		 * The three apply overloads delegate down the chain, so a subclass overrides whichever
		 * level has the inputs it needs. The last one returns 0 by default.
		 */
		protected int apply(BowlingBall ball, GameContext context) {
			return apply(context.state().saveGame, ball);
		}

		protected int apply(SaveGame saveGame, BowlingBall ball) {
			return apply(saveGame);
		}

		protected int apply(SaveGame saveGame) {
			return 0;
		}
	}

	public static class ChangeStats extends SpecialEffect {
		float	power;
		float	hook;
		float	control;

		public ChangeStats(Dictionary trigger) {
			update(trigger);
		}

		@Override
		public void setActive(Event event, SaveGame saveGame, GameContext context, BowlingBall ball, boolean active,
				boolean doOnlyForSpecialMimic) {
			// The active flag is passed straight through, so the same call sets the override or
			// clears it.
			ball.setStatOverride(active, power, hook, control);
		}

		@Override
		public boolean update(Dictionary trigger) {
			power = trigger.getFloat("power");
			hook = trigger.getFloat("hook");
			control = trigger.getFloat("control");

			return super.update(trigger);
		}
	}

	public static class ChangeSounds extends SpecialEffect {
		String	newSounds;

		public ChangeSounds(Dictionary trigger) {
			update(trigger);
		}

		@Override
		public void setActive(Event event, SaveGame saveGame, GameContext context, BowlingBall ball, boolean active,
				boolean doOnlyForSpecialMimic) {
			if (active) {
				ball.setSoundOverride(BallSoundSet.getSoundSet(newSounds));
			} else {
				// A null sound set removes the override.
				ball.setSoundOverride(null);
			}
		}

		@Override
		public boolean update(Dictionary trigger) {
			newSounds = trigger.getString("newSounds");

			return super.update(trigger);
		}
	}

	public static class ChallengeInfo extends SpecialEffect {
		private String	key;

		public ChallengeInfo(Dictionary trigger) {
			update(trigger);
		}
		
		@Override
		protected void activated(BowlingBall ball, GameContext context) {
			ActiveGameData gameData = context.gameData();
			if (gameData != null) {
				// Bumps the counter stored under key by one; without active game data, the call
				// does nothing.
				gameData.setChallengeInfo(key, gameData.getChallengeInfo(key) + 1);
			}
		}

		@Override
		public boolean update(Dictionary trigger) {
			key = trigger.getString("key");
			return super.update(trigger);
		}
	}
		
	public static abstract class RewardAmountApplier extends RewardApplier {
		/**
		 * Fixed amounts are stored as AMOUNT_OFFSET minus the amount and read back by subtracting
		 * again.
		 */
		private static final int	AMOUNT_OFFSET	= 1036;
		private Integer				storedAmount;
		private Expression			amountEvaluator;

		public RewardAmountApplier(Dictionary trigger, RewardType rewardType) {
			super(trigger, rewardType);
			readAmount(trigger);
		}

		@SuppressWarnings("boxing")
		private void readAmount(Dictionary trigger) {
			// An amount given as a dictionary or as a non-numeric string becomes a parsed
			// expression. A number becomes a stored amount, and a missing amount stores the offset
			// alone.
			Dictionary amount = trigger.getDictionary("amount", false);
			amountEvaluator = null;

			if (amount == null) {
				float lfAmount = trigger.getFloat("amount", Float.NaN);
				if (Float.isNaN(lfAmount)) {
					String amountString = trigger.getString("amount", null);
					if (amountString == null) {
						// Stored as the offset alone, which reads back as an amount of 0, so the
						// effect changes nothing and posts no bonus.
						storedAmount = AMOUNT_OFFSET;
					} else {
						amountEvaluator = ExpressionEvaluation.parseExpression(amountString);
					}
				} else {
					// The cast truncates toward zero. An amount of 50 is stored as 986, and 2.7 is
					// stored as 1034, which reads back as 2.
					storedAmount = AMOUNT_OFFSET - (int) lfAmount;
				}
			} else {
				amountEvaluator = ExpressionEvaluation.parseExpression(amount);
			}
		}

		@Override
		protected int apply(BowlingBall ball, GameContext context) {
			// The expression is evaluated against the current game context each activation, so its
			// value can differ between activations.
			Context evalContext = new Context();
			evalContext.context = context;

			int amount;
			// An evaluator, when set, wins over storedAmount.
			if (amountEvaluator == null) {
				amount = AMOUNT_OFFSET - storedAmount;
			} else {
				amount = amountEvaluator.evaluate(evalContext);
			}

			// Positive results award, negative results remove their absolute value, and zero does
			// neither.
			if (amount > 0) {
				awardAmount(context.state().saveGame, amount, ball);
			} else if (amount < 0) {
				removeAmount(context.state().saveGame, -amount, ball);
			}

			return amount;
		}

		@Override
		public boolean update(Dictionary trigger) {
			readAmount(trigger);
			return super.update(trigger);
		}

		protected abstract void awardAmount(SaveGame saveGame, int amount, BowlingBall ball);

		protected abstract void removeAmount(SaveGame saveGame, int amount, BowlingBall ball);
	}
}
