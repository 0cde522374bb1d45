/*
 * Adds play time to the save's totalPlayTime using the monotonic elapsed-realtime clock. update
 * moves whole seconds into the total and advances the start timestamp by the same amount. pause
 * flushes before stopping, and resume restarts from now, so paused time never counts. getValue
 * adds the unflushed time as a fraction.
 */
package com.welronix.pbachallenge.userdata;

import android.os.SystemClock;

public class GameTimer {
    private boolean paused;
    private SaveGame SaveGame;
    private long loadTimestamp;

    public GameTimer (SaveGame saveGame) {
        this.SaveGame = saveGame;
        this.loadTimestamp = SystemClock.elapsedRealtime();
    }

    public void update () {
        if (!paused) {
            long currentTimestamp = SystemClock.elapsedRealtime();
            // Milliseconds are converted to whole seconds: 2500 ms adds 2.
            // The leftover milliseconds are kept for the next call.
            long elapsedSeconds = (currentTimestamp-loadTimestamp) / 1000;
            SaveGame.discardableData.totalPlayTime += (int) elapsedSeconds;
            this.loadTimestamp += elapsedSeconds * 1000;
        }
    }

    public void pause () {
        update();
        this.paused = true;
    }

    public void resume () {
        // Resetting the start time drops time spent paused; if called while running, time since
        // the last update is dropped too.
        this.loadTimestamp = SystemClock.elapsedRealtime();
        this.paused = false;
    }

    public double getValue () {
        // Example: a total of 120 with 1500 ms unflushed returns 121.5; while paused it is just
        // the stored total.
        return paused ? SaveGame.discardableData.totalPlayTime : (SaveGame.discardableData.totalPlayTime + (SystemClock.elapsedRealtime()-loadTimestamp) * 0.001);
    }
}
