/*
 * Holds the ad pacing settings: the delay before the first ad, the interval between ads and the
 * games needed before ads. Defaults apply until the remote configuration loads. Each instance
 * subscribes at construction, and every configuration-loaded notification rereads the "adInfo"
 * dictionary, with each missing key falling back to its default. The getters turn the stored
 * seconds into milliseconds.
 */
package com.welronix.pbachallenge.util;

import com.welronix.sauron.Sauron;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class AdTimingManager {

    private final String FIRST_TIME_INTERVAL_KEY = "firstTimeInterval";
    private final long FIRST_TIME_INTERVAL_DEFAULT = 60;
    private long firstTimeInterval = FIRST_TIME_INTERVAL_DEFAULT;

    private final String TIME_INTERVAL_KEY = "timeInterval";
    private final long TIME_INTERVAL_DEFAULT = 120;
    private long timeInterval = TIME_INTERVAL_DEFAULT;

    private final String MIN_GAMES_FOR_ADS_KEY = "minGamesForAds";
    private final int MIN_GAMES_FOR_ADS_DEFAULT = 5;
    private long minGamesForAds = MIN_GAMES_FOR_ADS_DEFAULT;

    private final String AD_INFO_KEY = "adInfo";

    // Time the last ad was displayed.
    public long lastDisplayedAdTime = 0;

    /**
     * The handle for this observer is kept in sauronObserver. Each reload replaces all three
     * values together.
     */
    private Object sauronObserver = NotificationCenter.getDefaultCenter().addObserver(
            "SauronConfigurationLoadedNotification", null, new NotificationCenter.NotificationRunnable() {
                @Override
                public void run(Notification note) {
                    Dictionary adInfo = Sauron.getAppConfig().getDictionary(AD_INFO_KEY, false);
                    firstTimeInterval = adInfo.getLong(FIRST_TIME_INTERVAL_KEY, FIRST_TIME_INTERVAL_DEFAULT);
                    timeInterval = adInfo.getLong(TIME_INTERVAL_KEY, TIME_INTERVAL_DEFAULT);
                    minGamesForAds = adInfo.getInt(MIN_GAMES_FOR_ADS_KEY, MIN_GAMES_FOR_ADS_DEFAULT);
                }
            });

    /**
     * Seconds to milliseconds, so the default of 60 gives 60000.
     */
    public long getFirstTimeIntervalMillis() {
        return firstTimeInterval * 1000;
    }

    public long getTimeIntervalMillis() {
        // The default of 120 seconds gives 120000.
        return timeInterval * 1000;
    }

    /**
     * The value is read with getInt and stored as a long, so the default is 5.
     */
    public long getMinGamesForAds() {
        return minGamesForAds;
    }
}
