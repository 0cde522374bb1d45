/*
 * Carries out the shared LeaderboardsManager hooks against Google Play Games: showing a board,
 * submitting scores, reporting availability and fixed IDs, and loading scores centered on the
 * local player. Each loaded entry is wrapped in a GoogleScore, which freezes the buffer entry and
 * marks the local player's own row. Load results reach the listener on the main thread, except
 * when the client is not connected, in which case the failure is reported at once on the calling
 * thread.
 */
package com.welronix.pbachallenge.gameservices.google;

import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.welronix.util.ObjectUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.ArrayList;

public class LeaderboardsManager extends com.welronix.pbachallenge.gameservices.LeaderboardsManager {
	/**
	 * Play Games leaderboard ID returned by getMultiplayerLeaderboardIDI and used for loading
	 * multiplayer scores.
	 */
	private static final String TOTAL_MULTIPLAYER_SCORE_LEADERBOARD = "CgkI3Ynrh8ETEAIQAg";

	private static final String PERFECT_GAMES_PLAYED_LEADERBOARD = "CgkI3Ynrh8ETEAIQvwE";

	@Override
	protected void showLeaderboardI(final String leaderboardID) {
		// When signed out, the sign-in dialog is given a runnable that calls the shared static
		// showLeaderboard again with the same ID.
		if(!GoogleGameServicesInterface.getInstance().getSignedIn()){
			new GoogleSignInDialog().display(new Runnable() {
				public void run() {
					com.welronix.pbachallenge.gameservices.LeaderboardsManager.showLeaderboard(leaderboardID);
				}
			});
		}else{
			try{
				GoogleGameServicesInterface.showLeaderboards(leaderboardID);
			}catch (RuntimeException e) {
				AnimationDialog.showDialog(null, "Error", "You have been disconnected.", "Try again later", "OK", null);
			}
		}
	}

	@Override
	protected void submitScoreI(String leaderboardID, long formattedScore, final LeaderboardsCallback leaderboardsCallback) {
		// With no callback, submitScore is fire-and-forget and any RuntimeException is ignored.
		// With a callback, submitScoreImmediate is used so the outcome can be reported.
		if(leaderboardsCallback == null){
			try{
				Games.Leaderboards.submitScore(GoogleGameServicesInterface.getApiClient(), leaderboardID, formattedScore);
			}catch(RuntimeException e){}
		}else{
			try{
				PendingResult<Leaderboards.SubmitScoreResult> result = Games.Leaderboards.submitScoreImmediate(GoogleGameServicesInterface.getApiClient(), leaderboardID, formattedScore);
				result.setResultCallback(new ResultCallback<Leaderboards.SubmitScoreResult>(){
					public void onResult(Leaderboards.SubmitScoreResult result) {
						onScoreSubmitted(result.getStatus().getStatusCode(), result);
					};
					public void onScoreSubmitted(int statusCode, Leaderboards.SubmitScoreResult scoresResult) {
						// Success means STATUS_OK or status code 5. Any other code reports false.
						leaderboardsCallback.onComplete(statusCode == GamesStatusCodes.STATUS_OK || statusCode == 5);
					}
				});	
			}catch(RuntimeException e){
				leaderboardsCallback.onComplete(false);
			}catch(Exception e){
				leaderboardsCallback.onComplete(false);
			}
		}



	}

	@Override
	protected boolean getLeaderboardsAvailableI() {
		return GoogleGameServicesInterface.getInstance().getSignedIn();
	}

	@Override
	protected String getMultiplayerLeaderboardIDI() {
		return TOTAL_MULTIPLAYER_SCORE_LEADERBOARD;
	}

	@Override
	protected String getPerfectGamesLeaderboardIDI() {
		return PERFECT_GAMES_PLAYED_LEADERBOARD;
	}

	@Override
	protected String getLeaderboardsTypeI() {
		return "google";
	}

	@Override
	protected boolean getFixedPointScoresSupportedI() {
		return true;
	}

