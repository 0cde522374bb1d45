/*
 * Offers a further entry into an online tournament once the player already has one, either by
 * watching a rewarded video ad or by paying the tournament's retry cost in premium currency. The
 * constructor preloads the ad for the ONLINE_TOURNAMENT_ENTRY point so watch can play it later.
 * SetupDialog, run from the delegate when the content view is built, shows the cost and starts a
 * half-second timer that closes the dialog when the tournament ends. Both watch and pay dismiss
 * the dialog and call tournament.StartGame only on success; on failure they show a message and
 * leave this dialog open.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.game.data.OnlineTournament;
import com.welronix.pbachallenge.userdata.Currency;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AdManager;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.RepeatForeverAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.DialogView;

public class OnlineTournamentEntryFeeDialog extends ContentDialog {
	SaveGame saveGame;
	OnlineTournament tournament;
    public OnlineTournamentEntryFeeDialog(SaveGame saveGame, OnlineTournament tournament) {
        super(saveGame);
        this.saveGame = saveGame;
        this.tournament = tournament;

        AdManager.preloadAd(saveGame, AdManager.Point.ONLINE_TOURNAMENT_ENTRY);
    }

    private void SetupDialog(final Animation animation){
    	// The label uses getRetryCost, the same amount pay later spends, so the price shown and
    	// the amount charged come from one source.
    	AnimationUtils.setPropertyInAllSequences(animation, "entryPinCost", AnimationSequence.Property.TEXT, tournament.getRetryCost() + " ^");
		// Unlike the entry dialog, no countdown text is refreshed here. Every 0.5 seconds the
		// timer only checks for expiry and dismisses the dialog when the tournament has ended.
		addAction(new RepeatForeverAction(new SequenceAction(
	    		new WaitAction(0.5f),
				new CallFunctionAction(new Runnable() {
					@Override
					public void run() {
						if(tournament.getTimeRemainingInSeconds() <= 0){
							delegate.dismiss();
						}
					}
				}))));
    }
    
    protected String getContentFileName(){
        return "dialogcontent_online_tournament_entry_fee.animation";
    }
    
    protected String getDialogTitle() {
    	int entries = tournament.getEntries(saveGame);
        // The plural is used only above one: 1 gives "you already have 1 entry", 3 gives "you
        // already have 3 entries".
        return "you already have " + entries + (entries > 1 ? " entries" : " entry");
    }
    
    @Override
    protected String getLeftButtonTitle() {
        return "cancel";
    }
    
    @Override
    protected String getRightButtonTitle() {
    	return "";
    }
 
    protected DialogDelegate createDelegate() {
        return new OnlineTournamentEntryFeeDialogDelegate();
    }
    
    @Override
    protected void dialogWillAppear() {
        super.dialogWillAppear();
    }
    
    public class OnlineTournamentEntryFeeDialogDelegate extends DialogDelegate {
        protected AnimationSequence getCustomViewSequence(AnimationView animationView, AnimatedViewInfo slot, AnimationView subView, Animation subViewAnim) {
        	SetupDialog(subViewAnim);
            return subViewAnim.getSequence("content");
        }
      
        public void dismiss() {
                super.dismiss();
        }
        
        private void watch() {
            AdManager.watchAd(saveGame, AdManager.Point.ONLINE_TOURNAMENT_ENTRY, new AdManager.WatchAdResultListener() {
                public void watchAdFinished(SaveGame profile, String displayedAdType, AdManager.WatchAdResult result) {
                    // COMPLETED dismisses and starts the game for the profile the listener
                    // receives. CONTENT_UNAVAILABLE shows a retry prompt. Every other result is
                    // ignored and this dialog stays up.
                    switch (result) {
                    case COMPLETED: {
                        dismiss();
                    	tournament.StartGame(profile);
                        break;
                    }
                    case CONTENT_UNAVAILABLE: {
                        final AnimationDialog dialog = AnimationDialog.createDialog(null,
                                                                                    "Video unavailable",
                                                                                    "Unable to load video.",
                                                                                    "Try again?", "Retry", "Cancel");
                        // The prompt is non-modal, and its callback calls watch again only when
                        // the player picks the OK result, repeating the whole ad attempt with the
                        // same result handling.
                        dialog.showNonModal(new Runnable() {
                            public void run() {
                                if (dialog.getResult() == DialogView.DialogResult.OK) {
                                    watch();
                                }
                            }
                        });
                        break;
                    }
                    default: {
                        break;
                    }
                    }
                }
            });
        }
        
        private void pay() {
			// The spend is tagged with the current entry count as a string, for example "1" when
			// buying a second entry. Any result other than SUCCESS is reported to the player as
			// not having enough currency.
			Currency.CurrencyResult payEntryFeeResult = saveGame.currency.premium.spend(tournament.getRetryCost(), "contestEntry", Integer.toString(tournament.getEntries(saveGame)), "contestEntryFee");
			
			if (payEntryFeeResult == Currency.CurrencyResult.SUCCESS) {
                dismiss();
            	tournament.StartGame(saveGame);
            }
            else {
            	AnimationDialog notEnoughPinsDialog = AnimationDialog.createDialog(null, "Not Enough ^", "You can buy more ^ in the proshop or watch a video ad to enter this tournament", "", "ok", null);
            	notEnoughPinsDialog.show();
            }        	
        }
    }
}
