/*
 * Shows control settings for two preferences, "controlsBowlMethod" (0 swipe, 1 flick) and
 * "controlsHookMethod" (0 turn, 1 tap and hold), each shown by a pair of buttons and a switch.
 * createCustomView keeps each control and sets its selection from the stored value. Every toggle
 * handler goes through updateStates, which sets a preference's three controls together and writes
 * and logs the value only when it changes.
 */
package com.welronix.pbachallenge.ui.navcontent;

import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.views.Switch;
import com.welronix.system.Preferences;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Dictionary;

public class ControlSettings extends SettingsContent
{
	private MenuView menuView;
	private SettingsAnimationDelegate delegate = new SettingsAnimationDelegate();

	public ControlSettings(MenuView view)
	{
		super();
		menuView = view;
	}

	private class SettingsAnimationDelegate extends AnimationDelegate
	{
		/**
		 * Set only in createCustomView and read by updateStates, so the controls must be built
		 * before any toggle handler runs.
		 */
		private Switch addHookSwitch;
		private Switch toBowlSwitch;
		private AnimationButton swipeButton;
		private AnimationButton flickButton;
		private AnimationButton turnButton;
		private AnimationButton screenButton;

		@Override
		protected View createCustomView(String type, Dictionary properties,
				AnimationView animationView, AnimatedViewInfo animatedView)
		{
			View result = super.createCustomView(type, properties, animationView, animatedView);

			String identifier = animatedView.getIdentifier();
			// Within each preference the button for 1 and the switch start selected together, and
			// the button for 0 starts opposite.
			if (identifier.equals("button_swipe"))
			{
				swipeButton = (AnimationButton) result;
				swipeButton.setSelected(Preferences.getSharedPreferences().getInt("controlsBowlMethod") == 0);
			} 
			else if (identifier.equals("button_flickDevice"))
			{
				flickButton = (AnimationButton) result;
				flickButton.setSelected(Preferences.getSharedPreferences().getInt("controlsBowlMethod") == 1);
			} 
			else if (identifier.equals("toBowlSwitch"))
			{
				toBowlSwitch = (Switch) result;
				toBowlSwitch.setSelected(Preferences.getSharedPreferences().getInt("controlsBowlMethod") == 1);
			} 
			else if (identifier.equals("button_turn"))
			{
				turnButton = (AnimationButton) result;
				turnButton.setSelected(Preferences.getSharedPreferences().getInt("controlsHookMethod") == 0);
			}
			else if (identifier.equals("button_tapAndHold"))
			{
				screenButton = (AnimationButton) result;
				screenButton.setSelected(Preferences.getSharedPreferences().getInt("controlsHookMethod") == 1);
			} 
			else if (identifier.equals("addHookSwitch"))
			{
				addHookSwitch = (Switch) result;
				addHookSwitch.setSelected(Preferences.getSharedPreferences().getInt("controlsHookMethod") == 1);
			}

			return result;
		}

		private void toggleSwipeToBowl()
		{
			updateStates("controlsBowlMethod", false);
		}

		private void toggleFlickToBowl()
		{
			updateStates("controlsBowlMethod", true);
		}

		private void toggleTurnToHook()
		{
			updateStates("controlsHookMethod", false);
		}

		private void toggleScreenControls()
		{
			updateStates("controlsHookMethod", true);
		}

		private void changeToBowlInput()
		{
			// The switch passes its new selection, so on stores 1 (flick) and off stores 0
			// (swipe); changeAddHookInput does the same for hook.
			updateStates("controlsBowlMethod", toBowlSwitch.getSelected());
		}

		private void changeAddHookInput()
		{
			updateStates("controlsHookMethod", addHookSwitch.getSelected());
		}

		private void exitSettings()
		{
			menuView.popMenu();
		}

		private void updateStates(String prefKey, boolean state)
		{
			AnimationButton offButton;
			AnimationButton onButton;
			Switch switchButton;

			String settingName;
			String onValue;
			String offValue;
			// Callers pass the string literal, which Java interns, so the identity comparison
			// matches it; any other key is treated as the hook preference.
			if (prefKey == "controlsBowlMethod")
			{
				offButton = swipeButton;
				onButton = flickButton;
				switchButton = toBowlSwitch;

				settingName = "To Bowl";
				onValue = "Flick";
				offValue = "Swipe";
			}
			else
			{
				offButton = turnButton;
				onButton = screenButton;
				switchButton = addHookSwitch;

				settingName = "Add Hook";
				onValue = "Buttons";
				offValue = "Tilt";
			}

			// The controls are synced even when the stored value is unchanged, so a switch and its
			// buttons agree after every toggle.
			offButton.setSelected(!state);
			onButton.setSelected(state);
			switchButton.setSelected(state);

			Preferences prefs = Preferences.getSharedPreferences();
			int value = state ? 1 : 0;
			// State true gives 1, so if the stored value is already 1 nothing is written or
			// logged.
			if (prefs.getInt(prefKey) != value)
			{
				prefs.set(prefKey, value);
				logSettingChanged("Controls", settingName, offValue, onValue, state);
			}
		}
	}

	public AnimationView.Delegate getDelegate()
	{
		return delegate;
	}
}
