/*
 * Fills a tournament detail panel in a menu animation and handles entering that tournament. The
 * panel shows the venue, best result, star, format, up to three payouts, the challenge reward, and
 * the enter and leaderboard buttons. setTournament stores the animation and tournament and
 * rebuilds every label; the inner delegate's button handlers read that same tournament field.
 * Entering hides the main menu and waits for the PBMainMenuViewDidDisappear notification. Once it
 * arrives, the code resumes or overviews the current tournament, starts a new one, or restores the
 * menu when a different game is already in progress.
 */
package com.welronix.pbachallenge.ui.navcontent;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameControllerFactory;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.game.data.Tournament.RewardDescription;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.gameservices.LeaderboardsManager;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.ForfeitGameMessage;
import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.ui.TournamentOverviewScreen;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.TournamentResultManager;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.StringUtils;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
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

import java.util.List;

public class TournamentInfo {
	
	private static final String PLACEHOLDER_STAR_IMAGE = "star_gold_large.ctx";
	private Animation animation;
	private Tournament tournament;
	private TournamentInfoAnimationDelegate delegate = new TournamentInfoAnimationDelegate();
	/**
	 * Three reusable payout sub-animations, loaded on first setup and kept across tournaments;
	 * slot i backs the view whose identifier is payoutAmount followed by i.
	 */
	private Animation[] payoutAnimations = new Animation[3];
	private MenuView view;
	
	public TournamentInfo(MenuView view) {
		this.view = view;
		// The delegate is bound to the menu's focus layer at construction, before any panel views
		// are built.
		delegate.setFocusLayer(view.getMenuFocusLayer());
	}
	public AnimationView.Delegate getDelegate() {
		return delegate;
	}
	
	public void setTournament(Animation newAnimation, Tournament newTournament) {
		animation = newAnimation;
		tournament = newTournament;
		
		setupTournamentInfo();
	}
	
