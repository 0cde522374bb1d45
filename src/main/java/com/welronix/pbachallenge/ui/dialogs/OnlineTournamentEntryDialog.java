/*
 * Shows the entry screen for an online tournament. It fills the content animation with the minimum
 * score, venue, entry count, prize and a countdown, then sends the confirm button either straight
 * into a game or on to the fee dialog. The delegate's getCustomViewSequence calls SetupDialog when
 * the content view is built. SetupDialog also starts a half-second repeating action that refreshes
 * the countdown and dismisses the dialog once time runs out. The tournament's entry count for the
 * save game decides both the right button's label and which path rightButton takes, so a first
 * entry is free and later ones go through OnlineTournamentEntryFeeDialog.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.data.OnlineTournament;
import com.welronix.pbachallenge.ui.ForfeitGameMessage;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.RepeatForeverAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;

public class OnlineTournamentEntryDialog extends ContentDialog{
	SaveGame saveGame;
	OnlineTournament tournament;
    public OnlineTournamentEntryDialog(SaveGame saveGame, OnlineTournament tournament) {
        super(saveGame);
        this.saveGame = saveGame;
        this.tournament = tournament;
    }

    protected DialogSize getDialogSize() {
        return DialogSize.LARGE;
    }

    /**
     * Values are written into every sequence of the content animation so the text is right
     * whichever sequence plays. The venue label shows the name of the Location looked up by the
     * tournament's location name, not the raw location name.
     */
    private void SetupDialog(final Animation animation){
    	AnimationUtils.setPropertyInAllSequences(animation, "score", AnimationSequence.Property.TEXT, "" + tournament.getMinimumScore());
    	Location venue = Location.getLocation(tournament.getLocationName());
    	AnimationUtils.setPropertyInAllSequences(animation, "location", AnimationSequence.Property.TEXT , venue.getName());
    	int entryCount = tournament.getEntries(saveGame);
    	
    	// With no prior entries, both the count and its label are blanked, so nothing is shown
    	// instead of a zero count.
    	if(entryCount == 0){
    		AnimationUtils.setPropertyInAllSequences(animation, "entries", AnimationSequence.Property.TEXT, "");
    		AnimationUtils.setPropertyInAllSequences(animation, "entriesLabel", AnimationSequence.Property.TEXT, "");
    	}
    	else{
    		AnimationUtils.setPropertyInAllSequences(animation, "entries", AnimationSequence.Property.TEXT, Integer.toString(entryCount));
    	}
    	AnimationUtils.setPropertyInAllSequences(animation, "prizeDescription", AnimationSequence.Property.TEXT, tournament.getPrizeDescription());
    	AnimationUtils.setPropertyInAllSequences(animation, "timer", AnimationSequence.Property.TEXT, "hurry, contest ends in " + tournament.getTimeRemainingString() + "!");
		// Every 0.5 seconds the countdown text is rewritten, and once no seconds remain the dialog
		// closes itself. Each call of SetupDialog adds another such repeating action.
		addAction(new RepeatForeverAction(new SequenceAction(
	    		new WaitAction(0.5f),
				new CallFunctionAction(new Runnable() {
					@Override
					public void run() {
						AnimationUtils.setPropertyInAllSequences(animation, "timer", AnimationSequence.Property.TEXT, "hurry, contest ends in " + tournament.getTimeRemainingString() + "!");
						if(tournament.getTimeRemainingInSeconds() <= 0){
							delegate.dismiss();
						}
					}
				}))));
    }
    
    protected String getContentFileName(){
        return "dialogcontentlg_online_tournament.animation";
    }
    
    protected String getDialogTitle() {
        return tournament.getName();
    }
    
    @Override
    protected String getLeftButtonTitle() {
        return "cancel";
    }
    
    @Override
    protected String getRightButtonTitle() {
        int entries = tournament.getEntries(saveGame);
    	// This follows the same test as rightButton, where zero entries starts the game directly:
    	// 0 entries gives "enter free", 2 gives "enter".
    	return entries > 0 ? "enter" : "enter free";
    }
 
    protected DialogDelegate createDelegate() {
        return new OnlineTournamentEntryDialogDelegate();
    }
    
    @Override
    protected void dialogWillAppear() {
        super.dialogWillAppear();
    }
    
    public class OnlineTournamentEntryDialogDelegate extends DialogDelegate {
        protected AnimationSequence getCustomViewSequence(AnimationView animationView, AnimatedViewInfo slot, AnimationView subView, Animation subViewAnim) {
        	SetupDialog(subViewAnim);
            return subViewAnim.getSequence("content");
        }
      
        
        /**
         * The dialog is dismissed first. If starting a game needs the current game forfeited and
         * the player declines, nothing else happens. Expiry is checked again here because time can
         * run out between the last timer tick and the tap.
         */
        public void rightButton(){
            dismiss();
            if (ForfeitGameMessage.startingGameRequiresForfeit(saveGame, null)) // requires forfeit?
                if (!ForfeitGameMessage.forfeitGame(saveGame)) // forfeit request denied?
                    return;
            if(tournament.getTimeRemainingInSeconds() <= 0){
				AnimationDialog expiredDialog = AnimationDialog.createDialog(saveGame, "Tournament Expired", "This tournament has ended", "", "", "ok");
                expiredDialog.show();
            } else if (tournament.getEntries(saveGame) == 0){
            	tournament.StartGame(saveGame);
            } else {
            	OnlineTournamentEntryFeeDialog feeDialog = new OnlineTournamentEntryFeeDialog(saveGame, tournament);
                feeDialog.display();
            }
        }
        
        public void dismiss() {
            super.dismiss();
        }
        
        private void more_info(){
        	tournament.openMoreInfoLink();
        }
    }
}
