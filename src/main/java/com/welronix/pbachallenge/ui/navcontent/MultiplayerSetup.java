/*
 * Runs the multiplayer variant of the quickplay setup screen. The constructor restores the saved
 * oil and location. setRoom then binds the screen to a room and follows that room's remote player.
 * Each opponent change or player-info update goes through setupMultiplayerInfo, which rewrites the
 * opponent-info texts in the main animation. The private delegate builds the profile image and a
 * bowl button whose press is posted as a notification. setBowlButtonEnabled and
 * getBowlButtonEnabled read the delegate field directly, so createDelegate must have run before
 * either is called.
 */
package com.welronix.pbachallenge.ui.navcontent;

import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.pbachallenge.game.RemotePlayer;
import com.welronix.pbachallenge.gameservices.PBARoom;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.ui.PlayerImageView;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.QuickplaySettings;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.StringUtilities;

public class MultiplayerSetup extends QuickplaySetup
{
    /**
     * The remote player whose stats are shown; setupMultiplayerInfo keeps this screen registered
     * for "PBAPlayerInfoUpdated" from this player only.
     */
    private RemotePlayer currentPlayer;
    private MultiplayerSetupAnimationDelegate delegate;
    private PBARoom room;
    
    public static final String PLAYER_NAME_UPDATED_NOTIFICATION = "PBAMultiplayerSetupPlayerNameUpdated";
    public static final String BOWL_BUTTON_PRESSED_NOTIFICATION = "PBAMultiplayerSetupBowl";
    
    public MultiplayerSetup(SaveGame saveGameData, Animation mainAnimation)
    {
        super(saveGameData);
        
        this.mainAnimation = mainAnimation;
        
        // The opponent selection is reset to index 0 before the saved multiplayer oil and location
        // are applied; only IDs that were actually saved (non-null) replace the inherited
        // defaults.
        setOpponent(0);
        
        QuickplaySettings settings = saveGameData.gameData.preferences.multiplayerSettings;
        
        if (settings.oilID != null)
            setOil(settings.oilID);
        if (settings.locationID != null)
            setLocation(settings.locationID);
    }
    
    @Override
    public String getAnalyticsSource()
    {
        return "multiplayerSetup";
    }
    
    public void setRoom(PBARoom room)
    {
        this.room = room;
        // The observer is named by the method string "opponentChanged", so the private method
        // below must keep that exact name. The remote player is then loaded at once rather than
        // waiting for the first notification.
        NotificationCenter.getDefaultCenter().addObserver(this, "opponentChanged", "PBARoomOpponentChanged", this.room );
        setupMultiplayerInfo( this.room.getRemotePlayer());
    }
    
    /**
     * Returns the same delegate on every call, so the bowl button state it holds survives repeated
     * view loads.
     */
    protected QuickplaySetupAnimationDelegate createDelegate()
    {
        if (delegate == null)
        {
            delegate = new MultiplayerSetupAnimationDelegate();
        }
        return delegate;
    }
    
    private class MultiplayerSetupAnimationDelegate extends QuickplaySetupAnimationDelegate
    {
        private AnimationButton bowlButton;
        /**
         * Remembers the requested enabled state even before the button exists, so createCustomView
         * can apply it when the button is built.
         */
        private boolean bowlEnabled;
        
        private MultiplayerSetupAnimationDelegate()
        {
        }
        
        private void multiplayerBowl()
        {
            SoundManager.playConfirm();
            // Notify listeners that the bowl button was pressed
            NotificationCenter.getDefaultCenter().postNotification(MultiplayerSetup.BOWL_BUTTON_PRESSED_NOTIFICATION, MultiplayerSetup.this);
        }
        
        public View willLoadView(AnimationView animationView, AnimatedViewInfo viewInfo)
        {
            View result;
            if (viewInfo.getIdentifier().equals("profileImage"))
            {
                // One PlayerImageView is created lazily and reused. It starts with whatever
                // currentPlayer is at load time, and later player changes are pushed into it by
                // setupMultiplayerInfo.
                if (playerImageView == null)
                {
                    playerImageView = new PlayerImageView();
                    playerImageView.setPlayer(currentPlayer);
                }
                result = playerImageView;
            }
            else
            {
                result = super.willLoadView(animationView, viewInfo);
            }
            return result;
        }
        