	private void setupTournamentInfo() {
		// The venue lookup may give null, in which case the scene keeps its current location.
		Location loc = Location.getLocation(tournament.getVenue());
		if (loc != null)
			view.saveGame.gameScene.setLocation(loc);
        AnimationSequence sequence = animation.getSequence("slideout_tourneyInfo");
        AnimationUtils.setProperty(animation, sequence, "tourneyLocation", Property.TEXT, tournament.getLocation());
        // Best Result
        String tournamentIdentifier = tournament.getIdentifier();
        TournamentResultManager results = view.saveGame.tournamentResults;
        String resultString = "";
        int place = results.getBestPlace(tournamentIdentifier);
        int score = results.getBestScore(tournamentIdentifier);
        int rounds = results.getBestRounds(tournamentIdentifier);
        // The average is rounded to tenths: score 650 over 3 rounds gives 6500/3 ≈ 2166.67, which
        // rounds to 2167, times 0.1 ≈ 216.7, shown as "1st Place, 216.7 Avg" for place 1. With no
        // rounds the label stays empty, which also avoids a division by zero.
        if (rounds > 0) {
            float avgScore = Math.round(((float) score * 10) / rounds) * 0.1f;
            resultString = place + StringUtils.getOrdinalSuffix(place) + " Place, " + avgScore + " Avg";
        }
        AnimationUtils.setProperty(animation, sequence, "bestResultText", Property.TEXT, resultString);
        String starImage = tournament.getStarState(view.saveGame).getImageName();
        // The star image is registered as a substitute for the placeholder before it is set as the
        // image name, so the panel's placeholder star shows this tournament's star state.
        AnimationUtils.addSubstituteImage(animation, PLACEHOLDER_STAR_IMAGE, starImage);
        AnimationUtils.setProperty(animation, sequence, "starImage", Property.IMAGE_NAME, starImage);
        
        AnimationUtils.setProperty(animation, sequence, "tourneyDescription", Property.TEXT, tournament.getDescription());
        // A 3-game elimination event with 7 opponents reads "3 Game Elimination | 8 Bowlers", and
        // a single game reads "1 Game | 8 Bowlers"; the bowler count adds one for the player.
        String formatString = tournament.getNumberOfGames() + " Game ";
        if (tournament.getNumberOfGames() > 1){
            switch(tournament.getType()){
            case ELIMINATION:
                formatString += "Elimination | "; 
                break;
            case SCORE:       
                formatString += "Pinfall | ";
        }
        }else{
            formatString += "| ";
        }
        
        formatString += (tournament.getNumberOfOpponents() + 1) + " Bowlers";
		
        AnimationUtils.setProperty(animation, sequence, "tourneySpecs", Property.TEXT, formatString);
        
        List<RewardDescription> rewards = tournament.getRewardDescriptions();
        // Each of the three slots is filled and shown (alpha 1) when a reward exists at its index,
        // and hidden (alpha 0) otherwise; with two rewards, slots 0 and 1 show and slot 2 is
        // hidden.
        for (int i = 0; i < payoutAnimations.length; i++) {
        	if (payoutAnimations[i] == null)
        		payoutAnimations[i] = Animation.load("payoutAmount.animation", true);
        	// The payout sequence has the same name as the identifier prefix.
        	AnimationSequence payoutSequence = payoutAnimations[i].getSequence(delegate.PAYOUT_VIEW_IDENTIFIER_PREFIX);
        	if (rewards.size() > i) {
        		AnimationUtils.setProperty(animation, sequence, delegate.PAYOUT_VIEW_IDENTIFIER_PREFIX + i, Property.COLOR_ALPHA, 1.0f);
        		RewardDescription reward = rewards.get(i);
        		AnimationUtils.setProperty(payoutAnimations[i], payoutSequence, "placeText", Property.TEXT, reward.conditionDescription);
        		AnimationUtils.setProperty(payoutAnimations[i], payoutSequence, "rewardAmt", Property.TEXT, reward.rewardDescription);
        	}
        	else {
        		AnimationUtils.setProperty(animation, sequence, delegate.PAYOUT_VIEW_IDENTIFIER_PREFIX + i, Property.COLOR_ALPHA, 0.0f);
            }
        }
        
        AnimationUtils.setProperty(animation, sequence, "challengeDescription", Property.TEXT, tournament.getChallengeDescription());
        // The challenge amount and icon are set on the challengeReward sub-view; any reward type
        // other than tickets, energy or pins falls back to text_exp.ctx.
        AnimationUtils.setProperty(animation, "challengeReward", "rewardAmt", Property.TEXT, String.valueOf(tournament.getChallengeRewardAmount()));
        String imageName;
        switch (tournament.getChallengeRewardType())
        {
        	case TICKETS:
        		imageName = "currency_ticket_small.ctx";
        		break;
        	case ENERGY:
        		imageName = "energy_bolt.ctx";
        		break;
        	case PINS:
        		imageName = "currency_pin_small_rotated.ctx";
        		break;
        	default:
        		imageName = "text_exp.ctx";
        		break;
        }
        AnimationUtils.setProperty(animation, "challengeReward", "rewardType", Property.IMAGE_NAME, imageName);
        
        // A completed challenge hides the reward and shows the completion text in its place.
        boolean challengeComplete = results.getChallengeComplete(tournamentIdentifier);
        AnimationUtils.setProperty(animation, sequence, "challengeReward", Property.COLOR_ALPHA, challengeComplete ? 0f : 1f);
        AnimationUtils.setProperty(animation, sequence, "completeText", Property.COLOR_ALPHA, challengeComplete ? 1f : 0f);
        
        boolean hasLeaderboard = tournament.getLeaderboardID() != null;
        
        // The enter button's static config is read, edited and written back. Its nextUp goes to
        // button_plus2 when there is no leaderboard button to move to. Its title reads RESUME only
        // when this exact tournament object is the one in progress.
        Dictionary config = sequence.getStaticConfig(animation.getView("buttonEnter"));
		config.put("nextUp", hasLeaderboard ? "button_leaderboards_sm" : "button_plus2");
        config.put("title", tournament == view.saveGame.gameStates.getCurrentTournament() ? "RESUME" : "ENTER");
		sequence.setStaticConfig(config, animation.getView("buttonEnter"));
		
		// Without a leaderboard ID the leaderboard button stays in the layout but is made fully
		// transparent.
		AnimationUtils.setProperty(animation, sequence, "button_leaderboards_sm", Property.COLOR_ALPHA, hasLeaderboard ? 1f : 0f);
    }
	
