/*
 * Gathers the string keys under which settings, game details, counters, notification suppression
 * flags, multiplayer choices and pro shop state are stored. It holds only constants and no logic.
 * Each value is the name actually saved, so renaming a field is harmless, but changing a string
 * makes data stored under the old key unreadable.
 */
package com.welronix.pbachallenge;

public class PreferenceKeys
{
	public static final String SFX_MUTED = "sfxMuted";
	public static final String MUSIC_MUTED = "musicMuted";
	public static final String CONTROLS_HOOK_METHOD = "controlsHookMethod";
	public static final String CONTROLS_BOWL_METHOD = "controlsBowlMethod";
	public static final String PROFILE_NAME = "profileName";
	public static final String HAPTICS_DISABLED = "hapticsDisabled";
	public static final String LAST_TIME_CONFLICT_DIALOG_SHOWN = "lastTimeConflictDialogShown";

	// Game details.
	public static final String PLAYER_TWO_NAME = "playerTwoName";
	/**
	 * The stored name differs from the field name; the stored string is what must stay stable.
	 */
	public static final String GAME_LAST_VENUE_ID = "gameLastVenue";

	// Counters.
	public static final String APP_LAUNCHED = "appLaunched";
	public static final String GAMES_PLAYED = "gamesPlayed";

	// Notification suppression.
	public static final String NOTIFICATIONS_SPINNER_SUPPRESSED = "notificationsSpinner";
	public static final String NOTIFICATIONS_BOMB_SUPPRESSED = "notificationsBomb";
	public static final String NOTIFICATIONS_ENERGY_SUPPRESSED = "notificationsEnergy";

	// Multiplayer			
	public static final String SEND_IDENTIFICATION_TO_AUTOMATCHED_PLAYERS = "automatchIdentification";
	public static final String PROMPTED_FOR_MULTIPLAYER_IDENTIFICATION = "promptedAutomatchIdentification";		
	
	// Pro shop
	public static final String PRO_SHOP_BALL_SCROLL_POSITION = "proShopBallScrollPosition";
	public static final String PRO_SHOP_SELECTED_CATEGORY = "proShopSelectedCategory";
	/**
	 * These two hold only the start of a key, judging by their names, unlike the complete keys
	 * around them.
	 */
	public static final String PRO_SHOP_CHARGED_BALL_PREFIX = "proShopBallCharged";
	public static final String PRO_SHOP_NEW_BALL_PREFIX = "proShopBallNew";

	// Leftover unused prefs.
	public static final String ZZ_UNUSED_MULTIPLAYER_LAST_OIL = "multiplayerLastOil";
	public static final String ZZ_UNUSED_MULTIPLAYER_LAST_LOCATION = "multiplayerLastLocation";
	public static final String ZZ_UNUSED_QUICK_PLAY_LAST_LOCATION = "quickPlayLastLocation";
	public static final String ZZ_UNUSED_QUICK_PLAY_LAST_OIL = "quickPlayLastOil";
	public static final String ZZ_UNUSED_QUICK_PLAY_LAST_OPPONENT = "quickPlayLastOpponent";
	public static final String ZZ_UNUSED_CIRCUITS_SEEN_PREFIX = "circuitsNotification";
}
