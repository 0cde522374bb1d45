/*
 * Ranks how well a tournament or circuit has been completed, names the star image for each rank,
 * and turns a finishing place into a star.
 */
package com.welronix.pbachallenge.game.data;

/**
 * How far a tournament or circuit has been completed. Constants run from worst to best, so
 * compareTo orders them.
 */
public enum StarState {
	LOCKED("star_locked_large.ctx"),
	INCOMPLETE("star_empty_large.ctx"),
	BRONZE("star_bronze_large.ctx"),
	SILVER("star_silver_large.ctx"),
	GOLD("star_gold_large.ctx");

	private final String imageName;

	StarState(String imageName) {
		this.imageName = imageName;
	}

	public String getImageName() {
		return imageName;
	}

	/**
	 * The worse of the two states.
	 */
	public static StarState min(StarState a, StarState b) {
		// When the two states are equal, a is returned.
		return a.compareTo(b) <= 0 ? a : b;
	}

	/**
	 * First place gives GOLD, second SILVER and third BRONZE; any other place gives INCOMPLETE.
	 */
	public static StarState getStarForPlace(int place) {
		// For example, place 4, 0 or -1 all fall to the default branch.
		switch (place) {
		case 1:
			return GOLD;
		case 2:
			return SILVER;
		case 3:
			return BRONZE;
		default:
			return INCOMPLETE;
		}
	}
}