	@Override
	protected void loadLeaderboardScoresForMultiplayerResultsI(int scores, final com.welronix.pbachallenge.gameservices.LeaderboardsManager.ScoreLoadListener listener) {
		final GoogleApiClient gamesClient = GoogleGameServicesInterface.getApiClient();
		// When not connected, failure is reported at once on the calling thread, and no request is
		// made.
		if(!gamesClient.isConnected()){
			listener.scoresFailedToLoad();
		}else{
			final String currentPlayerID = Games.Players.getCurrentPlayerId(gamesClient);
			// The values 2 and 1 are passed as the time-span and collection arguments, and scores
			// caps how many entries are returned.
			PendingResult<Leaderboards.LoadScoresResult> result = Games.Leaderboards.loadPlayerCenteredScores(gamesClient, getMultiplayerLeaderboardID(), 2, 1, scores);
			ResultCallback<Leaderboards.LoadScoresResult> callback = new ResultCallback<Leaderboards.LoadScoresResult>() {
				public void onResult(Leaderboards.LoadScoresResult result){
					onLeaderboardScoresLoaded(result.getStatus().getStatusCode(), result.getLeaderboard(), result.getScores());
				}
				@SuppressWarnings("hiding")
				public void onLeaderboardScoresLoaded(final int statusCode, Leaderboard board, LeaderboardScoreBuffer buffer) {
					// The result list exists only for STATUS_OK, but the buffer is closed in every
					// case.
					ArrayList<Score> results = null;
					if(statusCode == GamesStatusCodes.STATUS_OK){
						results = new ArrayList<Score>();
					}
					if(results != null){
						// Each entry is wrapped while the buffer is still open, because
						// GoogleScore freezes its entry. Closing the buffer first would leave
						// nothing to copy.
						for(LeaderboardScore bufferScore : buffer){
							Score score = new GoogleScore(bufferScore, currentPlayerID);
							results.add(score);
						}
					}
					buffer.close();
					final ArrayList<Score> list = results;
					// statusCode and the finished list are captured, so the listener is called on
					// the main thread with exactly one of scoresLoaded or scoresFailedToLoad.
					Director.runOnMainThread(new Runnable() {
						public void run() {
							Log.d("leaderboardScoresLoaded(%d)", statusCode);
							if(statusCode == GamesStatusCodes.STATUS_OK){
								listener.scoresLoaded(list);
							}else{
								listener.scoresFailedToLoad();
							}
						}
					});
				}
			};
			result.setResultCallback(callback);
		}
	}

	private static class GoogleScore implements Score {
		private LeaderboardScore wrappedScore;
		private RemoteParticipant participant;
		@SuppressWarnings("hiding")
		private String playerID;
		private boolean isMe;

		public GoogleScore(LeaderboardScore score, String currentPlayerID){
			// freeze() makes a copy that outlives buffer.close(), so the getters below keep
			// working after the load callback ends.
			wrappedScore = score.freeze();
			Player player =  score.getScoreHolder();
			playerID = player == null ? null : player.getPlayerId();
			// A row is the local player's only when its holder ID equals currentPlayerID. A null
			// currentPlayerID marks no row. For the local row, the name comes from the current
			// player, falling back to "Me" if that lookup throws, and no icon URI is given.
			if(currentPlayerID != null && ObjectUtil.isEqual(playerID, currentPlayerID)){
				isMe = true;
				String myGoogleName = "Me";
				try{
					myGoogleName = Games.Players.getCurrentPlayer(GoogleGameServicesInterface.getApiClient()).getDisplayName();
				}catch(Exception e){
					Log.e("Unable to get current player's name", e);
				}
				participant = new RemoteParticipant(myGoogleName, null);
			}else {
				// Other rows use the holder's display name and icon URI as reported by the
				// leaderboard entry.
				participant = new RemoteParticipant(score.getScoreHolderDisplayName(), score.getScoreHolderIconImageUri());
			}
		}
		public long getRank() {
			return wrappedScore.getRank();
		}

		public String getDisplayScore() {
			return wrappedScore.getDisplayScore();
		}

		public long getRawScore() {
			return wrappedScore.getRawScore();
		}

		public RemoteParticipant getScoreHolder() {
			return participant;
		}

		public String getScoreHolderPlayerID() {
			return playerID;
		}

		public boolean isLocalPlayerScore() {
			return isMe;
		}

	}
}
