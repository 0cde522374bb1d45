/*
 * Keeps an on-screen stack of invite views in step with the shared invite manager. The constructor
 * subscribes to the manager's added, removed and cleared notifications by method name, then shows
 * every pending invitation. stopDisplayingInvitations dismisses all views and unsubscribes. Each
 * view is placed below the previous one, so removing a view shifts the later views up.
 */
package com.welronix.pbachallenge.gameservices;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.gameservices.InviteManager.InvitationInfo;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.Director;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

public class InviteDisplayer {
    /**
     * Order matters: index 0 sits just under the top bar, and each later view sits below the one
     * before it.
     */
    private List<InviteView> invitationViews = new ArrayList<InviteView>();

    public final SaveGame saveGame;
    
    public InviteDisplayer(SaveGame game) {
        saveGame = game;

        NotificationCenter noteCenter = NotificationCenter.getDefaultCenter();
        noteCenter.addObserver(this, "inviteAdded", "PBAInviteManagerAdded", null);
        noteCenter.addObserver(this, "inviteRemoved", "PBAInviteManagerRemoved", null);
        noteCenter.addObserver(this, "invitesCleared", "PBAInviteManagerCleared", null);

        for(InvitationInfo info : InviteManager.getInviteManager().getPendingInvitations()) {
            addInvite(info);
        }
    }
    
    public void stopDisplayingInvitations() {
        for(InviteView view : invitationViews) {
            view.dismiss();
        }
        invitationViews.clear();

        NotificationCenter.getDefaultCenter().removeObserver(this);
    }

    private void inviteAdded(Notification note) {
        final InvitationInfo info = (InvitationInfo) note.getUserInfo().get(InviteManager.INVITATION_INFO_KEY);
        addInvite(info);

        // On the TV variant, a new invite is shown and then hidden again by a delayed main-thread
        // call with delay argument 10f. The invite stays pending in the manager; only its view
        // goes away.
        if (MainApplication.getMainApplication().isTVVariant()) {
            Director.runOnMainThread(new Runnable() {
                public void run() {
                    setInviteVisible(info.inviteID, false);
                }
            }, 10f);
        }
    }

    protected void addInvite(InvitationInfo info) {
        InviteView inviteView = new InviteView(saveGame, info);
        if(invitationViews.size() > 0) {
            inviteView.displayBelow(invitationViews.get(invitationViews.size() - 1));
        } else {
            inviteView.displayBelow(null);
        }
        invitationViews.add(inviteView);
    }

    private void inviteRemoved(Notification note) {
        InvitationInfo info = (InvitationInfo) note.getUserInfo().get(InviteManager.INVITATION_INFO_KEY);
        removeInvite(info);
    }

    protected void removeInvite(InvitationInfo info) {
        int size = invitationViews.size();
        int i;
        for(i = 0; i < size; i++) {
            InviteView view = invitationViews.get(i);
            // Matches by identity, so the info must be the same object the view was built with.
            if(view.getInvitationInfo() == info) {
                view.dismiss();
                invitationViews.remove(i);
                break;
            }
        }
        
        // After a removal at index i, views from i onward are re-anchored to the view now above
        // them. Example: with four views and index 1 removed, size becomes 3, and the views now at
        // 1 and 2 move below views 0 and 1. If nothing matched, i equals the old size and the loop
        // does not run.
        size--;
        for(; i < size; i++) {
            if(i > 0) {
                invitationViews.get(i).moveToBelow(invitationViews.get(i - 1));
            } else {
                invitationViews.get(i).moveToBelow(null);
            }
        }
    }
    
    private void invitesCleared(Notification note) {
        for(InviteView view : invitationViews) {
            view.dismiss();
        }
        invitationViews.clear();
    }
    
    /**
     * Looks the invite up in the manager by ID, and unknown IDs do nothing. A view is added or
     * removed only when visibility actually changes, so repeated calls have no further effect.
     */
    public void setInviteVisible(String inviteID, boolean visible) {
        InvitationInfo info = InviteManager.getInviteManager().getInfoForInvite(inviteID);
        if(info != null) {
            if(visible) {
                if (!isInviteVisible(inviteID)) {
                    addInvite(info);
                }
            } else if(!visible && isInviteVisible(inviteID)) {
                removeInvite(info);
            }
        }
    }
    
    private boolean isInviteVisible(String inviteID) {
        for(InviteView view : invitationViews) {
            if(view.getInvitationInfo().inviteID.equals(inviteID)) {
                return true;
            }
        }
        return false;
    }
}