        protected View createCustomView(String elementName, Dictionary properties, AnimationView animationView, AnimatedViewInfo animatedViewInfo)
        {
            View result;
            if (animatedViewInfo.getIdentifier().equals("button_multiplayerBowl"))
            {
                if (bowlButton == null)
                {
                    Animation buttonAnimation = Animation.load("button_multiplayerBowl.animation", true);
                    // The entry fee is written into the "energyAmount" text of every sequence
                    // before the button wraps the animation, so each button state shows the same
                    // cost.
                    AnimationUtils.setPropertyInAllSequences(buttonAnimation, "energyAmount", Property.TEXT, String.valueOf(saveGame.multiplayer.getEntryFee()));
                    bowlButton = new AnimationButton(buttonAnimation);
                    bowlButton.setTitle("BOWL*");
                    // The press handler is given by name, so renaming multiplayerBowl would
                    // disconnect the button.
                    bowlButton.setTarget(this, "multiplayerBowl");
                    bowlButton.setDisabled(!bowlEnabled);
                }
                result = bowlButton;
            }
            else
            {
                result = super.createCustomView(elementName, properties, animationView, animatedViewInfo);
            }
            return result;
        }
        
        public void updateCustomView(String elementName, Dictionary properties, AnimationView animationView, AnimatedViewInfo animatedViewInfo, View view)
        {
            // The bowl button is excluded from the base update so its state is controlled only
            // through setBowlButtonEnabled.
            if (!animatedViewInfo.getIdentifier().equals("button_multiplayerBowl"))
            {
                super.updateCustomView(elementName, properties, animationView, animatedViewInfo, view);
            }
        }
        
        public void setBowlButtonEnabled(boolean b)
        {
            if (bowlButton != null)
            {
                bowlButton.setDisabled(!b);
            }
            bowlEnabled = b;
        }
    }
    
    private void opponentChanged(Notification note)
    {
        setupMultiplayerInfo( room.getRemotePlayer() );
    }
    
    private void playerInfoUpdated(Notification note)
    {
        // Passing the same player skips re-registration and only refreshes the displayed stats.
        setupMultiplayerInfo(currentPlayer);
    }
    
    protected String getSequenceName()
    {
        return "slideout_multiplayer";
    }
    
