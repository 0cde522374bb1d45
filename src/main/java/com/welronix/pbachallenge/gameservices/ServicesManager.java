package com.welronix.pbachallenge.gameservices;

import com.welronix.pbachallenge.userdata.FileSystemSaveBacking;
import com.welronix.pbachallenge.userdata.SaveBacking;

/**
 * This class is an abstract representation of the game services API
 * for Challenge. An implementation should implement all
 * of these methods to work with Challenge.
 */
public abstract class ServicesManager {
	/**
	 * Global implementation; getInstance returns null until setInstance is called.
	 */
	private static ServicesManager instance;
	
	public static final String AUTHENTICATION_ATTEMPT_FINISHED_NOTIFICATION = "CSServicesManagerAuthenticationFinished";
	public static final String AUTHENTICATION_CHANGED_NOTIFICATION = "CSServicesManagerAuthenticationChanged";

	private SaveBacking saveBacking;
	
	public ServicesManager() {
	}
		
	public static ServicesManager getInstance() {
		return instance;
	}
	public static void setInstance(ServicesManager instance) {
		ServicesManager.instance = instance;
	}
	

	/**
	 * Prompt the player to sign in.
	 * @param callback Will be run once the player has signed in
	 */
	public abstract void promptSignIn(Runnable callback);
	
	/**
	 * If the player is signed in, sign the player out.
	 */
	public abstract void signOut();
	
	/**
	 * Signs in the player.
	 */
	public abstract void signIn();

	/**
	 * If the player is not signed in, attempt to reconnect them.
	 */
	public abstract void reconnect();

	/**
	 * Reports the implementation's sign-in state: automatic sign-in, sign-in in progress, and
	 * signed in.
	 */
	public abstract boolean getSignsInAutomatically();
	
	public abstract boolean getSigningIn();

	public abstract boolean getSignedIn();

	/**
	 * Places a lock on the connection. Lock and unlock should be called on an
	 * activity's resume and pause methods so that connections can be reestablished.
	 * @param connector The thing that locks (either an object or an activity)
	 */
	public abstract void lockConnection(Object connector);
	/**
	 * Releases a lock on the connection.
	 * @param connector The thing that unlocks
	 */
	public abstract void unlockConnection(Object connector);
	
	/**
	 * Lets the services know that the UI related to sign in is ready to be used.
	 */
	public abstract void uiAvailable();
	
	
	public abstract boolean isSigningUserBackIn();
	

	
	/**
	 * Returns the current save backing store (the one to use locally).
	 */
	public SaveBacking getSaveBacking() {
		// Created lazily on first use and then reused; no locking, so concurrent first calls can
		// each create one.
		if (saveBacking == null) {
			saveBacking = createSaveBacking();
		}
		return saveBacking;
	}
	
	/**
	 * Creates the save backing store. By default, it is stored on the file system.
	 */
	protected SaveBacking createSaveBacking() {
		return new FileSystemSaveBacking();
	}
}
