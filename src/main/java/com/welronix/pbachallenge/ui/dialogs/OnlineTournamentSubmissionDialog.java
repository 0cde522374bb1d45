/*
 * Collects the player's email and real name before submitting an online tournament entry. Both
 * text fields are prefilled from shared preferences, and every edit is copied into the delegate's
 * email and name fields, which rightButton validates. A valid submit stores the values back into
 * preferences, counts the entry in the save game's stats, dismisses the dialog and sends the entry
 * with the human player's name. Invalid input shows an explanation and keeps the dialog open.
 */
package com.welronix.pbachallenge.ui.dialogs;

import android.widget.EditText;

import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.data.OnlineTournament;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.Preferences;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Dictionary;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class OnlineTournamentSubmissionDialog extends ContentDialog {
	SaveGame SaveGame;
	OnlineTournament tournament;
    public OnlineTournamentSubmissionDialog(SaveGame saveGame, OnlineTournament tournament) {
        super(saveGame);
        SaveGame = saveGame;
        this.tournament = tournament;
    }

    private void SetupDialog(final Animation animation){
    }
    
    protected String getContentFileName(){
        return "dialogcontent_online_tournament_submit.animation";
    }
    
    protected String getDialogTitle() {
        return "success";
    }
    
    @Override
    protected String getLeftButtonTitle() {
        return "cancel";
    }
    
    @Override
    protected String getRightButtonTitle() {
    	return "submit";
    }
    
    protected DialogDelegate createDelegate() {
        return new OnlineTournamentSubmissionDialogDelegate();
    }
    
    @Override
    protected void dialogWillAppear() {
        super.dialogWillAppear();
    }
    
    public class OnlineTournamentSubmissionDialogDelegate extends DialogDelegate {
    	
    	private String email;
    	private String name;
    	private EditText textInputEmail;
    	private EditText textInputName;
    	
        protected AnimationSequence getCustomViewSequence(AnimationView animationView, AnimatedViewInfo slot, AnimationView subView, Animation subViewAnim) {
        	SetupDialog(subViewAnim);
            return subViewAnim.getSequence("content");
        }
      
        @Override
        protected EditText setupEditText(Dictionary prefs, AnimationView subView, AnimatedViewInfo slot) {
        	EditText edit = null;
        	if(slot.getIdentifier().equals("emailTextField")){
        		email = Preferences.getSharedPreferences().getString("userEmail");
        		textInputEmail = super.setupEditText(prefs, subView, slot);
        		textInputEmail.setText(email);
        		edit = textInputEmail;
        	}
        	else{
        		name = Preferences.getSharedPreferences().getString("userRealName");
        		textInputName = super.setupEditText(prefs, subView, slot);
        		textInputName.setText(name);
        		edit = textInputName;
        	}
        	
        	return edit;
        }
        
        @Override 
        protected void onTextFieldTextChanged(EditText edit, CharSequence s, int start, int before, int count) {
        	// The edited field is compared by identity with the stored email field; text from any
        	// other field goes to name.
        	if(edit == textInputEmail){
        		email = s.toString();
        	} else {
        		name = s.toString();
        	}
        }

    	private boolean validate(){
    		return 
    			email.length() >= 4 &&
    			email.indexOf('@') != -1 &&
    			email.indexOf('.') != -1 &&
    			name.length() >= 4;
    	}
    	
        public void rightButton(){
        	if(validate()){
        		Preferences.getSharedPreferences().set("userEmail", email);
        		Preferences.getSharedPreferences().set("userRealName", name);

        		// The stats increment and the preference saves happen before submitEntry, so they
        		// stay in place even if submission throws. The listed exceptions are only printed.
        		saveGame.gameData.stats.incrementEntryForOnlineTournament(tournament.getId());
        		dismiss();
	    		
	        	try {
					tournament.submitEntry(name, email, HumanPlayer.getSharedHumanPlayer().getName());
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
	        	
        	}        	
        	else{
            	AnimationDialog dlg = AnimationDialog.createDialog(saveGame, "Incorrect Information", "Please provide a valid email address and name", "We need this information so that we can contact you if you win", "ok", null);
        		dlg.show();
        	}
        }
        
        public void dismiss() {
            super.dismiss();
        }
    }
}
