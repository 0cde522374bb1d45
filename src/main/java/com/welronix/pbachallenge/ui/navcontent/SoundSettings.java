/*
 * Ties three on/off switches built by a settings animation to the music, sound effect and
 * vibration settings. As the animation creates each switch, the delegate keeps a reference and
 * sets its starting state from SoundManager or Haptics. Each change method reads its switch,
 * applies the setting, then passes the stored sense of the value to updateStates. The vibration
 * switch is also handed to the settings menu.
 */
package com.welronix.pbachallenge.ui.navcontent;

import com.welronix.pbachallenge.sounds.Haptics;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.ui.navmenus.SettingsMenu;
import com.welronix.pbachallenge.views.Switch;
import com.welronix.system.Preferences;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Dictionary;

public class SoundSettings extends SettingsContent {

	private SettingsAnimationDelegate delegate = new SettingsAnimationDelegate();

	private SettingsMenu settingsMenu;
	private MenuView menuView;

	public SoundSettings(MenuView _menuView, SettingsMenu _settingsMenu) {
		menuView = _menuView;
		settingsMenu = _settingsMenu;
	}

	public AnimationView.Delegate getDelegate() {
		return delegate;
	}

	private class SettingsAnimationDelegate extends AnimationDelegate {

		private Switch musicSwitch;
		private Switch sfxSwitch;
		private Switch vibrationSwitch;


		@Override
		protected View createCustomView(String name, Dictionary properties, AnimationView owner, AnimatedViewInfo info) {
			View returnView = super.createCustomView(name, properties, owner, info);
			String identifier = info.getIdentifier();
			// Identifiers not matched here are returned as the superclass built them, untouched.
			if (identifier.equals("musicSwitch")) {
				musicSwitch = (Switch) returnView;
				musicSwitch.setSelected(!SoundManager.musicMuted());
				musicSwitch.logEventOnTap();
			} else if (identifier.equals("sfxSwitch")) {
				sfxSwitch = (Switch) returnView;
				sfxSwitch.setSelected(!SoundManager.sfxMuted());
				sfxSwitch.logEventOnTap();
			} else if (identifier.equals("vibrationSwitch")) {
				vibrationSwitch = (Switch) returnView;
				vibrationSwitch.setSelected(Haptics.getHapticsEnabled());
				vibrationSwitch.logEventOnTap();
				settingsMenu.setHapticSwitch(vibrationSwitch);
			}
			return returnView;
		}

		// Menu actions

		private void changeMusic() {
			// A selected switch means music plays, so the stored flag is its inverse.
			boolean mute = !musicSwitch.getSelected();
			SoundManager.setMusicMuted(mute);
			updateStates("musicMuted", mute);
		}

		private void changeSoundEffects() {
			boolean mute = !sfxSwitch.getSelected();
			SoundManager.setSfxMuted(mute);
			updateStates("sfxMuted", mute);
		}

		private void changeVibration() {
			boolean hapticsOn = vibrationSwitch.getSelected();
			Haptics.setHapticsEnabled(hapticsOn);
			Haptics.play(Haptics.SHORT_BUZZ_33);
			// The key holds the disabled sense, so the switch value is inverted before storing.
			updateStates("hapticsDisabled", !hapticsOn);
		}

		private void exitSettings() {
			menuView.popMenu();
		}

		/**
		 * Writes and logs only when the stored value changes, so a repeated value leaves
		 * preferences and analytics alone.
		 */
		private void updateStates(String key, boolean newState) {
			Preferences uds = Preferences.getSharedPreferences();
			boolean oldState = uds.getBoolean(key);
			if (oldState != newState) {
				uds.set(key, newState);
				String settingName;
				if (key == "musicMuted") settingName = "Music";
				else if (key == "sfxMuted") settingName = "Sfx";
				else settingName = "Vibration";
				// Stored true means off; for example, muting music gives newState true, which logs
				// old "on" and new "off".
				logSettingChanged("Sounds", settingName, "on", "off", newState);
			}
		}

	}
}
