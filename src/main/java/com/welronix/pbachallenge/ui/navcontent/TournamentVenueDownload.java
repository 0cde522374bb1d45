/*
 * Shows a download panel for a tournament's venue and redisplays the tournament list once that
 * venue can be loaded. Construction and reconfigure set the venue image and name and subscribe to
 * PBAVenueLoadFinished. If the loader can already load the venue, they post a main-thread task
 * that runs the same completion. Completion redisplays the list and unsubscribes, which is why
 * reconfigure subscribes again; deactivate also unsubscribes.
 */
package com.welronix.pbachallenge.ui.navcontent;

import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.dialogs.VenueDownloadingDialog;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.navmenus.TournamentList;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.view.Scene;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class TournamentVenueDownload {
	
	private AnimationDelegate delegate = new TournamentVenueDownloadAnimationDelegate();
	private final SaveGame saveGame;
	private Animation animation;
	private Tournament tournament;
	private Location location;
	private TournamentList	tournamentList;
	
	public TournamentVenueDownload(SaveGame saveGame, Animation anAnimation, Tournament theTournament, TournamentList theTournamentList) {
		this.saveGame = saveGame;
		animation = anAnimation;
		tournament = theTournament;
		location = Location.getLocation(tournament.getVenue());
        setupAnimation();
		
        // Buttons built by the delegate target this object, which holds the downloadvenue handler.
        delegate.setButtonTarget(this);
		
		NotificationCenter.getDefaultCenter().addObserver(this, "loadFinished", "PBAVenueLoadFinished", null);
		// The list is assigned before the load check, whose completion calls redisplayTournament
		// on it.
		tournamentList	= theTournamentList;
		completeLoadLaterIfAlreadyCompleted();
	}
	
	public void reconfigure(Tournament theTournament) {
		tournament = theTournament;
		location = Location.getLocation(tournament.getVenue());
		NotificationCenter.getDefaultCenter().addObserver(this, "loadFinished", "PBAVenueLoadFinished", null);
		completeLoadLaterIfAlreadyCompleted();
        setupAnimation();
	}
	
	public void deactivate(){
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBAVenueLoadFinished", null);
	}
	
	private void completeLoadLaterIfAlreadyCompleted() {
		// Posting defers completion until after the caller returns. It passes a null note, which
		// loadFinished accepts without matching a location.
		if (VenuePackageLoader.getInstance().canLoadLocation(location)) {
			Director.runOnMainThread(new Runnable() {
				public void run() {
					loadFinished(null);
				}
			});
		}
	}
	
    private void setupAnimation() {
    	GameScene scene = getGameScene();
    	if(scene != null)
    		scene.setLocation(location);
        AnimationSequence sequence = animation.getSequence("slideout_downloadVenue");
        // The venue's quickplay image replaces the placeholder chameleon image in the panel.
        String replacementImage = location.getQuickplayImageName();
        AnimationUtils.addSubstituteImage(animation, "location_quickplay_chameleon.ctx", replacementImage);
        AnimationUtils.setProperty(animation, sequence, "itemImage", Property.IMAGE_NAME, replacementImage);
        AnimationUtils.setProperty(animation, sequence, "venuename", Property.TEXT, location.getName());
    }
    
    private GameScene getGameScene() {
        Scene scene = Director.getCurrentScene();
        // Gives null when the current scene is not a GameScene, and setupAnimation then skips
        // setting the location.
        if (scene instanceof GameScene)
        	scene = (GameScene)scene;
        else
        	scene = null;

        return (GameScene)scene;
    }
	
	public AnimationView.Delegate getDelegate() {
		return delegate;
	}
	
	@SuppressWarnings("unused")
	private void downloadvenue() {
		// Starts the download and opens a VenueDownloadingDialog for the venue; completion later
		// arrives through PBAVenueLoadFinished.
		VenuePackageLoader.getInstance().download(location);
		new VenueDownloadingDialog(saveGame, location, null, null).display();
	}
	
	private void loadFinished(Notification note) {
		// Notifications for other venues are ignored; the location check compares objects by
		// identity.
		if (note == null || note.getUserInfo().get("location") == location){
			tournamentList.redisplayTournament();
			NotificationCenter.getDefaultCenter().removeObserver(this, "PBAVenueLoadFinished", null);
		}
	}

	
	private class TournamentVenueDownloadAnimationDelegate extends AnimationDelegate {
		@Override
		protected FocusableItem updateFocusItem(AnimationView animationView, AnimatedViewInfo animatedView, View view, Dictionary userInfo,
				FocusableItem focusItem, String customViewName) {
			// The download button's focus item is replaced by one that redirects focus away when
			// the venue is already loadable.
			if (animatedView.getIdentifier().equals("button_downloadfree") && !(focusItem instanceof DownloadFreeButtonFocusItem))
				focusItem = new DownloadFreeButtonFocusItem("button_downloadfree");
			return super.updateFocusItem(animationView, animatedView, view, userInfo, focusItem, customViewName);
		}
	}

	private class DownloadFreeButtonFocusItem extends ButtonFocusLeaf {

		public DownloadFreeButtonFocusItem(String identifier) {
			super(identifier);
		}
		
		protected void gainedFocus() {
			if (VenuePackageLoader.getInstance().canLoadLocation(location))
			{
				// The location can be loaded immediately -- move focus to the enter button
				FocusableItem itemToFocus = layer.getFocusItem("buttonEnter");
				// Falls back to the menu list group when the layer has no enter button item.
				if (itemToFocus == null)
					itemToFocus = layer.getFocusItem("menuListGroup");
				layer.setFocus(itemToFocus, FocusDisplayer.NavigationType.PROGRAMMATIC);
			}
			super.gainedFocus();
		}
	}
}
