/*
 * Animation-view delegate for ad views that adds ad-specific steps when views load and are
 * configured. Labels whose static config has a positive expirationTimestamp show a display expiry
 * date and get a one-time action at time 0 that starts a countdown timer. Nested animation views
 * choose a sequence from "levelN" keys in their static config, by the player's level. A static
 * block wraps the shared "button" updater so buttons flagged closeAdOnIAP get a listener that
 * closes the ad, after the view is taken out of its window, if the save records an in-app
 * purchase.
 */
package com.welronix.pbachallenge.util;

import static com.welronix.pbachallenge.util.IssueManager.LogIssue;

import com.welronix.pbachallenge.ui.PBAAnimationButton;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.IssueManager.IssueType;
import com.welronix.pbachallenge.util.TimeUtils.AnimationCountdownTimer;
import com.welronix.sauron.concreteads.AdView;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.AnimationSequenceAction;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.animation.AnimationViewCommonDelegate;
import com.welronix.ui.animation.AnimationViewCommonDelegate.CustomViewUpdater;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.PropertyListFetcher;

import java.util.Set;

public class AnimatorAdDelegate extends AdView.AdViewAnimationViewDelegate
{
    public AnimatorAdDelegate(AdView adView) 
    {
        super(adView);
    }

    @Override
    public View didLoadView(AnimationView animationView, View view, AnimatedViewInfo animatedViewInfo)
    {
        if(animatedViewInfo.getType() == AnimatedViewInfo.Type.LABEL)
        {
            final long expirationTimestamp = animationView.getSequence().getStaticConfig(animatedViewInfo).getLong("expirationTimestamp");
            if(expirationTimestamp > 0)
            {
                // The action at time 0 starts the countdown once it runs; until then the text
                // keyframe shows the expiry date.
                animationView.getSequence().addKeyFrame(animatedViewInfo, Property.ACTIONS, 0, new AnimationSequencePlaceholderActionHandler(expirationTimestamp));
                animationView.getSequence().setProperty(animatedViewInfo, Property.TEXT, 0, TimeUtils.getDisplayExpirationDate(expirationTimestamp));
            }
        }
        return view;
    }

    
    @Override
    public void applyStaticConfig(AnimationView animationView, AnimatedViewInfo info, View animatedView)
    {
        super.applyStaticConfig(animationView, info, animatedView);
        if (info.getType() == AnimatedViewInfo.Type.ANIMATION_VIEW)
        {
            Dictionary config = animationView.getSequence().getStaticConfig(info);

            // The save game is read inside a runnable given to Director.runOnMainThread, and its
            // result is read right after; level 1 is used when no save game is loaded.
            RunnableWithResult<Integer> getPlayerLevelRunnable = new RunnableWithResult<Integer>()
            {
                @Override
                public void run()
                {
                    SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
                    result = saveGame != null ? saveGame.experienceManager.getLevel() : 1;
                    if(saveGame == null) Log.w("Save game unavailable for checking player level when loading animator ad."); 
                }
            };
            Director.runOnMainThread(getPlayerLevelRunnable, true);
            int playerLevel = getPlayerLevelRunnable.result;

            int bestLevel = 0;
            String bestLevelValue = null;
            
            @SuppressWarnings("unchecked")
            Set<String> keySet = config.keySet();
            
            // Keys look like level<N>, and the largest N not above the player level wins. Example:
            // keys level1, level5, level10 at player level 7 select level5's value. Suffixes that
            // aren't numbers convert to -1 and never pass level >= bestLevel, since bestLevel
            // starts at 0.
            for (String key : keySet)
            {
                if (key.length() > 5 && key.startsWith("level"))
                {
                    int level = PropertyListFetcher.convertToInt(key.substring(5), -1);
                    if (level <= playerLevel && level >= bestLevel)
                    {
                        bestLevel = level;
                        bestLevelValue = config.getString(key);
                    }
                }
            }

            // The chosen value is used only if it names a sequence of this animation; it becomes
            // the nested view's SEQUENCE_NAME at time 0.
            if (bestLevelValue != null && animationView.getSequence().getAnimation()
                                      .getSequence(bestLevelValue) != null)
            {
                animationView.getSequence().addKeyFrame(info, Property.SEQUENCE_NAME, 0, 
                        bestLevelValue);
            }
        }
    }
    
    public String getAnalyticsSourceForButton(PBAAnimationButton button)
    {
        // Produces text of the form ad:<ad name>@<ad point>.
        return String.format("ad:%s@%s", adView.getAdName(), adView.getAdPoint());
    }
    