	/**
	 * Serves the shared payout animations, builds the leaderboard button, and hosts the button
	 * handlers, which read the outer tournament and view.
	 */
	private class TournamentInfoAnimationDelegate extends AnimationDelegate {
		
		private static final String PAYOUT_VIEW_IDENTIFIER_PREFIX = "payoutAmount";

        @Override
        protected Animation getCustomViewAnimation(AnimationView animationView, AnimatedViewInfo animatedView, AnimationView parentAnimationView,
                String customViewName) {
        	Animation viewAnimation;
            String identifier = animatedView.getIdentifier();
            if (identifier.startsWith(PAYOUT_VIEW_IDENTIFIER_PREFIX)) {
            	// The identifier suffix is the slot index, so "payoutAmount2" maps to
            	// payoutAnimations[2]; the suffix must parse as a number from 0 to 2.
            	int index = Integer.parseInt(identifier.substring(PAYOUT_VIEW_IDENTIFIER_PREFIX.length()));
            	viewAnimation = payoutAnimations[index];
            }
            else
            	viewAnimation = super.getCustomViewAnimation(animationView, animatedView, parentAnimationView, customViewName);
            return viewAnimation;
        }

        @Override
        protected View createCustomView(String customViewName, Dictionary userInfo, AnimationView animationView, AnimatedViewInfo animatedView) {
            // Only the view identified as button_leaderboards_sm (case-insensitive) gets a
            // hand-built button wired to leaderboards(); all other views use the base delegate.
            return animatedView.getIdentifier().equalsIgnoreCase("button_leaderboards_sm") ? makeButton("button_leaderboards_sm.animation",  "button_leaderboards_sm.ctx",  "button_leaderboards_sm_basic.ctx",  "button_leaderboards_sm_down.ctx",  "button_leaderboards_sm_down_basic.ctx",  "leaderboards") :
            	super.createCustomView(customViewName, userInfo, animationView, animatedView);
        }

        @Override
        public void updateCustomView(String type, Dictionary properties, AnimationView animationView, AnimatedViewInfo animatedView, View view) {
        	// The base update is skipped for the hand-built leaderboard button, so it is left as
        	// makeButton configured it.
        	if (!animatedView.getIdentifier().equalsIgnoreCase("button_leaderboards_sm"))
        		super.updateCustomView(type, properties, animationView, animatedView, view);
        }

        private View makeButton(String animation_file, String original_button_sm_name, String new_button_sm_name, String original_button_sm_down_name, String new_button_sm_down_name, String method) {
        	View custom_view;
        	Animation animation = Animation.load(animation_file, true);
        	// Without Google game services, the normal and pressed images are swapped for their
        	// basic variants and set on the up and down states.
        	if (!MainApplication.getMainApplication().hasGoogleGameServices()) {
        		AnimationUtils.addSubstituteImage(animation, original_button_sm_down_name, new_button_sm_down_name);
        		AnimationUtils.addSubstituteImage(animation, original_button_sm_name, new_button_sm_name);
        		AnimationUtils.setProperty(animation, "up", "button", Property.IMAGE_NAME, new_button_sm_name);
        		AnimationUtils.setProperty(animation, "down", "button", Property.IMAGE_NAME, new_button_sm_down_name);
        	}
            // The button calls the method named by the method argument on this delegate when
            // pressed.
            custom_view = new AnimationButton(animation);
            ((AnimationButton)custom_view).setTarget(this, method);
            return custom_view;
        }

