/*
 * Shows a cloud save switch and turns its toggles into changes of the snapshot cloud save mode.
 * The delegate captures the switch when the animation view builds it and sets it from the current
 * mode. changeCloudSave saves the game first, and stores the new mode and reopens the save backing
 * only if that save does not fail.
 */
package com.welronix.pbachallenge.ui.navcontent;

import com.welronix.pbachallenge.gameservices.google.GoogleGameServicesInterface;
import com.welronix.pbachallenge.gameservices.google.SnapshotsSaveBacking;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.views.Switch;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Dictionary;

public class CloudSaveSettings extends SettingsContent
{
	private MenuView menuView;
	private CloudSaveSettingsAnimationDelegate delegate = new CloudSaveSettingsAnimationDelegate();

	public CloudSaveSettings(MenuView view)
	{
		super();
		menuView = view;
	}

	private class CloudSaveSettingsAnimationDelegate extends AnimationDelegate
	{
		private Switch cloudSaveSwitch;

		@Override
		protected View createCustomView(String type, Dictionary properties,
				AnimationView animationView, AnimatedViewInfo view)
		{
			View result = super.createCustomView(type, properties, animationView, view);
			// Without Google sign in the switch is forced off and disabled, and the panel text
			// says why; otherwise it shows whether the mode is ON.
			if(view.getIdentifier().equals("cloudSaveSwitch"))
			{
				cloudSaveSwitch = (Switch)result;
				cloudSaveSwitch.setSelected(SnapshotsSaveBacking.getCloudSaveMode() == SnapshotsSaveBacking.CloudSaveMode.ON);
				
				if(!GoogleGameServicesInterface.getInstance().getSignedIn())
				{
					cloudSaveSwitch.setSelected(false);
					cloudSaveSwitch.setDisabled(true);
					
					Animation animation = animationView.getSequence().getAnimation();
					AnimationUtils.setProperty(animation, "slideout_settingsCloudSave", "cloudSaveText", AnimationSequence.Property.TEXT, "Cloud save requires sign in with Google. You can sign in and sign out on the profile screen.");
				}
			}
			return result;
		}
		
		private void changeCloudSave()
		{
			boolean newSelected = cloudSaveSwitch.getSelected();
			// Switching off maps to TURN_OFF_AUTOMATICALLY, not OFF.
			SnapshotsSaveBacking.CloudSaveMode newMode = newSelected ? SnapshotsSaveBacking.CloudSaveMode.ON : SnapshotsSaveBacking.CloudSaveMode.TURN_OFF_AUTOMATICALLY;
			SnapshotsSaveBacking.CloudSaveMode oldMode = SnapshotsSaveBacking.getCloudSaveMode();
			
			// A change counts when switching on from any mode other than ON, or off from a mode
			// that is neither OFF nor TURN_OFF_AUTOMATICALLY; switching off while already OFF does
			// nothing.
			boolean modeHasChanged = newMode == SnapshotsSaveBacking.CloudSaveMode.ON && oldMode != SnapshotsSaveBacking.CloudSaveMode.ON 
					|| newMode == SnapshotsSaveBacking.CloudSaveMode.TURN_OFF_AUTOMATICALLY && oldMode != SnapshotsSaveBacking.CloudSaveMode.OFF && oldMode != SnapshotsSaveBacking.CloudSaveMode.TURN_OFF_AUTOMATICALLY;
			
			if(modeHasChanged)
			{
				// The change is logged before saving, so it is logged even when the save fails.
				logSettingChanged("Cloud Save", "Cloud Save Enabled", "Off", "On", newSelected);
				
				// On a save error the mode stays as it was and the switch flips back to match it;
				// otherwise the new mode is stored and the backing is closed and reopened.
				if(SaveManager.getInstance().saveData(false) == SaveManager.SaveResult.ERROR)
				{
					AnimationDialog dialog = AnimationDialog.createDialog(menuView.saveGame, "Save Failed", "Unable to save your current game. Please try again later.", "Save failed", "OK", null);
					dialog.showNonModal(null);
					cloudSaveSwitch.setSelected(!newSelected);
				}
				else
				{
					SnapshotsSaveBacking.setCloudSaveMode(newMode);
					SaveManager.getInstance().closeAndReopenBacking();
				}
			}
		}

		private void exitSettings()
		{
			menuView.popMenu();
		}
	}

	public AnimationView.Delegate getDelegate()
	{
		return delegate;
	}
}
