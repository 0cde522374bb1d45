/*
 * Builds the About dialog: it fills the version line and a device identifier into the dialog's
 * animation and can send a support report. The report bundles the encoded current save, the stored
 * preferences and the app log, and it also starts a backup upload. Two hidden inputs open a cheat
 * prompt: ten taps on the logo image, or a fixed ten-step navigation sequence entered within three
 * seconds while the scroll view has focus. The delegate swaps in the tapping image view and the
 * sequence-tracking focus leaf while the animation is loaded.
 */
package com.welronix.pbachallenge.ui.dialogs;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.util.Base64;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.focus.ScrollViewFocusLeaf;
import com.welronix.pbachallenge.userdata.GameDataBackup;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.IssueManager;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.sauron.GameDataTransfer;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.crashreport.ErrorReport;
import com.welronix.system.layout.Layout;
import com.welronix.system.saving.Store;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.view.ImageView;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Locale;

public class AboutView extends FullScreenScrollingDialog {
    @SuppressLint("RtlHardcoded")
    private static final FocusDisplayer.NavigationType[] code;
    /**
     * Window in milliseconds, compared with SystemClock.elapsedRealtime values, between the first
     * and the last input of the sequence.
     */
    private static final int MAX_ENTRY_TIME = 3000;

    static {
        code = new FocusDisplayer.NavigationType[]{FocusDisplayer.NavigationType.UP, FocusDisplayer.NavigationType.DOWN, FocusDisplayer.NavigationType.UP, FocusDisplayer.NavigationType.DOWN, FocusDisplayer.NavigationType.LEFT, FocusDisplayer.NavigationType.LEFT, FocusDisplayer.NavigationType.RIGHT, FocusDisplayer.NavigationType.RIGHT, FocusDisplayer.NavigationType.CONFIRM, FocusDisplayer.NavigationType.CANCEL};
    }

    /**
     * Mutable record reused inside the ring buffer, so recording an input allocates nothing.
     */
    private static class Entry {
        public void set(FocusDisplayer.NavigationType type, long timestamp) {
            this.type = type;
            this.timestamp = timestamp;
        }

        FocusDisplayer.NavigationType type;
        long timestamp;
    }

    private static class CheatingFocusLeaf extends ScrollViewFocusLeaf {
        private static final int HISTORY_LENGTH = 10;
        /**
         * Ring buffer of the last ten inputs; entryIndex is the newest slot and the slot after it
         * is the oldest.
         */
        private Entry[] entries = new Entry[HISTORY_LENGTH];
        int entryIndex = 0;

        public CheatingFocusLeaf(String identifier) {
            super(identifier);
            for (int i = 0; i < entries.length; i++) {
                entries[i] = new Entry();
            }
        }

        @Override
        public boolean navigate(FocusDisplayer.NavigationType type) {
            // The input is recorded before the check, so the check sees it as the newest entry.
            entries[entryIndex].set(type, SystemClock.elapsedRealtime());
            if (checkInput()) {
                showCheatPrompt();
                return true;
            } else {
                // Advances only when there is no match; a matching input is consumed instead of
                // moving focus.
                entryIndex = (entryIndex + 1) % entries.length;
                return super.navigate(type);
            }
        }

        private boolean checkInput() {
            boolean matches = false;
            // Example: with entryIndex 3 the oldest entry is slot 4, and entries 4 to 9 and then 0
            // to 3 are compared in order with code[0] to code[9]. Before ten inputs the unused
            // slots have no type, so they cannot match.
            if (entries[entryIndex].timestamp - entries[(entryIndex + 1) % HISTORY_LENGTH].timestamp <= MAX_ENTRY_TIME) {
                matches = true;
                for (int i = 0; i < HISTORY_LENGTH; i++) {
                    if (entries[(entryIndex + 1 + i) % HISTORY_LENGTH].type != code[i]) {
                        matches = false;
                        break;
                    }
                }
            }
            return matches;
        }
    }

    private static void showCheatPrompt() {
        // Disable always turns cheats off; Enable asks for the password only when cheats are off
        // and otherwise does nothing.
        switch(AnimationDialog.showDialog(null, "Cheats", "Cheaters never prosper.", "Enable Cheats?", "Enable", "Disable")) {
        case CANCEL: {
            CheatCodes.setCheatsEnabled(false);
            break;
        }
        case OK: {
            if (!CheatCodes.getCheatsEnabled()) {
                EnableCheatPasswordDialog dialog = new EnableCheatPasswordDialog(SaveManager.getCurrentSaveGameOrNull());
                dialog.display();
            }
            break;
        }
        }
    }

    public AboutView(SaveGame saveGame) {
        super(saveGame);
    }

    @Override
    public void display() {
        Analytics.logEvent("View Shown", "About", "view");
        super.display();
        ((AboutViewDelegate)delegate).setupAboutAnimation(getAnimation());
    }

    private static class ClickableImageView extends ImageView {
        int clickCount;

        public ClickableImageView() {
            setInteractionEnabled(true);
        }

        @Override
        public boolean touchBegan(Touch touch, TouchEvent event) {
            // Accepting every touch begin lets each touch end count as one tap.
            return true;
        }

        @Override
        public boolean touchEnded(Touch touch, TouchEvent event) {
            clickCount++;
            // The counter resets on the tenth tap, so every tenth tap opens the prompt again.
            if (clickCount == 10) {
                clickCount = 0;
                showCheatPrompt();
            }
            return true;
        }
    }

    @Override
    protected String getAnimationFileName() {
        return "about.animation";
    }

