/*
 * A tournament banner row item that gives the base row item its own placeholder image prefix and
 * button animation file.
 */
package com.welronix.pbachallenge.ui;

public class TournamentNavRowItem extends BannerNavRowItem {
	public TournamentNavRowItem(String title, String subtitle, String imageName, String action) {
		super(title, subtitle, imageName, action);
	}

	@Override
	protected String getPlaceholderImagePrefix() {
		return "venue_banner_badger_lane";
	}

	@Override
	protected String getAnimationName() {
		return "button_menuList_tournament.animation";
	}
}
