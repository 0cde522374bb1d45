/*
 * Drives two radio buttons in a multiplayer setup animation that let the player choose whether
 * automatch shows them anonymously or by full name and picture. As updateCustomView binds each
 * button view by identifier, it keeps a reference and sets its selection from the
 * automatchIdentification preference. The full-name button previews the shared human player's
 * image and name, refreshed when that player posts profileImageChanged or nameChanged. The
 * fullname and anon actions write the preference and record that the choice was made.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.system.Preferences;
import com.welronix.ui.Image;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationUtils;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class MultiplayerIdentificationAnimationDelegate extends AnimationDelegate {

	private PBAAnimationButton anonymous;
	private PBAAnimationButton fullName;
	private Image playerImage;
	
	public MultiplayerIdentificationAnimationDelegate(){
		super();
		NotificationCenter.getDefaultCenter().addObserver(this, "updatePicture", "profileImageChanged", HumanPlayer.getSharedHumanPlayer());
		NotificationCenter.getDefaultCenter().addObserver(this, "updateName", "nameChanged", HumanPlayer.getSharedHumanPlayer());
	}
	
	@Override
	public void updateCustomView(String className, Dictionary userInfo,
			AnimationView animation, AnimatedViewInfo info, View view) {
		super.updateCustomView(className, userInfo, animation, info, view);
		String id = info.getIdentifier();
		if (id.contains("anon")){
			anonymous = (PBAAnimationButton)view;
			anonymous.setBehavior(AbstractButton.Behavior.RADIO);
			// Both buttons read the same preference with opposite sense, so exactly one starts
			// selected: false selects anonymous, true selects full name.
			anonymous.setSelected(!getValue());
			anonymous.setTitle("Anonymous");
			String player1Picture = "profileImage_P1.ctx";
			// The anonymous preview swaps the profile image for a fixed picture and shows a fixed
			// placeholder name instead of the real player.
			AnimationUtils.addSubstituteImage(anonymous.getAnimation(), "profileImage.ctx", player1Picture);
			AnimationUtils.setPropertyInAllSequences(anonymous.getAnimation(), "name", AnimationSequence.Property.TEXT, "Player 19736");
			AnimationUtils.setPropertyInAllSequences(anonymous.getAnimation(), "profileImage", AnimationSequence.Property.IMAGE_NAME, player1Picture);
			
		}
		else if (id.contains("fullname")){
			fullName = (PBAAnimationButton)view;
			fullName.setBehavior(AbstractButton.Behavior.RADIO);
			fullName.setSelected(getValue());
			fullName.setTitle("Full Name and Picture");
			// Called here with null because notifications arriving before this button is bound
			// return early, so the current picture and name must be filled in now.
			updatePicture(null);
			updateName(null);
		}
	}

	private void updatePicture(Notification n){
		if (fullName == null) return;
		playerImage = HumanPlayer.getSharedHumanPlayer().getImage();
		AnimationUtils.addSubstituteImage(fullName.getAnimation(), "profileImage.ctx", playerImage.getImageName());
		AnimationUtils.setPropertyInAllSequences(fullName.getAnimation(), "profileImage", AnimationSequence.Property.IMAGE_NAME, playerImage.getImageName());
	}
	
	private void updateName(Notification n){
		if (fullName == null) return;
		AnimationUtils.setPropertyInAllSequences(fullName.getAnimation(), "name", AnimationSequence.Property.TEXT, HumanPlayer.getSharedHumanPlayer().getName());
	}
	
	protected boolean getValue(){
		return Preferences.getSharedPreferences().getBoolean("automatchIdentification");
	}
	
	protected void setValue(boolean enable){
		Preferences.getSharedPreferences().set("automatchIdentification", enable);
		// Set on either choice, independent of which value was stored.
		Preferences.getSharedPreferences().set("promptedAutomatchIdentification", true);
	}
	
	// Button actions, invoked by name.
	private void fullname(){
		setValue(true);
	}
	
	private void anon(){
		setValue(false);
	}
	
}
