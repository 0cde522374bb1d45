/*
 * Holds the shared description of the signed-in player, installed with setLocalPlayerInfo and read
 * with getInstance, which returns null until then. The player picture is delivered through a
 * listener that receives an Android Bitmap.
 */
package com.welronix.pbachallenge.gameservices;

import android.graphics.Bitmap;

public abstract class LocalPlayerInfo {
    public static final String AUTHENTICATION_CHANGED_NOTIFICATION = "LocalPlayerAuthenticationChanged";
    
    public interface PlayerImageLoadListener {
        public void loadFinished(Bitmap image);
    }
    
    private static LocalPlayerInfo sharedInstance;
    
    public static LocalPlayerInfo getInstance() {
        return sharedInstance;
    }
    
    public static void setLocalPlayerInfo(LocalPlayerInfo info) {
        sharedInstance = info;
    }
    
    public abstract String getName();
    public abstract boolean getAutoSignInEnabled();
    public abstract boolean isAuthenticated();
    
    public abstract void loadPlayerImage(PlayerImageLoadListener listener);
}
