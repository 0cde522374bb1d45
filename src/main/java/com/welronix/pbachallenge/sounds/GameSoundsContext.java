/*
 * Groups the sound effect instances started for one context, such as a game, so they can be
 * paused, resumed or stopped together. playSound and playInstance add each instance to a shared
 * list and, unless the context is paused, start it through SoundManager, which skips it while
 * effects are muted. Finished instances are pruned from the list on each play and on every pause
 * or resume. An instance added while paused is not started until setPaused(false). Every method
 * that changes the list asserts that it runs on the main thread.
 */
package com.welronix.pbachallenge.sounds;

import com.welronix.pbachallenge.game.Player;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.sound.SoundEffect;
import com.welronix.system.sound.SoundEffectInstance;
import com.welronix.ui.Director;

import java.util.ArrayList;
import java.util.List;

/** Used for tracking sounds that are associated with a specific context, such as a game. */
public class GameSoundsContext
{
    private boolean soundsPaused;
    /**
     * Instances started or queued here and not yet seen as finished; only cleanUpList,
     * stopInstance and stopAll remove entries.
     */
    private List<SoundEffectInstance> playingInstances = new ArrayList<SoundEffectInstance>();
    
    public Player currentPlayer; // The player whose turn it is currently.
    
    public void playSound(SoundEffect sound)
    {
        if (sound != null) {
            playInstance(sound.instantiate());
        }
    }
    
    public void playInstance(SoundEffectInstance instance)
    {
        Asserts.CSAssert(Director.isMainThread());
        if (instance != null) {
            // Added even while paused, so that a later setPaused(false) starts it.
            playingInstances.add(instance);
            if (!soundsPaused) {
                SoundManager.playSoundEffect(instance);
                // Pruning runs after the new instance starts, so it drops any entry that no longer
                // reports playing.
                cleanUpList();
            }
        }
    }
    
    public void stopInstance(SoundEffectInstance instance)
    {
        Asserts.CSAssert(Director.isMainThread());
        // indexOf compares with equals; an instance already pruned or never added here is not
        // stopped.
        int index = playingInstances.indexOf(instance);
        if (index != -1) {
            instance.stop();
            playingInstances.remove(index);
        }
    }
    
    public void stopAll()
    {
        Asserts.CSAssert(Director.isMainThread());
        for (SoundEffectInstance sound : playingInstances) {
            sound.stop();
        }
        
        playingInstances.clear();
    }
    
    public void setPaused(boolean paused)
    {
        Asserts.CSAssert(Director.isMainThread());
        // Repeating the current state does nothing, so instances are never paused or resumed
        // twice.
        if (paused != soundsPaused) {
            soundsPaused = paused;
            if (soundsPaused) {
                // Clean up all the ones that have finished, so we don't have to pause them.
                cleanUpList();
                for (SoundEffectInstance instance : playingInstances) {
                    instance.pause();
                }
            }
            else {
                for (SoundEffectInstance instance : playingInstances) {
                    // Resuming goes through SoundManager, so effects stay silent while muted, and
                    // the cleanup below drops entries that did not start.
                    SoundManager.playSoundEffect(instance);
                }
                cleanUpList();
            }
        }
    }
    
    private void cleanUpList()
    {
        // First, clean up the list of any instances that have stopped.
        List<SoundEffectInstance> doneInstances = null;
        // Finished entries are gathered into a separate list, created only when needed, because
        // removing inside this for-each loop would throw ConcurrentModificationException.
        for (SoundEffectInstance sound : playingInstances) {
            if (!sound.getPlaying()) {
                if (doneInstances == null) {
                    doneInstances = new ArrayList<SoundEffectInstance>();
                }
                doneInstances.add(sound);
            }
        }
        
        if (doneInstances != null) {
            playingInstances.removeAll(doneInstances);
        }
    }
    
    public boolean isPaused()
    {
        return soundsPaused;
    }
}
