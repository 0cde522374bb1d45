/*
 * Maps store-data reward names to the four reward types and pays an amount into the matching part
 * of a SaveGame. A name is resolved with getReward, and the constant's award method routes the
 * amount to the ticket or pin currency, the experience manager or the energy store.
 */
package com.welronix.pbachallenge.game.data;

import com.welronix.pbachallenge.userdata.SaveGame;

/**
 * The kinds of reward a game, challenge or spin can pay out. Saved data stores the ordinal, so
 * the order of the constants is fixed.
 */
public enum RewardType {
	TICKETS("ticket"),
	PINS("pin"),
	EXP("exp"),
	ENERGY("energy");

	/**
	 * The singular store-data name; getReward also accepts it with an "s" added.
	 */
	private final String identifier;

	RewardType(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * Looks a type up by its store-data name ("ticket", "pin", "exp", "energy"); the plural and
	 * the constant's own name are accepted too, in any case. Unknown or null names give null.
	 */
	public static RewardType getReward(String name) {
		return getReward(name, null);
	}

	/**
	 * Returns defaultType when name is null or matches no constant. For example, "Tickets" matches
	 * TICKETS through the plural form and "ENERGY" matches through the constant's name, while
	 * "coin" returns defaultType.
	 */
	public static RewardType getReward(String name, RewardType defaultType) {
		if (name != null) {
			for (RewardType type : values()) {
				// The constants are tried in declaration order, and the first one whose
				// identifier, plural or constant name equals the input (ignoring case) is
				// returned.
				if (name.equalsIgnoreCase(type.identifier) || name.equalsIgnoreCase(type.identifier + "s")
						|| name.equalsIgnoreCase(type.name())) {
					return type;
				}
			}
		}
		return defaultType;
	}

	public void award(SaveGame saveGame, int amount) {
		// The amount is passed on unchanged. Tickets and pins are credited as in-game awards of
		// the basic and premium currencies.
		switch (this) {
		case TICKETS:
			saveGame.currency.basic.awardInGame(amount);
			break;
		case PINS:
			saveGame.currency.premium.awardInGame(amount);
			break;
		case EXP:
			saveGame.experienceManager.awardExperience(amount);
			break;
		case ENERGY:
			saveGame.energy.awardEnergy(amount);
			break;
		}
	}
}
