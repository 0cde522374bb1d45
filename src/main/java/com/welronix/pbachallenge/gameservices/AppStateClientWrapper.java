package com.welronix.pbachallenge.gameservices;

/**
 * A thin wrapper around a platform-specific app state implementation, kept as a singleton
 * so that state can be loaded, updated and resolved by integer key and byte data.
 */
public abstract class AppStateClientWrapper {
	/**
	 * Status codes handed to OnStateLoadedListener.onStateLoaded.
	 */
	public static final int STATUS_OK = 0;
	public static final int STATUS_WRITE_SIZE_EXCEEDED = 2001;
	public static final int STATUS_STATE_KEY_NOT_FOUND = 2002;
	
	/**
	 * Stays null until setAppStateClientWrapper is called, so getInstance may return null.
	 */
	static private AppStateClientWrapper instance = null;

	/**
	 * A callback interface handling state actions via key (integer) and octets (byte arrays).
	 */
	public interface OnStateLoadedListener {
		public abstract void onStateLoaded(int statusCode, int customKey, byte[] octets);
		/**
		 * Called when local and server data differ; answer with resolveState passing the same key
		 * and resolvedVersion.
		 */
		public abstract void onStateConflict(int customKey, String resolvedVersion, byte[] localOctets, byte[] serverOctets);
	}

	public static void setAppStateClientWrapper(AppStateClientWrapper newInstance) {
		instance = newInstance;
	}
	
	public static AppStateClientWrapper getInstance() {
		return instance;
	}
	
	public AppStateClientWrapper() {
		super();
	}

	public abstract void loadState(OnStateLoadedListener listener, int customKey);
	public abstract void updateStateImmediate(OnStateLoadedListener listener, int customKey, byte[] octets);
	public abstract void resolveState(OnStateLoadedListener listener, int customKey, String resolvedVersion, byte[] resolvedData);
}
