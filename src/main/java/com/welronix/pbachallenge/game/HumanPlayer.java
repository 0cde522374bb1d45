/*
 * Keeps the single device-owner player, created lazily by getPlayer for the "human" id, and
 * supplies its name, profile picture and bowling ball choice. The constructor subscribes to
 * Facebook and Google sign-in notifications and loads a cached picture, trying the Google cache
 * file before the Facebook one. The sign-in handlers fetch fresh pictures, which saveProfileImage
 * writes to the cache on a background thread and turns into a texture-backed Image. The shared
 * haveGoogleImage flag stops a Facebook picture from replacing a Google one. Names persist under
 * the "profileName" preference, and ball choices are written into the SaveGame preferences with a
 * fallback chain that ends at the house ball.
 */
package com.welronix.pbachallenge.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.components.RewardAnimationsComponent;
import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.pbachallenge.gameservices.LocalPlayerInfo;
import com.welronix.pbachallenge.userdata.ExperienceManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.sauron.UserInfoHelper;
import com.welronix.sauron.social.FacebookInterface;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.saving.Store;
import com.welronix.ui.Director;
import com.welronix.ui.Image;
import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.gl.Texture2D;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The shared human player, referred to by the "human" id
 * 
 */
public class HumanPlayer extends Player {
	/**
	 * The only id that getPlayer and isHumanPlayer map to this player.
	 */
	public static final String SHARED_HUMAN_PLAYER_ID= "human";
	
	/**
	 * Posted by setName, with this player as the object, when the stored name actually changes.
	 */
	public static final String NAME_CHANGED_NOTIFICATION= "nameChanged";
	
	/**
	 * There is one cache file per picture source, so each can be loaded or deleted without
	 * touching the other.
	 */
	private static final String FB_PROFILE_IMAGE_CACHE_FILE_NAME= "profileImage";
	private static final String GOOGLE_PROFILE_IMAGE_CACHE_FILE_NAME= "googleProfileImage";
	
	/**
	 * Created lazily inside the HumanPlayer.class lock in getPlayer.
	 */
	private static HumanPlayer sharedHumanPlayer;

	private Integer experience= 0;
	/**
	 * Read from "lastBonusLevel" by loadData and written back by saveData with
	 * setIntValueToAtLeast.
	 */
	private int lastLevelBonusesAppliedTo;
	@Deprecated private String lastNonSpecialBallID;
	@Deprecated private String lastBallID;
	
	private Image profileImage;
	/**
	 * Requested width and height for Facebook pictures. It is static, so setProfileImageSize
	 * affects every later request.
	 */
	private static int profileSize= 256;
	//If we have a profile image from Google, we get that first and don't override it
	//with a Facebook one when it gets logged in. But the user might not have a Google
	//profile image, so we don't necessarily want to set this to true. We want it to
	//happen when we either set the initial profile image to a Google one or we log
	//in to Google and haven't set the profile image to a Facebook one yet.
	private boolean haveGoogleImage;
	
	/**
	 * Observer callbacks are named here by string, so renaming facebookAuthenticationChanged,
	 * facebookInfoAvailable or googleAuthenticationChanged would detach them without a compile
	 * error.
	 */
	public HumanPlayer() {
		NotificationCenter.getDefaultCenter().addObserver(this, "facebookAuthenticationChanged", "FacebookAuthenticatedChanged", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "facebookInfoAvailable", "FacebookUserInfoChanged", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "googleAuthenticationChanged", "LocalPlayerAuthenticationChanged", null);
		// The cached picture is loaded before the sign-in handlers run, so an image is shown at
		// once and the handlers may replace it later.
		loadCachedPlayerImage();
		UserInfoHelper.getName(); //Result unused; called for its side effects
		// The handlers are called directly with a null note so that the current sign-in state is
		// applied now instead of waiting for a change notification.
		if(FacebookInterface.isLoggedIn()) {
			facebookAuthenticationChanged(null);
		}
		if(LocalPlayerInfo.getInstance().isAuthenticated()) {
			googleAuthenticationChanged(null);
		}
	}
	
	/**
	 * Any other id returns null. The null check inside the class lock ensures only one instance is
	 * ever created.
	 */
	public static HumanPlayer getPlayer(String playerID) {
		if(SHARED_HUMAN_PLAYER_ID.equals(playerID)) {
			synchronized(HumanPlayer.class) {
				if(sharedHumanPlayer==null) {
					sharedHumanPlayer= new HumanPlayer();
				}
				return sharedHumanPlayer;
			}
		} else {
			return null;
		}
	}

	@Override
	public String getPlayerID() {
		return SHARED_HUMAN_PLAYER_ID;
	}
	
	/**
	 * The Facebook cache is read only when the Google file is missing or fails to decode.
	 */
	private void loadCachedPlayerImage() {
		if(!loadCachedPlayerImage(true)) {
			loadCachedPlayerImage(false);
		}
	}
	
