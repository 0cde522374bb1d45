/*
 * Builds the settings menu from rows that depend on the device and build: Controls, Notifications,
 * Sounds (with Vibration), and Cloud Save plus Multiplayer when Google game services exist. Each
 * row's action selects its row and shows a slideout whose content is created on first use and then
 * reused. Row indices are handed out at build time, so code that needs a row's position reads the
 * stored index fields. Multiplayer needs a signed-in games account and asks the user to sign in
 * before showing anything.
 */
package com.welronix.pbachallenge.ui.navmenus;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.sounds.Haptics;
import com.welronix.pbachallenge.ui.MainNavMenu;
import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.navcontent.CloudSaveSettings;
import com.welronix.pbachallenge.ui.navcontent.ControlSettings;
import com.welronix.pbachallenge.ui.navcontent.MultiplayerIdentificationSettings;
import com.welronix.pbachallenge.ui.navcontent.NotificationSettings;
import com.welronix.pbachallenge.ui.navcontent.SoundSettings;
import com.welronix.pbachallenge.ui.navcontent.VibrationSettings;
import com.welronix.system.sensors.Accelerometer;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.ReflectionUtils;

public class SettingsMenu extends MainNavMenu {

	/**
	 * Each index takes the next row number when its row is added. Rows never added keep the
	 * default 0, so a 0 can mean either row 0 or no row at all.
	 */
	private int controlsIdx, notificationsIdx, soundsIdx, cloudSaveIdx, multiplayerIdx;
	private ControlSettings settings;
	private NotificationSettings notificationSettings;
	private SoundSettings soundSettings;
	private CloudSaveSettings cloudSaveSettings;
	private MultiplayerIdentificationSettings multiplayerIdentificationSettings;
	private VibrationSettings vibrationSettings;
	
	private AnimationButton hapticSwitch;

	public SettingsMenu(MenuView menuView) {
		super("Settings", menuView);

		// Example: accelerometer present, not TV, Google services present gives Controls 0,
		// Notifications 1, Sounds 2, Cloud Save 3 and Multiplayer 4. An Amazon TV build without
		// Google services has only Sounds, at 0.
		int idx = 0;
		if (Accelerometer.isSupported() && !MainApplication.getMainApplication().isTVVariant()) {
			addItem("Controls", null, null, "controls").setSelectable(true);
			controlsIdx = idx++;
		}

		// Notifications is left out only when the build is both Amazon and TV.
		if (!MainApplication.getMainApplication().isAmazonBuild() || !MainApplication.getMainApplication().isTVVariant()) {
		    addItem("Notifications", null, null, "notifications").setSelectable(true);
		    notificationsIdx = idx++;
		}
		
		String soundsTitle = "Sounds";
		if (Haptics.getHapticsSupported()) {
			soundsTitle += " &"+" Vibration";
		}
		// Sounds is always added before Multiplayer, so multiplayerIdx is nonzero whenever that
		// row exists.
		addItem(soundsTitle, null, null, "sounds").setSelectable(true);
		soundsIdx = idx++;
		
		if (MainApplication.getMainApplication().hasGoogleGameServices()) {
			addItem("Cloud Save", null, null, "cloudSave").setSelectable(true);
			cloudSaveIdx = idx++;
			addItem("Multiplayer", null, null, "multiplayer").setSelectable(true);
			multiplayerIdx = idx++;
		}

		setScrolls(true);
		
		setSelectedItemIndex(0, false);
	}

	@Override
	public void menuDidReappear() {
		// soundsIdx is 0 only when neither Controls nor Notifications was added.
		if (soundsIdx == 0) {
			sounds();
		} else if (notificationsIdx == 0) {
			notifications();
		} else {
			controls();
		}
		super.menuDidReappear();
	}
	
	@Override
	public void menuWillDisappear() {
		// Passing null takes the current switch out of the application's ignored-haptic list when
		// the menu leaves.
		setHapticSwitch(null);
	}

	public void setHapticSwitch(AnimationButton button) {
		// The previous button is removed before being replaced, so at most one button from this
		// menu is registered at a time.
		if (hapticSwitch != null) {
			MainApplication.getMainApplication().removeIgnoredHapticButton(hapticSwitch);
		}
		hapticSwitch = button;
		if (hapticSwitch != null) {
			MainApplication.getMainApplication().addIgnoredHapticButton(hapticSwitch);
		}
	}

