/*
 * Java front end to a native audio engine that holds effects and their instances as long handles.
 * getSoundEffectNamed loads and caches effects by name. play reuses an idle shared instance or
 * creates one, and Instance forwards each setting to its native instance while keeping Java-side
 * copies. Each native handle is paired with a NativeObjectDestructionReference and a destroyer
 * that routes to destroySoundEffect or destroyInstance. cleanup prunes playingInstances and Sound
 * reads it to pause and resume everything. The listener position, velocity and orientation are
 * mirrored in static fields and pushed to the engine on each change, and the static initializer
 * starts the engine and hooks pause and memory warnings.
 */
package com.welronix.system.sound;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.NativeResource;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;
import com.welronix.util.Point3D;
import com.welronix.util.WeakValueHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class SoundEffect {
    /**
     * Copy of the value last sent by setDefaultReferenceDistance; it reads 0 until that is first
     * called.
     */
    private static float defaultReferenceDistance = 0.0F;
    /**
     * Guarded by its own monitor; cleanup removes the instances that no longer report playing.
     */
    static final Collection<SoundEffectInstance> playingInstances = new ArrayList<>();
    /**
     * Also serves as the lock for each effect's sharedInstances; play and flushCache take it.
     */
    private static final WeakValueHashMap<String, SoundEffect> cache = new WeakValueHashMap<>();
    private static final Point3D listenerPosition = new Point3D();
    private static final Point3D listenerVelocity = new Point3D();
    /**
     * Starting values of the listener copies; they reach the engine only when a setter runs, and
     * the direction-only and up-only setters resend the other stored vector.
     */
    private static final Point3D listenerOrientation = new Point3D(0.0F, 0.0F, -1.0F);
    private static final Point3D listenerUp = new Point3D(0.0F, 1.0F, 0.0F);

    protected static final NativeObjectDestroyer SOUND_EFFECT_DESTROYER = new NativeObjectDestroyer() {

        @Override
        public void destroy(long soundEffect) {
            destroySoundEffect(soundEffect);
        }

    };
    /**
     * Configuration used by the no-argument play.
     */
    private static final SoundEffectInstanceConfiguration defaultConfig = new SoundEffectInstanceConfiguration();
    protected static final NativeObjectDestroyer INSTANCE_DESTROYER = new NativeObjectDestroyer() {

        @Override
        public void destroy(long instance) {
            destroyInstance(instance);
        }

    };

    private final String name;
    /**
     * Native effect handle, never 0 once construction succeeds.
     */
    protected final long soundEffect;
    private float duration;
    /**
     * Created lazily by play; holds the instances reused for fire-and-forget playback.
     */
    private Collection<SoundEffectInstance> sharedInstances = null;

    static private native void initEngine();

    private static native long createSoundEffect(NativeResource nr, String soundName, boolean isStreamed);

    static native void destroySoundEffect(long soundEffect);

    private static native long createInstance(long soundEffect);

    static native void destroyInstance(long instance);

    private static native void releaseUnusedResources();

    private static native float getDuration(long soundEffect);

    private static native void setLoop(long instance, boolean loop);

    private static native void setLoopTimes(long instance, int introStartFrame, int loopStartFrame, int loopEndFrame);

    private static native void setVolume(long instance, float volume);

    private static native void setPitch(long instance, float pitch);

    private static native void setPosition(long instance, float x, float y, float z);

    private static native void setVelocity(long instance, float x, float y, float z);

    private static native boolean getPlaying(long instance);

    private static native void play(long instance);

    private static native void pause(long instance);

    private static native void stop(long instance);

    private static native float getCurrentTime(long instance);

    private static native void setCurrentTime(long instance, float currentTime);

    private static native void setConfiguration(long instance, float volume, float pitch, boolean loop, int priority, float x,
            float y, float z, float vx, float vy, float vz);

    private static native void setPriority(long instance, int priority);

    private static native void doSetDefaultReferenceDistance(float referenceDistance);

    private static native void doSetListenerPosition(float x, float y, float z);

    private static native void doSetListenerVelocity(float x, float y, float z);

    private static native void doSetListenerOrientation(float dx, float dy, float dz, float ux, float uy, float uz);

    static {
        // Runs when the class initializes, before any constructor can create an effect through the
        // native calls.
        initEngine();
        ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {

            @Override
            public void run() {
                releaseUnusedResources();
            }
        });
        ConcreteApplication.getConcreteApplication().runOnMemoryWarning(new Runnable() {

            @Override
            public void run() {
                // Prunes finished instances from the playing list, then drops idle shared
                // instances from every cached effect.
                cleanup();
                flushCache();
            }
        });
    }

    public static SoundEffect getSoundEffectNamed(String name) {
        synchronized (cache) {
            SoundEffect effect = cache.get(name);
            if (effect == null) {
                try {
                    effect = new SoundEffect(name);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (effect != null) {
                    cache.put(name, effect);
                }
            }
            return effect;
        }
    }

    static void soundsEnabledToggled(boolean enabled) {
        // Only disabling acts: each playing instance is stopped, then cleanup drops the ones that
        // no longer report playing. Enabling restarts nothing here.
        if (!enabled) {
            // Turn off all playing sounds
            synchronized (playingInstances) {
                for (SoundEffectInstance i : playingInstances)
                    i.stop();
            }
            cleanup();
        }
    }

    public static Collection<SoundEffectInstance> getPlayingInstances() {
        // drop instances that are no longer playing
        cleanup();

        synchronized (playingInstances) {
            // A copy lets callers such as Sound.pauseSounds iterate without holding the lock.
            return new ArrayList<>(playingInstances);
        }
    }

    public static void cleanup() {
        ArrayList<SoundEffectInstance> removeList = null;
        synchronized (playingInstances) {
            // Removals are collected and applied after the loop, because removing from an
            // ArrayList during for-each iteration throws ConcurrentModificationException.
            for (SoundEffectInstance instance : playingInstances) {
                if (!instance.getPlaying()) {
                    instance.setAddedToPlayingList(false);
                    if (removeList == null)
                        removeList = new ArrayList<>();
                    removeList.add(instance);
                }
            }
            if (removeList != null)
                playingInstances.removeAll(removeList);
        }
    }

    public static void flushCache() {
        synchronized (cache) {
            for (SoundEffect e : cache)
                e.removeUnusedSharedInstances();
        }
    }

    public static void setListenerPosition(Point3D position) {
        listenerPosition.set(position);
        doSetListenerPosition(listenerPosition.x, listenerPosition.y, listenerPosition.z);
    }

    public static Point3D getListenerPosition(Point3D position) {
        // Fills the caller's object instead of handing out the internal one; the other listener
        // getters work the same way.
        position.set(listenerPosition);
        return position;
    }

    public static void setListenerVelocity(Point3D velocity) {
        listenerVelocity.set(velocity);
        doSetListenerVelocity(listenerVelocity.x, listenerVelocity.y, listenerVelocity.z);
    }

    public static Point3D getListenerVelocity(Point3D velocity) {
        velocity.set(listenerVelocity);
        return velocity;
    }

    public static void setListenerOrientation(Point3D direction, Point3D up) {
        listenerOrientation.set(direction);
        listenerUp.set(up);
        doSetListenerOrientation(listenerOrientation.x, listenerOrientation.y, listenerOrientation.z, listenerUp.x, listenerUp.y,
                listenerUp.z);
    }

    public static void setListenerOrientation(Point3D direction) {
        listenerOrientation.set(direction);
        doSetListenerOrientation(listenerOrientation.x, listenerOrientation.y, listenerOrientation.z, listenerUp.x, listenerUp.y,
                listenerUp.z);
    }

    public static Point3D getListenerOrientation(Point3D direction) {
        direction.set(listenerOrientation);
        return direction;
    }

    public static void setListenerUp(Point3D up) {
        listenerUp.set(up);
        doSetListenerOrientation(listenerOrientation.x, listenerOrientation.y, listenerOrientation.z, listenerUp.x, listenerUp.y,
                listenerUp.z);
    }

    public static Point3D getListenerUp(Point3D up) {
        up.set(listenerUp);
        return up;
    }

    public static void setDefaultReferenceDistance(float referenceDistance) {
        // The native call is made before the stored copy changes.
        doSetDefaultReferenceDistance(referenceDistance);
        defaultReferenceDistance = referenceDistance;
    }

    public static float getDefaultReferenceDistance() {
        return defaultReferenceDistance;
    }

    SoundEffect(String name, boolean streamed) {
        this.name = name;
        NativeResource nr = new NativeResource(this.name);
        this.soundEffect = createSoundEffect(nr, this.name, streamed);
        // A 0 handle means the engine could not create the effect; the exception reaches
        // getSoundEffectNamed, which then returns null.
        if (this.soundEffect == 0L)
            throw new RuntimeException("Native Initialization Failed");
        // Ties the handle to this object and to SOUND_EFFECT_DESTROYER, the path by which
        // destroySoundEffect is called for it.
        new NativeObjectDestructionReference(this, this.soundEffect, SOUND_EFFECT_DESTROYER);
        // The duration is asked for once and kept.
        duration = getDuration(this.soundEffect);
    }

    SoundEffect(String name) {
        this(name, false);
    }

    public String getName() {
        return name;
    }

    public float getDuration() {
        return duration;
    }

    public void play() {
        play(defaultConfig);
    }

    public void play(SoundEffectInstanceConfiguration config) {
        // With master audio off, nothing is created or played.
        if (Sound.getMasterAudioEnabled()) {
            synchronized (cache) {
                SoundEffectInstance toPlay = null;
                if (sharedInstances != null) {
                    // Takes the first idle instance. Example: two overlapping calls create two
                    // instances, and a third call after the first has finished reuses the first
                    // instead of creating another.
                    for (SoundEffectInstance i : sharedInstances) {
                        if (i.getPlaying())
                            continue;
                        toPlay = i;
                        break;
                    }
                } else
                    sharedInstances = new ArrayList<>();
                if (toPlay == null) {
                    toPlay = this.instantiate();
                    sharedInstances.add(toPlay);
                }

                toPlay.setConfiguration(config);
                toPlay.play();
            }
        }
    }

    public SoundEffectInstance instantiate() {
        // Each call creates a new native instance; play comes here when no shared instance is
        // idle.
        return new Instance();
    }

    private void removeUnusedSharedInstances() {
        // Called from flushCache under the cache lock, which play also holds while it edits
        // sharedInstances.
        if (sharedInstances != null) {
            ArrayList<SoundEffectInstance> toRemove = null;
            for (SoundEffectInstance i : sharedInstances) {
                if (i.getPlaying())
                    continue;
                if (toRemove == null) {
                    toRemove = new ArrayList<>();
                }
                toRemove.add(i);
            }
            if (toRemove != null)
                sharedInstances.removeAll(toRemove);
        }
    }

    /**
     * Wraps one native instance of the enclosing effect; the setters call super to update the
     * Java-side fields and then push the value to the engine.
     */
    private class Instance extends SoundEffectInstance {
        private final long instance;

        public Instance() {
            // Uses the enclosing effect's handle; a 0 result throws before any destroyer is
            // registered.
            instance = createInstance(soundEffect);
            if (instance == 0L)
                throw new RuntimeException("Native Initialization Failed");
            new NativeObjectDestructionReference(this, instance, INSTANCE_DESTROYER);
        }

        @Override
        public SoundEffect getSoundEffect() {
            return SoundEffect.this;
        }

        @Override
        public boolean getPlaying() {
            return SoundEffect.getPlaying(instance);
        }

        @Override
        public void play() {
            if (Sound.getMasterAudioEnabled()) {
                SoundEffect.play(instance);
                // The instance is flagged for the playing list, which Sound pauses and resumes,
                // only after it was started with master audio enabled.
                setShouldBeInPlayingList(true);
            }
        }

        @Override
        public void pause() {
            SoundEffect.pause(instance);
        }

        @Override
        public void stop() {
            SoundEffect.stop(instance);
        }

        @Override
        public void setVolume(float volume) {
            this.volume = volume;
            SoundEffect.setVolume(instance, volume);
        }

        @Override
        public float getCurrentTime() {
            return SoundEffect.getCurrentTime(instance);
        }

        @Override
        public void setCurrentTime(float currentTime) {
            SoundEffect.setCurrentTime(instance, currentTime);
        }

        @Override
        public void setVelocity(Point3D velocity) {
            super.setVelocity(velocity);
            SoundEffect.setVelocity(instance, this.velocity.x, this.velocity.y, this.velocity.z);
        }

        @Override
        public void setPosition(Point3D position) {
            super.setPosition(position);
            SoundEffect.setPosition(instance, this.position.x, this.position.y, this.position.z);
        }

        @Override
        public void setPitch(float pitch) {
            super.setPitch(pitch);
            SoundEffect.setPitch(instance, this.pitch);
        }

        @Override
        public void setPriority(int priority) {
            super.setPriority(priority);
            SoundEffect.setPriority(instance, this.priority);
        }

        @Override
        public void setLoop(boolean loop) {
            super.setLoop(loop);
            SoundEffect.setLoop(instance, this.loop);
        }

        @Override
        void setLoopTimes(int introStartFrame, int loopStartFrame, int loopEndFrame) {
            // LongSound uses this to set its intro and loop frames on the native instance.
            SoundEffect.setLoopTimes(instance, introStartFrame, loopStartFrame, loopEndFrame);
        }

        @Override
        public void setConfiguration(SoundEffectInstanceConfiguration config) {
            // All fields are copied first, then a single native call sends them together.
            this.loop = config.loop;
            this.volume = config.volume;
            this.pitch = config.pitch;
            priority = config.priority;
            position.set(config.position.x, config.position.y, config.position.z);
            velocity.set(config.velocity.x, config.velocity.y, config.velocity.z);
            SoundEffect.setConfiguration(instance, getVolume(), pitch, loop, priority, position.x, position.y, position.z,
                    velocity.x, velocity.y, velocity.z);
        }
    }
}