    @Override
    protected String getContentSequenceName() {
        return "aboutInfo";
    }

    @Override
    protected DialogDelegateInterface createDelegate() {
        return new AboutViewDelegate(this);
    }

    public static class AboutViewDelegate extends StaticFullScreenScrollingAnimationDelegate {

        public AboutViewDelegate(Dialog parent) {
            super(parent);
        }

        public void setupAboutAnimation(Animation animation) {
            String versionString = "Version " + MainApplication.getMainApplication().getVersionName() + " " + getBuildLetter() + " " + Layout.getBuild().getString("buildversion");
            Calendar todayAsFar = Calendar.getInstance(Locale.ENGLISH);
            todayAsFar.setTime(TimeUtils.currentDate());

            // add store revision
            int rev = StoreData.getStoreData().getInt("revision");
            versionString += " S" + rev;
            int year = Math.max(2016, todayAsFar.get(Calendar.YEAR));
            
            versionString = versionString + " - (C) 2012-" + year + " Concrete Software, Inc.";
            AnimationUtils.setProperty(animation, "aboutInfo", "versionText", AnimationSequence.Property.TEXT, versionString);

            ConcreteApplication.DeviceUIDInfo deviceUIDInfo = MainApplication.getMainApplication().getDeviceUID();
            String IDString;
            // Shows the advertising ID only when it is in use and not opted out; otherwise the
            // persistent ID. Either way the second colon-separated field is shown.
            if (deviceUIDInfo.usingAdvertisingID && !deviceUIDInfo.optedOut) {
                IDString = "A-ID: "+ MainApplication.getMainApplication().getDeviceUID().deviceUID.split(":")[1];
            } else {
                IDString = "U-ID: "+MainApplication.getMainApplication().getPersistentID().split(":")[1];
            }

            AnimationUtils.setProperty(animation, "aboutInfo", "deviceIDText", AnimationSequence.Property.TEXT, IDString);

            if (MainApplication.getMainApplication().isTVVariant()) {
                AnimationUtils.removeView(animation, "button_acknowledgements");
            }
        }

        private String getBuildLetter() {
            // Maps each known build name to a short letter code and falls back to "X" for any
            // other name.
            String buildName = Layout.getBuildName("androidmarket");
            if(buildName.equals("androidmarket")) {
                return "GP";
            }
            if(buildName.equals("amazon")) {
                return "A";
            }
            if(buildName.equals("amazonfree")) {
                return "AF";
            }
            if(buildName.equals("clean")) {
                return "C";
            }
            if (buildName.equals("mobiroo")) {
                return "M";
            }
            if (buildName.equals("fuhu")) {
                return "F";
            }
            return "X";
        }

        @Override
        public View willLoadView(AnimationView animationView, AnimatedViewInfo viewInfo) {
            // Tapping the logo repeatedly opens the cheat prompt
            if (viewInfo.getIdentifier().equals("cs_logo_about_xhdpi_500w_png")) {
                return new ClickableImageView();
            }
            return super.willLoadView(animationView, viewInfo);
        }

        private void acknowledgements() {
            MainApplication.getMainApplication().showAcknowledgments();
        }

        public void sendReport() {
            final ErrorReport report = new ErrorReport();

            // Saves preferences first so the stored copy read below holds the current settings.
            Preferences.getSharedPreferences().savePreferences();

            byte[] saveGameData = SaveManager.getInstance().saveDataToByteArray(SaveManager.getInstance().getCurrentSaveGame());
            // Base64.DEFAULT wraps lines.
            String system = Base64.encodeToString(saveGameData, Base64.DEFAULT);

            byte[] pref = Store.readData("Preferences");
            String istore = Base64.encodeToString(pref, Base64.DEFAULT);
            Dictionary dict = Dictionary.dictionaryWithObjectsAndKeys(system, "NewCloudSaveData", istore, "Preferences");

            // The backup upload runs alongside the report, and its callback only logs the outcome.
            GameDataBackup.backupNow(((Dialog) parent).saveGame, new GameDataTransfer.UploadCallback() {
                @Override
                public void callback(GameDataTransfer.Error error, String errorMessage) {
                    Log.d("Error report upload completed: Error=%s, errorMessage=%s", error, errorMessage);
                }
            }, false);

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // Prefix the copied log with a "..." marker line
            out.write('.');
            out.write('.');
            out.write('.');
            out.write('\n');
            Log.copyLogFile(out);
            // The marker line is four bytes, so the log is attached only if copyLogFile added
            // something after it.
            if (out.size() > 4) {
                dict.putString("CSLogs", new String(out.toByteArray()));
            }

            report.setExtraData(dict);

            report.setMessage("Use this form to send us data relevant to your game.  We can use this data to help diagnose issues, and hopefully fix them.");
            report.setDetailHint("Enter any additional comments here");
            report.setTitle("Contact Us");
            report.showErrorReporter(IssueManager.GetIssues());
        }

        @Override
        protected FocusableItem updateFocusItem(AnimationView animationView, AnimatedViewInfo viewInfo,
                View referenceView, Dictionary properties, FocusableItem oldItem, String itemName) {
            // Replaces the scroll view's focus item only when it is not already a
            // CheatingFocusLeaf, so an existing leaf keeps its input history.
            if (itemName.equals("scrollView") && !(oldItem instanceof CheatingFocusLeaf)) {
                oldItem = new CheatingFocusLeaf(itemName);
            }
            return super.updateFocusItem(animationView, viewInfo, referenceView, properties, oldItem, itemName);
        }

    }
}
