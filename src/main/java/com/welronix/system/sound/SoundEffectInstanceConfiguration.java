package com.welronix.system.sound;

import com.welronix.util.Point3D;

/**
 * Holds a set of SoundEffectInstance properties that can be applied at once.
 *
 */
public class SoundEffectInstanceConfiguration {
	public int priority;
	/**
	 * Final, so apply or read coordinates with set rather than replacing the points.
	 */
	public final Point3D position = new Point3D(), velocity = new Point3D();
	/**
	 * Volume and pitch default to 1, matching SoundEffectInstance.
	 */
	public float volume = 1, pitch = 1;
	public boolean loop = false;
}