        @SuppressWarnings("unused")
		private void enterTourney() {
        	SoundManager.playConfirm();
			// If the venue loader needs a download it is handed this delegate and the name
			// enterTourney to call back later. Otherwise entry goes ahead only when no forfeit is
			// needed or the current game is forfeited.
			if (VenuePackageLoader.getInstance().promptToDownloadIfRequiredThenCall(view.saveGame, Location.getLocation(tournament.getVenue()), this, "enterTourney"))
				;
			else if (ForfeitGameMessage.startingGameRequiresForfeit(view.saveGame, tournament) == false || ForfeitGameMessage.forfeitGame(view.saveGame)) {
				view.saveGame.gameScene.getMainMenu().setInteractionEnabled(false); // Prevent clicking the menu before it has a chance to animate off the screen

				// Temporarily remove the default focus so we don't get focus sounds while the menu is animating
				FocusLayer layer = FocusManager.getSharedManager().getCurrentLayer();
				layer.setDefaultFocus(null);
				layer.setFocus((FocusableItem)null, FocusDisplayer.NavigationType.PROGRAMMATIC);
				
				view.saveGame.gameScene.getMainMenu().setOnScreen(false);
				// The tournament is started only after the main menu reports it has disappeared,
				// in startTournamentAfterMenuClosed.
				NotificationCenter.getDefaultCenter().addObserver(this, "startTournamentAfterMenuClosed", "PBMainMenuViewDidDisappear", null);
				view.saveGame.gameScene.getAlley().waitAlleyLoaded(); // Start loading the scene in the background while the menu animates away
			}
        }

        @SuppressWarnings("unused")
		private void leaderboards() {
            if (tournament.getLeaderboardID() != null) {
            	Analytics.logEvent("Button Tapped", tournament.getIdentifier(), "tournament");

                LeaderboardsManager.showLeaderboard(tournament.getLeaderboardID());
            }
        }
        
        private void startTournamentAfterMenuClosed(Notification note) {
			// Interaction is restored and the observer removed, so later menu disappearances do
			// not start the tournament again.
			view.saveGame.gameScene.getMainMenu().setInteractionEnabled(true);
			NotificationCenter.getDefaultCenter().removeObserver(this, "PBMainMenuViewDidDisappear", null);

			// There are three cases. If this tournament is already current, its game in progress
			// resumes or its overview opens. If another game is in progress, the menu returns.
			// Otherwise a new tournament game state is created and registered.
			GameState currentGame = view.saveGame.gameStates.getCurrentState();
			if (view.saveGame.gameStates.getCurrentTournament() == tournament){
				if (view.saveGame.gameStates.getCurrentGame() != null){
					tryStartingGameInProgress(currentGame);
				}
				else
					Director.getCurrentScene().addSubview(new TournamentOverviewScreen(currentGame));
			}
			else if (currentGame != null) {
				// Can't start a tournament if a game is already in progress
				view.saveGame.gameScene.getMainMenu().setOnScreen(true);
			}
			else {
				GameState gameToStart = new GameState(view.saveGame, new GameSeries.TournamentGameSeries(view.saveGame, tournament));
		        // If the new state cannot be registered as current, the menu comes back and the
		        // unused state is discarded.
		        if (view.saveGame.gameStates.addCurrentState(gameToStart)) {
			    Director.getCurrentScene().addSubview(new TournamentOverviewScreen(gameToStart));
		        }
		        else {
					view.saveGame.gameScene.getMainMenu().setOnScreen(true);
					gameToStart.discardWithoutUsing(view.saveGame);
		        }
			}
        }
        
        private void tryStartingGameInProgress(GameState state) {
			// When no controller exists for the saved state, the menu is shown again instead.
			GameController controller = GameControllerFactory.getCurrentGameController(state);
			if (controller != null)
				view.saveGame.gameScene.setController(controller);
			else
				view.saveGame.gameScene.getMainMenu().setOnScreen(true);
		}
	}
}