	/**
	 * Returns true only when the file decodes. haveGoogleImage takes the google flag, so a cached
	 * Facebook picture leaves it false.
	 */
	private boolean loadCachedPlayerImage(boolean google) {
		File cacheFile= Store.getFile(google ? GOOGLE_PROFILE_IMAGE_CACHE_FILE_NAME : FB_PROFILE_IMAGE_CACHE_FILE_NAME, Store.StoreLocationType.CACHE);
		if(!cacheFile.exists()) {
			return false;
		}
		
		try {
			FileInputStream is= new FileInputStream(cacheFile);
			Bitmap profileImage= BitmapFactory.decodeStream(is);
			if(profileImage != null) {
				setProfileImage(profileImage, google);
				haveGoogleImage= google;
			} else {
				cacheFile.delete(); //Unexpectedly, that file is bogus, so just remove it
			}
			return profileImage != null;
		} catch(FileNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * The Facebook name is applied only while Google auto sign-in is off. Null or empty names
	 * leave the stored name as it is.
	 */
	private void facebookInfoAvailable(Notification note) {
		if(!LocalPlayerInfo.getInstance().getAutoSignInEnabled()) {
			String name= UserInfoHelper.getName();
			if(name != null && name.length() > 0) {
				setName(name);
			}
		}
	}
	
	/**
	 * Once a Google picture is held, nothing happens here. When Facebook is signed out,
	 * setProfileImage(null, false) clears the picture and deletes the Facebook cache.
	 */
	private void facebookAuthenticationChanged(Notification note) {
		if(haveGoogleImage) return;
		if(FacebookInterface.isLoggedIn()) {
			//Load profile picture
			FacebookInterface.getProfilePictureAsync(profileSize, profileSize, new FacebookInterface.ReceivedPictureListener() {
				@Override
				public void onProfilePictureReceived(Bitmap image) {
					saveProfileImage(image, false);
				}

				@Override
				public void onErrorLoadingProfilePicture() {
				}
			});
		} else {
			setProfileImage(null, false);
		}
	}

	/**
	 * If Google sign-in throws IllegalStateException or SecurityException, the exception is
	 * swallowed and the name and picture stay unchanged. If the player is signed out with auto
	 * sign-in still enabled, nothing changes.
	 */
	private void googleAuthenticationChanged(Notification note) {
		LocalPlayerInfo localPlayer= LocalPlayerInfo.getInstance();
		if(localPlayer.isAuthenticated()) {
			try {
				String name= localPlayer.getName();
				if(name != null && name.length() > 0) {
					setName(name);
				}
				localPlayer.loadPlayerImage(new LocalPlayerInfo.PlayerImageLoadListener() {
					@Override
					public void loadFinished(Bitmap bitmap) {
						if(bitmap != null) {
							saveProfileImage(bitmap, true);
						}
					}
				});
			} catch(IllegalStateException e) {
				
			} catch(SecurityException e) {
				
			}
		} else if(!localPlayer.getAutoSignInEnabled()) {
			// This call must come first: it deletes the Google cache and clears haveGoogleImage,
			// and without that facebookAuthenticationChanged would return early and never restore
			// the Facebook picture.
			saveProfileImage(null, true);
			facebookInfoAvailable(null);
			facebookAuthenticationChanged(null);
		}
	}
	
	public static void setProfileImageSize(int size) {
		profileSize= size;
	}
	
	/**
	 * True when any one name source is available: a Facebook login, Google auto sign-in with game
	 * services present, or a stored name.
	 */
	public static boolean hasLoginInfo() {
		return FacebookInterface.isLoggedIn() || (LocalPlayerInfo.getInstance().getAutoSignInEnabled() &&  MainApplication.getMainApplication().hasGoogleGameServices()) || Preferences.getSharedPreferences().getString("profileName") != null;
	}
	
	/**
	 * Lookup order: the in-memory name, then the stored preference (set through super, so nothing
	 * is written or posted), then UserInfoHelper through setName, which persists the name and
	 * posts a notification. An in-memory empty string skips the lookups and yields "Player".
	 */
	@Override
	public String getName() {
		String name= super.getName();
		if(name == null) {
			name= Preferences.getSharedPreferences().getString("profileName");
			if(name != null) {
				super.setName(name);
				return name;
			}
			
			name= UserInfoHelper.getName();
			if(name != null) {
				setName(name);
				return name;
			}
		}
		return name == null || name.length() == 0 ? "Player" : name;
	}
	
	/**
	 * This changes the player's persistent name
	 * @param newName
	 */
	@Override
	public void setName(String newName) {
		String oldName= super.getName();
		Preferences.getSharedPreferences().set("profileName", newName);
		super.setName(newName);
		if(oldName == null || !oldName.equals(newName)) {
			NotificationCenter.getDefaultCenter().postNotification(NAME_CHANGED_NOTIFICATION, this);
		}
	}
	
	/**
	 * This changes the player's name but only temporarily, without storing it
	 * @param tempName
	 */
	public void setTemporaryName(String tempName) {
		super.setName(tempName);
	}
	
	public boolean shouldSendIdentificationToRemoteAutomatchedPlayer() {
		return Preferences.getSharedPreferences().getBoolean("automatchIdentification");
	}
		

	
	/**
	 * Falls back to the bundled first-player image when no profile picture is set.
	 */
	@Override
	public Image getImage() {
		return profileImage != null ? profileImage : Image.getImage("profileImage_P1.ctx");
	}
	
	/**
	 * Returns null when there is no Google cache file. The caller must close the returned stream.
	 */
	public FileInputStream getCachedGoogleImageAsStream() {
		File cacheFile= Store.getFile(GOOGLE_PROFILE_IMAGE_CACHE_FILE_NAME, Store.StoreLocationType.CACHE);
		FileInputStream is= null;
		if(cacheFile.exists()) {
			try {
				is= new FileInputStream(cacheFile);
			} catch(FileNotFoundException e) {
				//This shouldn't happen because of the cacheFile.exists() call before
			}
		}
		return is;
	}
	
	/**
	 * Google bitmaps are always accepted, but Facebook ones are dropped once a Google picture is
	 * held. Example: a null Google bitmap deletes the Google cache and sets haveGoogleImage to
	 * false, while the picture on screen stays.
	 */
	private void saveProfileImage(Bitmap bitmap, boolean google) {
		if(google || !haveGoogleImage) {
			cacheProfileImage(bitmap, google);
			if(bitmap != null) {
				setProfileImage(bitmap, google);
			}
			if(google) {
				haveGoogleImage= bitmap != null;
			}
		}
	}
	
	/**
	 * A null bitmap deletes the Facebook cache whatever the google flag is. The change
	 * notification is posted on the main thread in both branches.
	 */
	public void setProfileImage(final Bitmap bitmap, boolean google) {
		if(bitmap != null) {
			System.out.println("Loading profile image. Size is "+bitmap.getWidth()+"x"+bitmap.getHeight());
			profileImage= new Image(Texture2D.createThrowawayTextureWithProvider(BitmapTextureDataProvider.createWithBitmap(bitmap, BitmapTextureDataProvider.Format.OPAQUE)));
			// The name records the source, so Google and Facebook images are registered under
			// different names.
			profileImage.setImageName("com.welronix.pbachallenge.game.HumanPlayer.playerProfileImage"+(google ? "Google" : "Facebook"));
		} else {
			profileImage= null;
			cacheProfileImage(null, false);
		}
		NotificationCenter.getDefaultCenter().postNotificationOnMainThread("profileImageChanged", this);
	}
	
	public static boolean isHumanPlayer(String playerID) {
		return SHARED_HUMAN_PLAYER_ID.equals(playerID);
	}
	
	/**
	 * Runs under the player's lock. The level derived from the loaded "xp" is passed to the reward
	 * animations. A non-special ball id that matches no known ball leaves the previous value in
	 * place.
	 */
	@Deprecated
	public static void loadData(ChangeTracker data) {
		HumanPlayer player= getSharedHumanPlayer();
		synchronized(player) {
			player.experience= data.getInt("xp");
			int level= ExperienceManager.getLevelForExperience(player.experience);
			player.lastLevelBonusesAppliedTo= data.getInt("lastBonusLevel");
			String nonSpecialBallID= String.valueOf(data.getVersionedObject("nonspecialBallID"));
			if(BowlingBall.getBowlingBall(nonSpecialBallID) != null) {
				player.lastNonSpecialBallID= nonSpecialBallID;
			}
			player.lastBallID= String.valueOf(data.getVersionedObject("ballID"));
			RewardAnimationsComponent.resetLastRewardedLevel(level);
		}
	}
	
	@Deprecated
	public static void reloadData(ChangeTracker data) {
		loadData(data);
	}
	
	@Deprecated
	public int getExperience() {
		return experience;
	}
	
	/**
	 * Experience is written with putIntAsIncrement, and both ball ids go in as versioned values.
	 */
	@Deprecated
	public static void saveData(ChangeTracker data) {
		HumanPlayer player= getSharedHumanPlayer();
		data.putIntAsIncrement("xp", player.experience);
		data.setIntValueToAtLeast("lastBonusLevel", player.lastLevelBonusesAppliedTo);
		data.setVersionedValue("ballID", player.lastBallID);
		data.setVersionedValue("nonspecialBallID", player.lastNonSpecialBallID);
	}
	
	public static HumanPlayer getSharedHumanPlayer() {
		return getPlayer(SHARED_HUMAN_PLAYER_ID);
	}
	
	/**
	 * A null gender gives UNKNOWN and "male" in any case gives MALE. Every other non-null string,
	 * empty included, gives FEMALE.
	 */
	@Override
	public Gender getGender() {
		String genderString= UserInfoHelper.getGender();
		return genderString == null ? Gender.UNKNOWN : "male".equalsIgnoreCase(genderString) ? Gender.MALE : Gender.FEMALE;
	}
	
	/**
	 * If the "house" ball is missing, an assertion is raised and the first regular ball is
	 * returned.
	 */
	public BowlingBall getInitialBall() {
		BowlingBall initialBall= BowlingBall.getBowlingBall("house");
		if(initialBall == null) {
			Asserts.CSAssert(false, "no house ball?");
			initialBall= BowlingBall.getRegularBalls()[0];
		}
		return initialBall;
	}
	
	/**
	 * Fallback chain: the superclass ball, then preferences.ballID (dropped if it is an uncharged
	 * special ball), then nonspecialBallID, then the initial ball. Example: the stored ball is an
	 * uncharged special and nonspecialBallID names ball 3, so ball 3 is returned and saved through
	 * setBowlingBall.
	 */
	@Override
	public BowlingBall getBowlingBall(SaveGame saveGame) {
		BowlingBall originalBall= super.getBowlingBall(saveGame);
		BowlingBall result= originalBall;

		if(result == null) {
			result= BowlingBall.getBowlingBall(saveGame.gameData.preferences.ballID);
		}
		
		if(result instanceof SpecialBall && !((SpecialBall)result).isCharged(saveGame)) {
			result= null;
		}
		
		if(result == null) {
			result= BowlingBall.getBowlingBall(saveGame.gameData.preferences.nonspecialBallID);
		}
		
		if(result == null) {
			result= getInitialBall();
		}
		
		if(result != originalBall) {
			setBowlingBall(saveGame, result);
		}
		
		return result;
	}
	
	/**
	 * A special ball is swapped for the stored non-special ball, and the initial ball is used if
	 * that lookup fails.
	 */
	public BowlingBall getNonspecialBowlingBall(SaveGame saveGame) {
		BowlingBall ball= getBowlingBall(saveGame);
		if(ball instanceof SpecialBall) {
			ball= BowlingBall.getBowlingBall(saveGame.gameData.preferences.nonspecialBallID);
		}
		if(ball == null) {
			ball= getInitialBall();
		}
		return ball;
	}
	
	/**
	 * Holds the value set by loadData and is null until it runs.
	 */
	public String getBowlingBallLegacy() {
		return lastBallID;
	}
	
	public String getNonspecialBowlingBallLegacy() {
		return lastNonSpecialBallID;
	}
	
	/**
	 * Choosing the ball that is already stored writes nothing and logs no analytics event.
	 */
	@Override
	public void setBowlingBall(SaveGame saveGame, BowlingBall theBowlingBall) {
		if(theBowlingBall.getNumericIdentifier() != saveGame.gameData.preferences.ballID) {
			setBowlingBallInternal(saveGame, theBowlingBall);
			Analytics.logEvent("Ball Chosen", theBowlingBall.getIdentifier(), "ball");
		}
	}
	
	private void setBowlingBallInternal(SaveGame saveGame, BowlingBall theBowlingBall) {
		super.setBowlingBall(saveGame, theBowlingBall);
		saveGame.gameData.preferences.ballID= theBowlingBall.getNumericIdentifier();
		// nonspecialBallID follows only regular balls, so it stays a valid fallback when a special
		// ball runs out of charge.
		if(!(theBowlingBall instanceof SpecialBall)) {
			saveGame.gameData.preferences.nonspecialBallID= theBowlingBall.getNumericIdentifier();
		}
	}
	
	/**
	 * Writes are asynchronous, so the file may not yet match right after this call returns. A null
	 * bitmap deletes the file, and failed writes are only logged.
	 */
	private void cacheProfileImage(final Bitmap bitmap, final boolean google) {
		Director.runOnBackgroundThread(new Runnable() {
			
			@Override
			public void run() {
				File cacheFile= Store.getFile(google ? GOOGLE_PROFILE_IMAGE_CACHE_FILE_NAME : FB_PROFILE_IMAGE_CACHE_FILE_NAME, Store.StoreLocationType.CACHE);
				if(bitmap == null) {
					cacheFile.delete();
				} else {
					try {
						OutputStream os= new FileOutputStream(cacheFile);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
						os.close();
					} catch(Exception e) {
						Log.w("Unable to save cache file");
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * Both this class and LocalPlayer report a local human.
	 */
	@Override
	public boolean isLocalHuman() {
		return true;
	}
}
