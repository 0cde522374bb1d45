/*
 * Settings page with a vibration switch that starts from the current haptics setting. Toggling it
 * stores the new value, plays a short buzz and logs the change, and an exit handler pops the menu.
 */
package com.welronix.pbachallenge.ui.navcontent;

import com.welronix.pbachallenge.sounds.Haptics;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.views.Switch;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Dictionary;

public class VibrationSettings extends SettingsContent {

	private SettingsAnimationDelegate delegate = new SettingsAnimationDelegate();
	private MenuView menuView;

	public VibrationSettings(MenuView view) {
		this.menuView = view;
	}
	
	public AnimationView.Delegate getDelegate() {
		return delegate;
	}
	
	private class SettingsAnimationDelegate extends AnimationDelegate {
		private Switch vibrationSwitch;

		@Override
		protected View createCustomView(String customViewName, Dictionary userInfo, AnimationView animationView, AnimatedViewInfo animatedView) {
			View result = super.createCustomView(customViewName, userInfo, animationView, animatedView);
			if (animatedView.getIdentifier().equals("vibrationSwitch")) {
				// The switch is kept so changeVibrationEnabled can read its selected state later.
				vibrationSwitch = (Switch) result;
				vibrationSwitch.setSelected(Haptics.getHapticsEnabled());
			}
			
			return result;
		}

		@SuppressWarnings("unused")
		private void changeVibrationEnabled() {
			updateStates(vibrationSwitch.getSelected());
		}

		@SuppressWarnings("unused")
		private void exitSettings() {
			menuView.popMenu();
		}
		
		private void updateStates(boolean state) {
			boolean oldValue = Haptics.getHapticsEnabled();
			// Nothing happens unless the value really changes, so repeated reports of the same
			// state neither buzz nor log again.
			if(oldValue != state) {
				Haptics.setHapticsEnabled(state);
				Haptics.play(Haptics.SHORT_BUZZ_33);
				String settingName = "Vibration Enabled";
				logSettingChanged("Vibration", settingName, "off", "on", state);
			}
		}
	}
}
