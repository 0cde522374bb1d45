/*
 * Shows one multiplayer invitation as an animated banner in the key window, with the inviter's
 * name and picture filled in from the participant. It plays the in sequence when created and the
 * out sequence on dismiss, then removes itself from its parent when out finishes. Its vertical
 * position comes from the view above it: displayBelow places it at once, and moveToBelow animates
 * it over the out sequence's duration.
 */
package com.welronix.pbachallenge.gameservices;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.RemotePlayer;
import com.welronix.pbachallenge.gameservices.InviteManager.InvitationInfo;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.PlayerImageView;
import com.welronix.pbachallenge.ui.TopBar;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Point;

public class InviteView extends View {
    private SaveGame saveGame;
    private InvitationInfo invite;
    private AnimationView animationView;
    private RemotePlayer player;
    private Animation animation;
    private float targetY;
    
    private InviteViewAnimationDelegate delegate;
    
    public InviteView(SaveGame saveGame, InvitationInfo invite) {
        this.saveGame = saveGame;
        this.invite = invite;
        
        animation = Animation.load("multiplayerInvite.animation", true);

        animationView = new AnimationView();
        delegate = new InviteViewAnimationDelegate();
        animationView.setDelegate(delegate);
        
        player = new RemotePlayer(saveGame, invite.participant);
        
        // Sets the name text on the animation before the in sequence is attached to the animation
        // view.
        configureSequence();
        
        animationView.setSequence(animation.getSequence("in"));

        addSubview(animationView);
        sizeToFit();
    }
    
    private void configureSequence() {
        AnimationUtils.setProperty(animation, "multiplayerInvite", "multiplayerInviteName", AnimationSequence.Property.TEXT, player.getName());
    }
    
    /**
     * Supplies the custom picture view and reacts to the end of the out sequence. declineInvite
     * and acceptInvite hand the invite ID to the multiplayer manager and the main application.
     */
    private class InviteViewAnimationDelegate extends AnimationDelegate {
        private PlayerImageView playerImageView;
        
        @Override
        public View willLoadView(AnimationView animationView, AnimatedViewInfo animatedViewInfo) {
            if (animatedViewInfo.getIdentifier().equals("multiplayerInvitePicture")) {
                // Created once and reused, so loading the picture slot again returns the same
                // view.
                if (playerImageView == null) {
                    playerImageView = new PlayerImageView();
                    playerImageView.setPlayer(player);
                }
                return playerImageView;
            } else {
                return super.willLoadView(animationView, animatedViewInfo);
            }
        }
        private void declineInvite() {
                        MultiplayerManager.getMultiplayerManager().declineInvitation(invite.inviteID);
        }
        private void acceptInvite() {

                        MainApplication.getMainApplication().acceptMultiplayerGameInvite(saveGame, invite.inviteID, true, false);
        }
        
        @Override
        public void didFinishSequence(AnimationView animationView, AnimationSequence sequence) {
            if (sequence.getName().equals("out")) {
                InviteView.this.removeFromParent();
            }
        }
    }
    
    /**
     * Y just below this view: its target top plus its height.
     */
    private float getNextY() {
        return targetY + getHeight();
    }
    
    public void displayBelow(InviteView above) {
        updateTarget(above);
        setPosition(0f, targetY);
        Director.getKeyWindow().addSubview(this);
    }
    
    /**
     * With no view above, the banner starts at the top bar's touch-area height. For example, a
     * height of 44 puts the first banner at y 44, and if it is 60 tall, the second lands at 104.
     */
    private void updateTarget(InviteView above) {
        if(above != null) {
            targetY = above.getNextY();
        } else {
            targetY = TopBar.getSharedTopBar().getTouchAreaHeight();
        }
    }

    public void moveToBelow(InviteView above) {
        // Clears any running move so that a new re-anchor does not compete with an earlier one.
        removeAllActions();
        updateTarget(above);
        
        addAction(new MoveAction(this, animation.getSequence("out").getDuration(), new Point(0f, targetY)));
    }
    
    public void dismiss() {
        // Disables touches first so the banner cannot be tapped while it animates out.
        setInteractionEnabled(false);
        animationView.setSequence(animation.getSequence("out"));
    }

    public InvitationInfo getInvitationInfo() {
        return invite;
    }
}
