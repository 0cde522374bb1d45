package com.welronix.sauron.social;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.welronix.system.ActivityResultListener;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.Utility;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.facebook.widget.ProfilePictureFetcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.json.JSONObject;

public class FacebookInterface {
	/**
	 * Posted when the logged in user changes because the user logs in or out.
	 * The notification object is null.
	 */
	public final static String AUTHENTICATION_CHANGED_NOTIFICATION = "FacebookAuthenticatedChanged";
	
	/**
	 * The empty permission list. While {@link #defaultPermissions} is this list,
	 * no additional permissions are requested when logging in.
	 */
	public final static List<String> DEFAULT_PERMISSIONS = Collections.emptyList();
	
	/**
	 * This contains the permissions that will be requested when
	 * we log in. Until {@link #requestNewPermissions(List, boolean)} adds read
	 * permissions, this will be {@link #DEFAULT_PERMISSIONS},
	 * meaning no new permissions are requested.
	 */
	private static List<String> defaultPermissions = DEFAULT_PERMISSIONS;
	
	/**
	 * An interface to handle the result of fetching a profile picture.
	 */
	public interface ReceivedPictureListener {
		/**
		 * The fetch is successful.
		 * 
		 * @param bitmap a {@link Bitmap} containing the user's profile picture
		 */
		void onProfilePictureReceived(Bitmap bitmap);
		/**
		 * An error occurred while fetching the profile picture
		 */
		void onErrorLoadingProfilePicture();
	}
	
	/**
	 * Work that needs a login: exactly one of the two methods is called, once.
	 */
	private static interface AuthenticatedRunnable {
		void runAuthenticated(AccessToken token);
		void runNotAuthenticated();
	}
	
	/**
	 * Wraps the profile JSON; missing fields read as an empty string.
	 */
	public static class FacebookUser {
		private JSONObject userObj;
		private FacebookUser(JSONObject userObj) {
			this.userObj = userObj;
		}
		
		public String getId() {
			return userObj.optString("id");
		}
		
		public String getBirthday() {
			return userObj.optString("birthday");
		}
		
		public String getFirstName() {
			return userObj.optString("first_name");
		}
		
		public String getLastName() {
			return userObj.optString("last_name");
		}
		
		public String getName() {
			return userObj.optString("name");
		}
	}
	
	private static CallbackManager callbackManager;
	private static boolean created;
	
	public static boolean hasFacebookInfo() {
		return created;
	}
	