	@Override
	public FocusableItem createMenuFocusItem(int itemIndex, AnimationButton button, FocusableItem previous) {
		ButtonFocusLeaf item;
		// The nonzero check excludes the case where the Multiplayer row was never added and its
		// index just defaults to 0.
		if (multiplayerIdx != 0 && itemIndex == multiplayerIdx) {
			item = createMultiplayerMenuFocusItem(button, previous);
		} else {
			item = (ButtonFocusLeaf) super.createMenuFocusItem(itemIndex, button, previous);
			item.setClickOnFocus(true);
		}
		item.setNextFocus(FocusDisplayer.NavigationType.RIGHT, "contentGroup");
		return item;
	}
	
	private ButtonFocusLeaf createMultiplayerMenuFocusItem(AnimationButton button, FocusableItem previous) {
        	    ButtonFocusLeaf ret = new ButtonFocusLeaf("menuItem"+multiplayerIdx) {
        	    	// Clicks only when already signed in, so focusing the row does not start a
        	    	// sign-in prompt, while other rows click on focus every time.
        	    	public void gainedFocus() {
        	    		if (MainApplication.getMainApplication().hasGoogleGameServices() && ServicesManager.getInstance().getSignedIn()) {
        	    			this.getButton().click();
        	    		}
        	    	}
        	    };
        	    ret.setButton(button);
        	    return ret;
		    }
	
	private void controls() {
		setSelectedItemIndex(controlsIdx, true);
		showSlideoutContent("slideout_settingsControls", getControlSettings().getDelegate());
	}

	private void notifications() {
		setSelectedItemIndex(notificationsIdx, true);
		showSlideoutContent("slideout_settingsNotifications", getNotificationSettings().getDelegate());
	}

	private void sounds() {
		setSelectedItemIndex(soundsIdx, true);
		// The sequence name matches the title, which includes Vibration only when haptics are
		// supported.
		if (Haptics.getHapticsSupported()) {
			showSlideoutContent("slideout_settingsSoundVibration", getSoundSettings().getDelegate());
		} else {
			showSlideoutContent("slideout_settingsSound", getSoundSettings().getDelegate());
		}
	}

	private void cloudSave() {
		setSelectedItemIndex(cloudSaveIdx, true);
		showSlideoutContent("slideout_settingsCloudSave", getCloudSaveSettings().getDelegate());
	}

	void multiplayer() {
		int prev = getSelectedItemIndex();
		setSelectedItemIndex(multiplayerIdx, true);
		if (MainApplication.getMainApplication().hasGoogleGameServices()) {
			if (!ServicesManager.getInstance().getSignedIn()) {
				// The runner calls this method again by name. The previous row selection is
				// restored so Multiplayer is not left highlighted without its content.
				ServicesManager.getInstance().promptSignIn(new ReflectionUtils.MethodRunner(this, "multiplayer"));
				setSelectedItemIndex(prev, false);
			} else {
				showSlideoutContent("slideout_gplusmulti", getMultiplayerIdentificationSettings().getDelegate());
			}
		}
	}

	/**
	 * Each getter builds its settings object the first time it is needed and returns that same
	 * object on later calls.
	 */
	private ControlSettings getControlSettings() {
		if (settings == null) {
			settings = new ControlSettings(view);
		}
		return settings;
	}
	
	private NotificationSettings getNotificationSettings() {
		if (notificationSettings == null) {
			notificationSettings = new NotificationSettings(view);
		}
		return notificationSettings;
	}

	private SoundSettings getSoundSettings() {
		if (soundSettings == null) {
			soundSettings = new SoundSettings(view, this);
		}
		return soundSettings;
	}

	private CloudSaveSettings getCloudSaveSettings() {
		if (cloudSaveSettings == null) {
			cloudSaveSettings = new CloudSaveSettings(view);
		}
		return cloudSaveSettings;
	}

	private MultiplayerIdentificationSettings getMultiplayerIdentificationSettings() {
		if (multiplayerIdentificationSettings == null) {
			multiplayerIdentificationSettings = new MultiplayerIdentificationSettings(view);
		}
		return multiplayerIdentificationSettings;
	}
	
	private VibrationSettings getVibrationSettings() {
		if (vibrationSettings == null) {
			vibrationSettings = new VibrationSettings(view);
		}
		return vibrationSettings;
	}

}
