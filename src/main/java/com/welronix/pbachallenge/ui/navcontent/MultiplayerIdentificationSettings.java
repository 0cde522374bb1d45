/*
 * Settings page built on the shared identification delegate: its setValue is wrapped so a real
 * change is logged with section, setting and both option labels, and its exitSettings action pops
 * the menu passed in at construction.
 */
package com.welronix.pbachallenge.ui.navcontent;

import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.ui.MultiplayerIdentificationAnimationDelegate;
import com.welronix.ui.animation.AnimationView;

/**
 * Settings page choosing whether automatched opponents see the player's full name and picture or
 * an anonymous identity.
 */
public class MultiplayerIdentificationSettings extends SettingsContent {

	private SettingsAnimationDelegate delegate = new SettingsAnimationDelegate();
	private MenuView menuView;

	public MultiplayerIdentificationSettings(MenuView view) {
		this.menuView = view;
	}

	public AnimationView.Delegate getDelegate() {
		return delegate;
	}

	private class SettingsAnimationDelegate extends MultiplayerIdentificationAnimationDelegate {
		@Override
		protected void setValue(boolean enable) {
			// Read before the superclass stores the new value, since afterwards getValue would
			// already return it and no change would be seen.
			boolean oldValue = getValue();
			super.setValue(enable);
			// Only a real change is logged.
			if (oldValue != enable) {
				logSettingChanged("Multiplayer", "Identification", "Anonymous", "Full Name and Picture", enable);
			}
		}

		@SuppressWarnings("unused")
		private void exitSettings() {
			menuView.popMenu();
		}
	}
}
