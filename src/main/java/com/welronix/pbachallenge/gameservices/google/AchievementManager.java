/*
 * Implements achievements on Google Play Games services. Incremental progress is sent as
 * increments against a cache of current steps, loaded from the service on first use. Requests that
 * arrive before the load, while signed out, or while the same achievement has a request in flight
 * are queued and replayed when a load or update callback finishes. Unlocks are requested once per
 * achievement per instance, and achievements unlocked on other devices can be reconciled against
 * the service's loaded state.
 */
package com.welronix.pbachallenge.gameservices.google;

import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.achievement.Achievements.LoadAchievementsResult;
import com.google.android.gms.games.achievement.Achievements.UpdateAchievementResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class AchievementManager extends com.welronix.pbachallenge.gameservices.AchievementManager {

	/**
	 * Last known steps per incremental achievement, filled by the load and updated after each
	 * successful increment; a missing entry counts as zero.
	 */
	private HashMap<String, Integer> currentProgress = new HashMap<String, Integer>();
	/**
	 * IDs with an increment in flight; while an ID is here, new progress for it is queued instead
	 * of sent.
	 */
	private HashSet<String> pendingItems = new HashSet<String>();
	private HashSet<String> unlockedThisSession = new HashSet<String>();
	/**
	 * Queued requests, each a dictionary with "id" and "progress" keys holding the target value,
	 * not a delta.
	 */
	private ArrayList<Dictionary> pendingCommands = new ArrayList<Dictionary>();

	/**
	 * achievementsLoading stops a second load while one is pending; achievementsLoaded is set by a
	 * successful load and never cleared.
	 */
	private boolean achievementsLoading;
	private boolean achievementsLoaded;

	public AchievementManager() {
		NotificationCenter.getDefaultCenter().addObserver(this, "authenticationChanged", ServicesManager.AUTHENTICATION_CHANGED_NOTIFICATION, null);
	}

	/**
	 * Clearing the loading flag on sign-out lets a later call start a new load after signing back
	 * in.
	 */
	private void authenticationChanged(Notification note) {
		if(!GoogleGameServicesInterface.getInstance().getSignedIn()) {
			achievementsLoading = false;
		}
	}

	@Override
	protected void setProgressI(final String identifier, final int progress, int max) {
		synchronized (AchievementManager.class) {
			if (!achievementsLoaded) {
				loadAchievements();
			}
			if (!achievementsLoaded || pendingItems.contains(identifier) || !GoogleGameServicesInterface.getInstance().getSignedIn()) {
				pendingCommands.add(Dictionary.dictionaryWithObjectsAndKeys(identifier, "id", progress, "progress"));
			} else {
				Integer progressObj = currentProgress.get(identifier);
				int current = progressObj != null ? progressObj : 0;

				// Progress only moves forward and the service gets the difference: with 3 cached,
				// a request for 5 sends an increment of 2, while a request for 3 or less sends
				// nothing.
				if (current < progress) {
					pendingItems.add(identifier);
					try {
						PendingResult<UpdateAchievementResult> pr = Games.Achievements.incrementImmediate(GoogleGameServicesInterface.getApiClient(), identifier, progress - current);
						pr.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {

							public void onResult(UpdateAchievementResult result) {
								onAchievementUpdated(result.getStatus().getStatusCode(), result.getAchievementId());
							}

							public void onAchievementUpdated(int statusCode, String achievementId) {
								synchronized (AchievementManager.class) {
									if (statusCode == GamesStatusCodes.STATUS_OK || statusCode == GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED) {
										// The requested target is cached; on a failed status the
										// cache is left unchanged, so a later request resends the
										// full difference.
										currentProgress.put(achievementId, progress);
									}
									pendingItems.remove(achievementId);
								}
								// The ID was freed just above, so a queued value for it can now be
								// sent.
								runPendingCommands();
							}

						});
					} catch (RuntimeException e) {
						// If the call throws, the request is queued again and the ID freed so a
						// later replay retries it.
						pendingCommands.add(Dictionary.dictionaryWithObjectsAndKeys(identifier, "id", progress, "progress"));
						pendingItems.remove(identifier);
					}
				}
			}
		}
	}

	private synchronized void loadAchievements() {
		if (!achievementsLoaded && !achievementsLoading && GoogleGameServicesInterface.getInstance().getSignedIn()) {
			try {
				achievementsLoading = true;
				PendingResult<LoadAchievementsResult> pr = Games.Achievements.load(GoogleGameServicesInterface.getApiClient(), false);
				pr.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {

					public void onResult(LoadAchievementsResult result) {
						onAchievementsLoaded(result.getStatus().getStatusCode(), result.getAchievements());
					}

					public void onAchievementsLoaded(int statusCode, AchievementBuffer data) {
						synchronized (AchievementManager.class) {
							achievementsLoading = false;
							if (statusCode == GamesStatusCodes.STATUS_OK) {
								achievementsLoaded = true;
								int count = data.getCount();
								for (int i = 0; i < count; i++) {
									Achievement achievement = data.get(i);
									if (achievement.getType() == Achievement.TYPE_INCREMENTAL) {
										currentProgress.put(achievement.getAchievementId(), achievement.getCurrentSteps());
									}
								}
								// A failed status replays nothing and leaves achievementsLoaded
								// false, so the next setProgressI tries the load again.
								runPendingCommands();
							}
							// The buffer is closed whatever the status, after the loop has read
							// it.
							data.close();
						}
					}

				});
			} catch (IllegalStateException ignored) {
				// Resetting the flag when the request can't be made lets a later call try again.
				achievementsLoading = false;
			} catch (SecurityException ignored) {
				achievementsLoading = false;
			}
		}
	}

	private void runPendingCommands() {
		synchronized (AchievementManager.class) {
		if (achievementsLoaded && GoogleGameServicesInterface.getInstance().getSignedIn()) {
			ArrayList<Dictionary> runNow = new ArrayList<Dictionary>();
			// Picks at most one command per ID not in flight and marks it, so duplicates stay
			// queued: 4 then 6 queued for one ID sends 4 now and 6 after its callback.
			for (Dictionary command : pendingCommands) {
				String identifier = command.getString("id");
				if (!pendingItems.contains(identifier)) {
					runNow.add(command);
					pendingItems.add(identifier);
				}
			}
			pendingCommands.removeAll(runNow);
			for (Dictionary command : runNow) {
				String identifier = command.getString("id");
				int progress = command.getInt("progress");
				// The mark is cleared just before setProgressI, which would otherwise treat the ID
				// as in flight and queue it again.
				pendingItems.remove(identifier);
				setProgressI(identifier, progress, 0);
			}
		}
		}
	}

	@Override
	protected void showAchievementsI() {

		if(!GoogleGameServicesInterface.getInstance().getSignedIn()) {
			new GoogleSignInDialog().display(new Runnable() {
				@Override
				public void run() {
					showAchievements();
				}
			});
		} else {
			try {
				GoogleGameServicesInterface.showAchievements();
			} catch (RuntimeException cantStartIt) {
				AnimationDialog.showDialog(null, "Error", "You have been disconnected.","Try again later", "OK", null);
			}
		}


	}

	@Override
	protected void unlockI(final String achievementID, final AchievementCallback achievementCallback) {
		if(GoogleGameServicesInterface.getInstance().getSignedIn()) {

			// Each ID is requested once per instance, and it is recorded as soon as the request is
			// made; repeats report success without calling the service.
			if(!unlockedThisSession.contains(achievementID)) {
				try {
					if(achievementCallback != null) {
						// With a callback, unlockImmediate is used so the status can be reported;
						// OK and already-unlocked both count as success.
						PendingResult<UpdateAchievementResult> pr = Games.Achievements.unlockImmediate(GoogleGameServicesInterface.getApiClient(), achievementID);

						pr.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
							public void onResult(UpdateAchievementResult result) {
								onAchievementUpdated (result.getStatus().getStatusCode(), result.getAchievementId());

							}

							public void onAchievementUpdated(int statusCode,
									String achievementId) {
								achievementCallback.onComplete(achievementID, statusCode == GamesStatusCodes.STATUS_OK
										|| statusCode == GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED);

							}
						});
						unlockedThisSession.add(achievementID);
						Log.tagD("Achievements", "Unlocking achievement %s", achievementID);
					} else {

						Games.Achievements.unlock(GoogleGameServicesInterface.getApiClient(), achievementID);

						unlockedThisSession.add(achievementID);

						Log.tagD("Achievements", "Unlocking achievement %s", achievementID);
					}
				} catch (RuntimeException ignored) {
					if(achievementCallback != null) {
						achievementCallback.onComplete(achievementID, false);
					}
				}
			} else if(achievementCallback != null) {
				achievementCallback.onComplete(achievementID, true);
			}

		} else {

			Log.tagD("Achievements", "Can't unlock achievement %s: not signed in", achievementID);

			if(achievementCallback != null) {
				achievementCallback.onComplete(achievementID, false);
			}
		}
	}

	@Override
	protected void ensureAchievementsUnlockedI(
			final Collection<String> alreadyUnlockedOnOtherDevices,
			final AchievementCallback achievementCallback) {
		// Null or empty input returns at once without calling the callback.
		if(alreadyUnlockedOnOtherDevices == null || alreadyUnlockedOnOtherDevices.size() == 0) {
			//then don't bother
			return;
		}

		PendingResult<LoadAchievementsResult> pr = Games.Achievements.load(GoogleGameServicesInterface.getApiClient(), false);

		pr.setResultCallback(new ResultCallback<LoadAchievementsResult>() {
			public void onResult(LoadAchievementsResult result) {
				onAchievementsLoaded(result.getStatus().getStatusCode(), result.getAchievements());
			}

			public void onAchievementsLoaded(int statusCode,
					AchievementBuffer data) {


				if (statusCode == GamesStatusCodes.STATUS_OK) {
					Iterator<Achievement> i =data.iterator();

					final Collection<String> toUnlock = new ArrayList<String>();

					while(i.hasNext()) {
						Achievement achievement = i.next();
						String thisID = achievement.getAchievementId();

						// Only achievements still locked on the service but unlocked elsewhere are
						// collected.
						if(achievement.getState() != Achievement.STATE_UNLOCKED&& alreadyUnlockedOnOtherDevices.contains(thisID)) {
							toUnlock.add(thisID);
						}
					}

					data.close();

					if(toUnlock.size() != 0) {

						// Unlocks run on the main thread, and each reports to achievementCallback
						// through unlockI.
						Director.runOnMainThread(
								new Runnable() {
									public void run() {
										for(String achievementID : toUnlock) {
											unlockI(achievementID, achievementCallback);
										}
									}
								}
								);
					}
				}
			}
		});
	}

	@Override
	protected boolean getAchievementsAvailableI() {
		return GoogleGameServicesInterface.getInstance().getSignedIn();
	}

	@Override
	protected String getStandardAchievementIDI(StandardAchievement achievement) {
		String id = null;
		// Maps each standard achievement to a fixed service ID; a constant with no case returns
		// null.
		switch(achievement) {
			case EARN_RING:
				id = "CgkI3Ynrh8ETEAIQnwE";
				break;
			case FILL_RING:
				id = "CgkI3Ynrh8ETEAIQoAE";
				break;
			case QUICKPLAY_5:
				id = "CgkI3Ynrh8ETEAIQoQE";
				break;
			case MULTIPLAYER_5:
				id = "CgkI3Ynrh8ETEAIQpAE";
				break;
			case DAILY_CHALLENGE_5:
				id = "CgkI3Ynrh8ETEAIQqAE";
				break;
			case DAILY_CHALLENGE_10:
				id = "CgkI3Ynrh8ETEAIQqQE";
				break;
			case DAILY_CHALLENGE_15:
				id = "CgkI3Ynrh8ETEAIQqgE";
				break;
			case DAILY_CHALLENGE_30:
				id = "CgkI3Ynrh8ETEAIQqwE";
				break;
			case FACEBOOK:
				id = "CgkI3Ynrh8ETEAIQpwE";
				break;
			case TWITTER:
				id = "CgkI3Ynrh8ETEAIQpQE";
				break;
			case INBOX:
				id = "CgkI3Ynrh8ETEAIQpgE";
				break;
			case INVITE_5:
				id = "CgkI3Ynrh8ETEAIQtQE";
				break;
			case ALL_TROPHIES:
				id = "CgkI3Ynrh8ETEAIQnQE";
				break;
			case ALL_GOLD_TROPHIES:
				id = "CgkI3Ynrh8ETEAIQngE";
				break;
		}
		return id;
	}
	
	@Override
	protected String getAchievementsTypeI() {
		return "google";
	}
}