	/**
	 * Must run before any other call here: it creates callbackManager and the token tracker, and
	 * hasFacebookInfo() reports whether it has run.
	 */
	public static void onCreate(Bundle savedInstanceState) {
		created = true;
		ConcreteApplication app = ConcreteApplication.getConcreteApplication();
		FacebookSdk.sdkInitialize(app.getApplicationContext());
		String appID = Utility.getMetadataApplicationId(app);
		AppEventsLogger.activateApp(app.getApplicationContext(), appID);
		
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager,
			    new FacebookCallback<LoginResult>() {
				
			        @Override
			        public void onSuccess(LoginResult loginResult) {
			        	
			        }

			        @Override
			        public void onCancel() {
			        	// Cancelling or failing login drains the whole queue through
			        	// runNotAuthenticated, so every caller waiting on login hears back.
			        	authenticationFailed();
			        }

			        @Override
			        public void onError(FacebookException exception) {
			        	authenticationFailed();
			        }
				});
		// Forwards every activity result to the callback manager so login results reach the
		// callback registered above.
		app.runOnActivityResult(new ActivityResultListener() {
			@Override
			public void receivedActivityResult(int requestCode, int resultCode, Intent data) {
				callbackManager.onActivityResult(requestCode, resultCode, data);
			}
		});
		accessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(
					AccessToken oldAccessToken, AccessToken currentAccessToken) {
				// A null token means logout. Clearing the user here is what posts
				// AUTHENTICATION_CHANGED_NOTIFICATION for logouts.
				if (currentAccessToken == null)
					setLoggedInUser(null, null);
				else {
					/* fetch the user's profile for the new token */
					GraphRequest request = GraphRequest.newMeRequest(
							currentAccessToken,
							new GraphRequest.GraphJSONObjectCallback() {
						@Override
						public void onCompleted(
								JSONObject object,
								GraphResponse response) {
							// The profile request is asynchronous; the token may have expired or
							// been cleared by the time it returns, so the user is set only if
							// still logged in, using the token current at that moment.
							if (response.getError() == null && isLoggedIn()) {
								setLoggedInUser(new FacebookUser(object), AccessToken.getCurrentAccessToken());
							}
						}
					});
					request.executeAsync();
				}
			}
		};
		// The tracker stops when the application shuts down so it no longer reports token changes.
		ConcreteApplication.getConcreteApplication().runBeforeShutdown(new Runnable() {
			@Override
			public void run() {
				accessTokenTracker.stopTracking();
			}
		});
	}
	
	private static FacebookUser loggedInUser;
	private static AccessTokenTracker accessTokenTracker;
	private static void setLoggedInUser(FacebookUser loggedInUser, AccessToken newToken) {
		// Only a real change of user counts: the same instance, or two users with the same id,
		// posts nothing, though queued work is still drained. Going from a user to null posts the
		// notification but leaves queued runnables waiting.
		if (loggedInUser != FacebookInterface.loggedInUser && (loggedInUser == null || 
				FacebookInterface.loggedInUser == null || !loggedInUser.getId().equals(FacebookInterface.loggedInUser.getId()))) {
			FacebookInterface.loggedInUser = loggedInUser;
			NotificationCenter.getDefaultCenter().postNotification(AUTHENTICATION_CHANGED_NOTIFICATION, null);
		}
		// Queued work is drained only once a user profile is known, so anything that reads
		// getLoggedInUser() in runAuthenticated sees the new user. Each runnable is removed
		// before it runs, so it runs at most once.
		if (FacebookInterface.loggedInUser != null) {
			if (!isLoggedIn()) {
				while (authenticatedRunnables.size() > 0)
					authenticatedRunnables.remove().runNotAuthenticated();
			} else {
				while (authenticatedRunnables.size() > 0)
					authenticatedRunnables.remove().runAuthenticated(newToken);
			}
		}
	}
	
	/**
	 * Runs every queued runnable's failure path, in queue order, and leaves the queue empty.
	 */
	private static void authenticationFailed() {
		while (authenticatedRunnables.size() > 0)
			authenticatedRunnables.remove().runNotAuthenticated();
	}
	
	/**
	 * Logs in to Facebook if the user is not logged in yet, without doing anything else.
	 */
	public static void loginOnly() {
		// Passes no runnable, so nothing runs after login.
		queueAuthenticatedRunnable(null);
	}
	
	/**
	 * Logs out of Facebook.
	 */
	public static void logout() {
		LoginManager.getInstance().logOut();
	}
	
	/**
	 * Posts a message to the user's wall
	 * 
	 * @param name the title of the link to be posted
	 * @param caption the description of the link to be posted
	 * @param link the link to be posted
	 */
	public static void postToWall(String name, String caption, String link) {
		postToWall(name, caption, link, null);
	}
	
	/**
	 * Posts a message to the user's wall
	 * 
	 * @param name the title of the link to be posted
	 * @param caption the description of the link to be posted
	 * @param link the link to be posted
	 * @param afterFacebookDialog this runs after the facebook dialog is shown,
	 * or when logging in fails.
	 */
	public static void postToWall(String name, String caption, String link, Runnable afterFacebookDialog) {
		showDialogWithoutNotificationBar(name, caption, link, afterFacebookDialog);
	}
	
	/**
	 * Requests permissions the current access token does not have yet.
	 * Read permissions are also added to the permissions requested on login.
	 * 
	 * @param permissions the permissions to request
	 * @param forPublish true to request publish permissions, false for read permissions
	 */
	public static void requestNewPermissions(List<String> permissions, boolean forPublish) {
		final List<String> newPermissions;
		// Publish permissions never join the login defaults, so there is nothing to undo on
		// failure.
		if (forPublish)
			newPermissions = null;
		else {
			// The shared empty list must never be changed, so the first read request swaps in a
			// private list. newPermissions then aliases the whole of defaultPermissions, so a
			// failed login removes all of them again.
			if (defaultPermissions == DEFAULT_PERMISSIONS) {
				defaultPermissions = new ArrayList<String>();
				newPermissions = defaultPermissions;
				defaultPermissions.addAll(permissions);
			} else {
				// Only permissions not already in the defaults are recorded, so a failed login
				// removes just what this call added; duplicates in the argument are added once.
				newPermissions = new ArrayList<String>();
				for (String perm : permissions) {
					if (!defaultPermissions.contains(perm)) {
						newPermissions.add(perm);
						defaultPermissions.add(perm);
					}
				}
			}
		}
		queueAuthenticatedRunnable(new AuthenticatedRunnable() {
			@Override
			public void runNotAuthenticated() {
				if (newPermissions != null)
					defaultPermissions.removeAll(newPermissions);
			}
			@Override
			public void runAuthenticated(AccessToken token) {
				// Asks only when the token lacks at least one of the permissions, which avoids a
				// needless login screen. The full list is passed, not just the missing ones.
				Set<String> currentPermissions = token.getPermissions();
				Set<String> permissionsToRequest = new HashSet<String>();
				for (String s : permissions)
					if (!currentPermissions.contains(s))
						permissionsToRequest.add(s);
				if (permissionsToRequest.size() > 0) {
					if (forPublish)
						LoginManager.getInstance().logInWithPublishPermissions(ConcreteApplication.getConcreteApplication(), permissions);
					else
						LoginManager.getInstance().logInWithReadPermissions(ConcreteApplication.getConcreteApplication(), permissions);
				}
			}
		});
	}
	
	/**
	 * A token that exists but has expired counts as logged out.
	 */
	public static boolean isLoggedIn() {
		return AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired();
	}
	
	/**
	 * Gets the user that is currently logged in
	 * @return null if no user is logged in
	 */
	public static FacebookUser getLoggedInUser() {
		return loggedInUser;
	}
	
	/**
	 * Indicates whether the user has to log in before using Facebook features.
	 * 
	 * @return if the user needs to log in, returns true. Otherwise false.
	 */
	public static boolean getLoggingInRequiresUserAction() {
		// True whenever no valid token exists, since login then shows the login screen.
		return !isLoggedIn();
	}
	
	private static void showDialogWithoutNotificationBar(final String title, final String description, final String link, final Runnable afterShowDialog) {
		queueAuthenticatedRunnable(new AuthenticatedRunnable() {
			@Override
			public void runAuthenticated(AccessToken token) {
				ShareLinkContent content = new ShareLinkContent.Builder()
						.setContentTitle(title)
						.setContentDescription(description)
						.setContentUrl(Uri.parse(link)).build();
				// The dialog is shown without waiting for the user to finish it, so
				// afterShowDialog runs right after it opens.
				ShareDialog.show(ConcreteApplication.getConcreteApplication(), content);
				
				if (afterShowDialog != null)
					afterShowDialog.run();
			}
			@Override
			public void runNotAuthenticated() {
				// Runs the same follow-up when login fails, so callers always continue.
				if (afterShowDialog != null)
					afterShowDialog.run();
			}
		});
	}
	
	public static void makeRequest(final String graphPath, final Bundle parameters, final GraphRequest.Callback callback) {
		queueAuthenticatedRunnable(new AuthenticatedRunnable() {
			@Override
			public void runAuthenticated(AccessToken token) {
				// The request runs with the token from the moment of login, and the callback gets
				// the result asynchronously.
				new GraphRequest(token, graphPath, parameters, null, callback).executeAsync();
			}
			// A failed login drops the request without calling the callback.
			@Override
			public void runNotAuthenticated() {
				
			}
		});
	}
	
	/**
	 * A queue of runnables that are requiring the user to be logged in. When
	 * the user is logged in, {@link AuthenticatedRunnable#runAuthenticated(AccessToken)} is invoked.
	 * If the user is not logged in, {@link AuthenticatedRunnable#runNotAuthenticated()}
	 * is invoked.
	 */
	private static final Queue<AuthenticatedRunnable> authenticatedRunnables = new LinkedList<AuthenticatedRunnable>();
	
	/**
	 * Queue access and the login check happen on the UI thread, so the queue is touched from one
	 * thread. A null runnable still triggers login when logged out, which is how loginOnly works.
	 */
	private static void queueAuthenticatedRunnable(final AuthenticatedRunnable runnable) {
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isLoggedIn()) {
					if (runnable != null)
						authenticatedRunnables.add(runnable);
					// Each queued call while logged out starts a login with the current
					// defaultPermissions.
					doLogin();
				} else {
					if (runnable != null)
						runnable.runAuthenticated(AccessToken.getCurrentAccessToken());
				}
			}
		});
	}
	
	/**
	 * Uses defaultPermissions, so read permissions added by requestNewPermissions are asked for at
	 * login.
	 */
	private static void doLogin() { 
		LoginManager.getInstance().logInWithReadPermissions(ConcreteApplication.getConcreteApplication(), defaultPermissions);
	}
	
	
	public static void getProfilePictureAsync(final int width, final int height, final ReceivedPictureListener listener) {
		queueAuthenticatedRunnable(new AuthenticatedRunnable() {
			@Override
			public void runAuthenticated(AccessToken token) {
				// The profile is fetched after login, so the user can still be null here; the
				// listener then gets an error instead of a picture.
				FacebookUser user = getLoggedInUser();
				if (user == null) {
					listener.onErrorLoadingProfilePicture();
					return;
				}
				getProfilePictureAsync(user.getId(), width, height, listener);
			}
			@Override
			public void runNotAuthenticated() {
				listener.onErrorLoadingProfilePicture();
			}
		});
	}
	
	/**
	 * The listener is stored per fetcher; the handlers below find it through the fetcher carried
	 * as the notification object.
	 */
	public static void getProfilePictureAsync(String userID, int width, int height, ReceivedPictureListener listener) {
		ProfilePictureFetcher fetcher = new ProfilePictureFetcher(userID, width, height);
		NotificationCenter.getDefaultCenter().addObserver(FacebookInterface.class, "profilePictureLoaded", "CSProfilePictureFetcherLoaded", fetcher);
		NotificationCenter.getDefaultCenter().addObserver(FacebookInterface.class, "profilePictureLoadFailed", "CSProfilePictureFetcherFailed", fetcher);
		synchronized (fetcherToListenerMap) {
			fetcherToListenerMap.put(fetcher, listener);
		}
		fetcher.load();
	}
	private static HashMap<ProfilePictureFetcher, ReceivedPictureListener> fetcherToListenerMap = new HashMap<ProfilePictureFetcher, ReceivedPictureListener>();
	private static void profilePictureLoaded(Notification notification) {
		ProfilePictureFetcher fetcher = (ProfilePictureFetcher) notification.getObject();
		Map<String, ? extends Object> userInfo = notification.getUserInfo();
		// A missing "expectmore" entry is read as false.
		boolean expectMore = PropertyListFetcher.convertToBoolean(userInfo.get("expectmore"), false);
		ReceivedPictureListener listener;
		synchronized (fetcherToListenerMap) {
			if (!expectMore)
				listener = fetcherToListenerMap.remove(fetcher);
			else
				listener = fetcherToListenerMap.get(fetcher);
		}
		// Reads the listener looked up above; the bitmap comes from the "bitmap" entry of the user
		// info.
		listener.onProfilePictureReceived((Bitmap)userInfo.get("bitmap"));
		if (!expectMore) {
			NotificationCenter.getDefaultCenter().removeObserver(FacebookInterface.class,
					"CSProfilePictureFetcherLoaded", fetcher);
			NotificationCenter.getDefaultCenter().removeObserver(FacebookInterface.class,
					"CSProfilePictureFetcherFailed", fetcher);
		}
	}
	private static void profilePictureLoadFailed(Notification notification) {
		ProfilePictureFetcher fetcher = (ProfilePictureFetcher) notification.getObject();
		ReceivedPictureListener listener;
		synchronized (fetcherToListenerMap) {
			// A failure ends the fetch: the listener is removed and both observers for this
			// fetcher are dropped.
			listener = fetcherToListenerMap.remove(fetcher);
		}
		listener.onErrorLoadingProfilePicture();
		NotificationCenter.getDefaultCenter().removeObserver(FacebookInterface.class,
				"CSProfilePictureFetcherLoaded", fetcher);
		NotificationCenter.getDefaultCenter().removeObserver(FacebookInterface.class,
				"CSProfilePictureFetcherFailed", fetcher);
	}

}