    public void setupMultiplayerInfo(RemotePlayer newPlayer)
    {
        // Observers are swapped only when the player object actually changes; the text refresh
        // below runs on every call.
        if (newPlayer != currentPlayer)
        {
            if (currentPlayer != null)
            {
                // A null notification name is passed here, with the old player as sender, before
                // the player is replaced.
                NotificationCenter.getDefaultCenter().removeObserver(this, null, currentPlayer);
            }
            currentPlayer = newPlayer;
            if (playerImageView != null)
            {
                playerImageView.setPlayer(currentPlayer);
            }
            if (newPlayer != null)
            {
                NotificationCenter.getDefaultCenter().addObserver(this, "playerInfoUpdated", "PBAPlayerInfoUpdated", newPlayer);
            }
        }
        
        AnimationSequence animationSequence = mainAnimation.getSequence("slideout_multiplayerOpponentInfo");
        
        // Listeners are told the name changed before the texts are written; getOpponentName
        // already reflects the new currentPlayer at this point.
        NotificationCenter.getDefaultCenter().postNotification(PLAYER_NAME_UPDATED_NOTIFICATION, this);
        
        AnimationUtils.setProperty(mainAnimation, animationSequence, "opponentName", Property.TEXT, getOpponentName());
        // Numeric stats are shown only when the player reports valid stats; otherwise every stat
        // field is cleared so old values from a previous opponent do not remain.
        if (newPlayer != null && newPlayer.getStatsValid())
        {
            AnimationUtils.setProperty(mainAnimation, animationSequence, "wins", Property.TEXT, String.valueOf(newPlayer.getWins()));
            AnimationUtils.setProperty(mainAnimation, animationSequence, "ties", Property.TEXT, String.valueOf(newPlayer.getTies()));
            AnimationUtils.setProperty(mainAnimation, animationSequence, "losses", Property.TEXT, String.valueOf(newPlayer.getLosses()));
            int gamesForfeited = newPlayer.getGamesForfeited();
            int numGames = newPlayer.getWins() + newPlayer.getLosses() + newPlayer.getTies();
            // Forfeit rate as a whole percentage of wins + losses + ties, e.g. 3 forfeits in 20
            // games gives 300 / 20 = 15, shown as "15%".
            int rounded = Math.round((gamesForfeited * 100.0f) / numGames);
            AnimationUtils.setProperty(mainAnimation, animationSequence, "forfeits", Property.TEXT, String
                    .valueOf(rounded) + "%");
            // Average kept to one decimal by scaling by 10, rounding, then splitting the integer,
            // e.g. score 3456 over 20 games gives 1728, shown as "172.8".
            int career = Math.round(newPlayer.getScore() * 10.0f / newPlayer.getTotalGames());
            String careerString = career / 10 + "." + career % 10;
            AnimationUtils.setProperty(mainAnimation, animationSequence, "lifetimeAverage", Property.TEXT, careerString);
            // Progress is a fraction scaled to tenths of a percent, e.g. 0.4567 becomes 456.7,
            // rounds to 457, then "45.7%". The result is passed to leftPad with width 5 and '0',
            // so 0.05 gives "5.0%" before padding.
            int progress = Math.round(newPlayer.getCareerProgress() * 1000.0f);
            String formattedCareerProgress = progress / 10 + "." + progress % 10 + '%';
            AnimationUtils.setProperty(mainAnimation, animationSequence, "gameProgressPercent", Property.TEXT, StringUtilities.leftPad(
                    formattedCareerProgress, 5, '0'));
            AnimationUtils.setProperty(mainAnimation, animationSequence, "levelNumber", Property.TEXT, String.valueOf(newPlayer.getLevel()));
            // Levels above 999 get a different text colour with components 1, 1, 0, 1.
            if (newPlayer.getLevel() > 999)
                AnimationUtils.setColor(mainAnimation, animationSequence, "levelNumber", 1.0f, 1.0f, 0, 1.0f);
        }
        else
        {
            AnimationUtils.setProperty(mainAnimation, animationSequence, "wins", Property.TEXT, "");
            AnimationUtils.setProperty(mainAnimation, animationSequence, "ties", Property.TEXT, "");
            AnimationUtils.setProperty(mainAnimation, animationSequence, "losses", Property.TEXT, "");
            AnimationUtils.setProperty(mainAnimation, animationSequence, "forfeits", Property.TEXT, "");
            AnimationUtils.setProperty(mainAnimation, animationSequence, "lifetimeAverage", Property.TEXT, "");
            AnimationUtils.setProperty(mainAnimation, animationSequence, "gameProgressPercent", Property.TEXT, "");
            AnimationUtils.setProperty(mainAnimation, animationSequence, "levelNumber", Property.TEXT, "");
        }
    }
    
    public String getOpponentName()
    {
        // Three cases: no player gives the waiting text, a player without valid stats gets "
        // (Waiting...)" appended, otherwise the bare name.
        return currentPlayer == null ? "Waiting For Opponent..." : (!currentPlayer.getStatsValid() ? currentPlayer
                .getName()
                + " (Waiting...)" : currentPlayer.getName());
    }
    
    public String getSelectedItemName(Mode mode)
    {
        return (mode == Mode.OPPONENT) ? getOpponentName() : super.getSelectedItemName(mode);
    }
    
    public void updateValues(Location location, OilPattern oil)
    {
        // The lock is lifted only around the two setters and then restored to its previous value,
        // so values from the room apply even on a locked screen.
        boolean oldLock = settingsLocked;
        settingsLocked = false;
        setLocation(location.getIdentifier());
        setOil(oil.getName());
        settingsLocked = oldLock;
    }
    
    public void saveSelectedValues()
    {
        // Writes into the multiplayer preferences that the constructor reads back, so the chosen
        // location and oil are restored next time.
        this.saveGame.gameData.preferences.multiplayerSettings.locationID = getLocation().getIdentifier();
        this.saveGame.gameData.preferences.multiplayerSettings.oilID = getOil().getName();
    }
    
    public void setBowlButtonEnabled(boolean enabled)
    {
        delegate.setBowlButtonEnabled(enabled);
    }
    
    public boolean getBowlButtonEnabled()
    {
        return delegate.bowlEnabled;
    }
    
    /**
     * Shared between the delegate, which creates it, and setupMultiplayerInfo, which updates its
     * player.
     */
    private PlayerImageView playerImageView;
}
