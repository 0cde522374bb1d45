/*
 * Declares no clamping; values outside 0 to 1 are handled by each implementer.
 */
package com.welronix.ui.interfaces;

/**
 * An opacity from 0 (invisible) to 1 (opaque).
 */
public interface Fadable
{
	public float getOpacity();
	public void setOpacity(float opacity);
}