    /**
     * On click, adds a helper subview to the button's parent animation view; when that helper is
     * later taken out of its window, the ad is closed if the save records an in-app purchase.
     */
    private static final AnimationButton.Listener closeAdOnIAPListener = new AnimationButton.Listener()
    {
        @Override
        public void buttonClicked(AnimationButton button)
        {
            View currentView = button.getSuperview();
            
            if(!(currentView instanceof AnimationView))
            {
                Asserts.CSAssert(false, "button superview was not animation view when evaluating close ad on IAP: %s", button.getID());
                
            }
            else
            {
                AnimationView animView = (AnimationView)currentView;
                
                AnimationView.Delegate delegate = animView.getDelegate();
                
                if(!(delegate instanceof AnimatorAdDelegate))
                {
                    Asserts.CSAssert(false, "delegtate not animatorAdDelegate: %s", button.getID());
                    return;
                }
                
                final AnimatorAdDelegate closingAdDelegate = (AnimatorAdDelegate)delegate;
                
                currentView.addSubview(new View()
                {
                    // Stays true after the first removal so the purchase check runs only once.
                    private boolean movedFromWindow = false;
                    @Override
                    public void didMoveFromWindow(Window oldWindow)
                    {
                        // Only act the first time this view is taken out of its window.
                        if(oldWindow != null && !movedFromWindow)
                        {
                            movedFromWindow = true;
                            
                            SaveGame save = SaveManager.getCurrentSaveGameOrNull();
                            if(save != null) { LogIssue(IssueType.IAP, "move from window view delegate called. pins: "+save.currency.premium.getBalance()); }
                            
                            // Close the ad only if a purchase was actually made.
                            if(save != null) {
                                if(save.mergeableData.getMadeInAppPurchase()) {
                                    closingAdDelegate.close();
                                    LogIssue(IssueType.IAP, "move from window view delegate logic finished, should be closed now. pins "+save.currency.premium.getBalance()); 
                                }
                            }
                            // The helper removes itself after the check, whether or not the ad was
                            // closed.
                            this.removeFromParent();
                        }
                    }
                });
            }
        }
    };
    
    static
    {
        // The existing "button" updater is kept so the replacement runs it first and then adds its
        // own step.
        final CustomViewUpdater originalButtonUpdater = getCustomViewUpdater("button"); 
        CustomViewUpdater buttonUpdater = new CustomViewUpdater()
        {
            
            @Override
            public void update(AnimationViewCommonDelegate delegate, String filename, Dictionary staticConfig, AnimationView animationView, AnimatedViewInfo info,
                    View animatedView)
            {
                originalButtonUpdater.update(delegate, filename, staticConfig, animationView, info, animatedView);
                
                AnimationButton button = (PBAAnimationButton)animatedView;
                // Removing before the conditional add keeps the listener from being attached twice
                // when the updater runs again on the same button, and drops it when the flag is
                // now off.
                button.removeListener(closeAdOnIAPListener);
                
                boolean closeAdOnIAP = staticConfig.getBoolean("closeAdOnIAP");
                if (closeAdOnIAP)
                {
                    button.addListener(closeAdOnIAPListener);
                    
                    SaveGame save = SaveManager.getCurrentSaveGameOrNull();
                    if(save != null) { LogIssue(IssueType.IAP, "Added IAP button listener. pins: "+save.currency.premium.getBalance()); }
                }
            }
        };
        addCustomViewUpdater("button", buttonUpdater);
    }
    /**
     * Action placed at time 0 on expiring labels; it holds the timestamp until the sequence runs
     * it.
     */
    private class AnimationSequencePlaceholderActionHandler implements AnimationSequenceAction
    {
        private final long expirationTimestamp;

        AnimationSequencePlaceholderActionHandler(long expirationTimestamp)
        {
            this.expirationTimestamp = expirationTimestamp;
        }

        @Override
        public void run(final AnimationSequence sequence, AnimatedViewInfo info, View animationView)
        {
            // Removes its own keyframe first, so the action does not run a second time for this
            // label.
            sequence.removeKeyFrame(info, Property.ACTIONS, 0);
            AnimationCountdownTimer timer = new AnimationCountdownTimer(sequence.getAnimation(), sequence.getName(), info.getIdentifier(), expirationTimestamp, null)
            {
                @Override
                public boolean shouldContinueTimer()
                {
                    // The timer continues only while the base conditions hold and the view is
                    // visible on screen.
                    return super.shouldContinueTimer() && animationView.isVisibleOnScreen();
                }
            };
            TimeUtils.createCountdownTimer(timer);
        }
        
    }
}
