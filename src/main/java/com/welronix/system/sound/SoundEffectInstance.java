package com.welronix.system.sound;

import com.welronix.util.Point3D;

/**
 * This class plays or controls the playing of a {@link SoundEffect}.
 */
public abstract class SoundEffectInstance {
	/**
	 * Default volume and pitch of 1 match the defaults in SoundEffectInstanceConfiguration, so
	 * applying a fresh configuration leaves these unchanged.
	 */
	protected float volume = 1;
	protected boolean loop;
	protected int priority;
	protected float pitch = 1;
	/**
	 * Final and owned by this instance; setters and getters copy coordinates in and out, so
	 * callers never hold a reference to these points.
	 */
	protected final Point3D position = new Point3D(), velocity = new Point3D();

	private boolean addedToPlayingList;

	public abstract SoundEffect getSoundEffect();

	public abstract void play();

	public abstract void pause();

	public abstract void stop();
	
	public abstract boolean getPlaying();

	/**
	 * Sets the times between which the loop jumps back and forth
	 */
	abstract void setLoopTimes(int startTime, int endTime, int loopCount);

	public float getVolume() {
		return volume;
	}

	public void setVolume(float volume) {
		this.volume = volume;
	}

	public boolean getLoop() {
		return loop;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public float getPitch() {
		return pitch;
	}

	public void setPitch(float pitch) {
		this.pitch = pitch;
	}

	/**
	 * Get the 3D position of the instance in the world
	 * @param result a Point 3D whose values are set with the x, y, and z coordinates of the position of the sound
	 * @return The Point3D passed in
	 */
	public Point3D getPosition(Point3D result) {
		// Copies into the caller's point so no Point3D is allocated per call and the internal
		// position cannot be changed through the result.
		result.set(position.x,position.y,position.z);
		return result;
	}

	/**
	 * Set the 3D position of the instance in the world
	 * @param newPosition a Point 3D representing the position of the sound
	 */
	public void setPosition(Point3D newPosition) {
		// Copies the coordinates, so later changes to newPosition do not move the sound.
		position.set(newPosition.x,newPosition.y,newPosition.z);
	}

	/**
	 * Get the 3D velocity of the instance in the world
	 * @param result the result objecs whose values will be set to the value of the velocity
	 * @return the result object
	 */
	public Point3D getVelocity(Point3D result) {
		result.set(velocity.x,velocity.y,velocity.z);
		return result;
	}

	/**
	 * Set the 3D velocity of the instance in the world
	 * @param newVelocity a Point 3D representing the velocity of the sound
	 */
	public void setVelocity(Point3D newVelocity) {
		velocity.set(newVelocity.x,newVelocity.y,newVelocity.z);
	}

	/**
	 * Get the position in the sound at which the instance is playing
	 */
	public float getCurrentTime() {
		// Base instances report 0 and ignore seeking; subclasses that support it override both
		// methods.
		return 0;
	}

	/**
	 * Jump to a specific position in the sound at which the instance is playing
	 * @param time new time to jump to
	 */
	public void setCurrentTime(float time) {
	}

	/**
	 * Sets all of the properties of this instance at once from the values in the configuration
	 * @param configuration The collection of properties to set
	 */
	public void setConfiguration(SoundEffectInstanceConfiguration configuration) {
		// Goes through the setters rather than the fields so subclasses that override a setter
		// still see every value.
		setLoop(configuration.loop);
		setVolume(configuration.volume);
		setPitch(configuration.pitch);
		setPosition(configuration.position);
		setVelocity(configuration.velocity);
		setPriority(configuration.priority);
	}
	
	/**
	 * Copies the current properties of the instance into result
	 * @param result A configuration object to use to return the current configuration values
	 * @return result
	 */
	public SoundEffectInstanceConfiguration getConfiguration(SoundEffectInstanceConfiguration result) {
		result.loop = loop;
		result.pitch = pitch;
		result.volume = volume;
		result.priority = priority;
		// Copies coordinates into the result's own final points instead of sharing this instance's
		// points.
		result.position.set(position.x,position.y,position.z);
		result.velocity.set(velocity.x,velocity.y,velocity.z);
		return result;
	}
	
	public void setPlaying(boolean playing) {
		// Only acts on a change, so asking for the current state does not restart or re-pause the
		// sound.
		if (getPlaying() != playing) {
			if (playing)
				play();
			else
				pause();
		}
	}

	/**
	 * Updates only the flag, without touching SoundEffect.playingInstances; the caller must keep
	 * the two consistent.
	 */
	void setAddedToPlayingList(boolean addedToPlayingList) {
		this.addedToPlayingList = addedToPlayingList;
	}

	void setShouldBeInPlayingList(boolean shouldBeInPlayingList) {
		// The flag makes repeated calls idempotent, so the instance is added to or removed from
		// the shared list at most once per change.
		if (addedToPlayingList != shouldBeInPlayingList) {
			addedToPlayingList = shouldBeInPlayingList;
			// The shared list is guarded by its own monitor, so every access to it must lock on it
			// too.
			synchronized (SoundEffect.playingInstances) {
				if (shouldBeInPlayingList)
					SoundEffect.playingInstances.add(this);
				else
					SoundEffect.playingInstances.remove(this);
			}
		}
	}
}
