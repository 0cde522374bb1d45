/*
 * Exposes the signed-in Google Play Games player through the shared LocalPlayerInfo API. Sign-in
 * and auto-sign-in state come from GoogleGameServicesInterface, while the name and image come from
 * the Games API. Each authentication-change notification is re-posted as
 * LocalPlayerAuthenticationChanged with this object as sender.
 */
package com.welronix.pbachallenge.gameservices.google;

import android.graphics.Bitmap;

import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.google.android.gms.games.Games;

public class LocalPlayerInfo extends com.welronix.pbachallenge.gameservices.LocalPlayerInfo {

	
	public LocalPlayerInfo(){
		// The handler is found by method name, which is why the private method below is marked
		// unused.
		NotificationCenter.getDefaultCenter().addObserver(this, "authenticationChanged", "CSServicesManagerAuthenticationChanged", null);
	}

	@SuppressWarnings("unused")
	private void authenticationChanged(Notification note){
		NotificationCenter.getDefaultCenter().postNotification("LocalPlayerAuthenticationChanged", this);
	}

	@Override
	public boolean isAuthenticated() {
		return GoogleGameServicesInterface.getInstance().getSignedIn();
	}
	@Override
	public boolean getAutoSignInEnabled() {
		return GoogleGameServicesInterface.getInstance().getSignsInAutomatically();
	}

	@Override
	public String getName() {
		// Stays null when the current-player lookup throws, so callers must handle a null name.
		String name = null;
		try{
			name = Games.Players.getCurrentPlayer(GoogleGameServicesInterface.getApiClient()).getDisplayName();
		}catch(Exception e){
			
		}
		return name;
	}

	@Override
	public void loadPlayerImage(final PlayerImageLoadListener listener) {
		// A null listener requests nothing. If starting the download throws, the listener still
		// gets a single loadFinished(null) call.
		if(listener != null){
			try{
				GoogleGameServicesInterface.downloadPlayerImage(false, new GoogleGameServicesInterface.ImageDownloadListener() {
					public void loadFinished(Bitmap image, Object info) {
						listener.loadFinished(image);
					}
				});
			}catch(Exception e){
				Log.e("Unable to load player image", e);
				listener.loadFinished(null);
			}
		}
	}

}
