package com.welronix.ui;

import com.welronix.ui.gl.GLBridge;
import com.welronix.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * Chooses an EGL config in two stages: eglChooseConfig filters on the attribute list, then each
 * candidate is scored against the parallel min/max/target arrays below, which share an index with
 * properties.
 */
class GLConfiguration implements GLView.EGLConfigChooser
{
	public boolean needDepthBuffer;
	public int needStencilBits;

	// the texture filter mode to use
	public int textureFilter = GL10.GL_LINEAR;

	public Director.RendererClass rendererClass = Director.RendererClass.HARDWARE;

	/**
	 * Allows configuring the properties we want. Parallel arrays.
	 */
	private int[] properties = {
			EGL10.EGL_RED_SIZE,
			EGL10.EGL_GREEN_SIZE,
			EGL10.EGL_BLUE_SIZE,
			EGL10.EGL_ALPHA_SIZE,
			EGL10.EGL_DEPTH_SIZE,
			EGL10.EGL_STENCIL_SIZE,
			EGL10.EGL_CONFIG_CAVEAT
	};

	/**
	 * Only the color channels are bounded (4 to 8 bits); the MAX/MIN sentinels leave alpha, depth,
	 * stencil and caveat unbounded.
	 */
	private int[] maxValues = {8, 8, 8, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
	private int[] minValues = {4, 4, 4, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
	/**
	 * Score is the sum of |target - actual| over all properties. For example, with depth, stencil
	 * and caveat all on target, an R8 G8 B8 A0 config scores 3+2+3+0 = 8 and an R5 G6 B5 A0 config
	 * scores 0, so the 565 config wins.
	 */
	private int[] targetValues = {5, 6, 5, 0, 0, 0, EGL10.EGL_NONE};

	/**
	 * Each entry stays -1 until chooseConfig succeeds, and also if reading that attribute from the
	 * chosen config fails.
	 */
	private int[] actualValues = { -1, -1, -1, -1, -1, -1, -1 };

	public void setTargetValue(final int property, final int value)
	{
		for (int i = 0; i < properties.length; i++)
		{
			if (properties[i] == property)
			{
				targetValues[i] = value;
				return;
			}
		}

		throw new IllegalArgumentException("Configuring attribute " + property + " is not supported.");
	}

	public void setMaxValue(final int property, final int value)
	{
		for (int i = 0; i < properties.length; i++)
		{
			if (properties[i] == property)
			{
				maxValues[i] = value;
				return;
			}
		}

		throw new IllegalArgumentException("Configuring attribute " + property + " is not supported.");
	}

	public void setMinValue(final int property, final int value)
	{
		for (int i = 0; i < properties.length; i++)
		{
			if (properties[i] == property)
			{
				minValues[i] = value;
				return;
			}
		}

		throw new IllegalArgumentException("Configuring attribute " + property + " is not supported.");
	}

	/**
	 * After chooseConfig has been called, returns the actual value we got for a given property.
	 *
	 * @param property The property we want the value of.
	 * @return The actual value acquired.
	 */
	public int getActualValue(int property)
	{
		for (int i = 0; i < properties.length; i++)
		{
			if (properties[i] == property)
			{
				return actualValues[i];
			}
		}

		throw new IllegalArgumentException("Configuring attribute " + property + " is not supported.");
	}

	static final String configAttributeNames[] = {
			"EGL_BUFFER_SIZE",
			"EGL_RED_SIZE", "EGL_GREEN_SIZE", "EGL_BLUE_SIZE", "EGL_ALPHA_SIZE",
			"EGL_CONFIG_CAVEAT", "EGL_CONFIG_ID", "EGL_DEPTH_SIZE", "EGL_LEVEL",
			"EGL_MAX_PBUFFER_WIDTH", "EGL_MAX_PBUFFER_HEIGHT", "EGL_MAX_PBUFFER_PIXELS",
			"EGL_NATIVE_RENDERABLE", "EGL_NATIVE_VISUAL_ID", "EGL_NATIVE_VISUAL_TYPE",
			"EGL_SAMPLES", "EGL_STENCIL_SIZE", "EGL_SURFACE_TYPE", "EGL_TRANSPARENT_TYPE",
			"EGL_TRANSPARENT_RED_VALUE", "EGL_TRANSPARENT_GREEN_VALUE", "EGL_TRANSPARENT_BLUE_VALUE",
			"EGL_RENDERABLE_TYPE",
	};
	static final int configAttributes[] = {
			EGL10.EGL_BUFFER_SIZE, EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE,
			EGL10.EGL_ALPHA_SIZE,
			EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_CONFIG_ID, EGL10.EGL_DEPTH_SIZE, EGL10.EGL_LEVEL,
			EGL10.EGL_MAX_PBUFFER_WIDTH, EGL10.EGL_MAX_PBUFFER_HEIGHT, EGL10.EGL_MAX_PBUFFER_PIXELS,
			EGL10.EGL_NATIVE_RENDERABLE, EGL10.EGL_NATIVE_VISUAL_ID, EGL10.EGL_NATIVE_VISUAL_TYPE,
			EGL10.EGL_SAMPLES, EGL10.EGL_STENCIL_SIZE, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_TRANSPARENT_TYPE,
			EGL10.EGL_TRANSPARENT_RED_VALUE, EGL10.EGL_TRANSPARENT_GREEN_VALUE, EGL10.EGL_TRANSPARENT_BLUE_VALUE,
			EGL10.EGL_RENDERABLE_TYPE
	};

	/**
	 * EGL10 defines no constant for the ES 2.0 renderable bit, so its value is given here.
	 */
	private static final int EGL_OPENGL_ES2_BIT = 0x0004;

	/**
	 * Override this to change the config parameters, how we decide what's a priority and what's not
	 * what is "necessary" and what isn't, etc.
	 *
	 * This version asks for at least 4 bits per color channel on a window surface, with the
	 * requested depth and stencil buffers.
	 */
	protected int[] getConfigAttributes()
	{
		// Ask for a minimal color configuration; the best match is picked afterwards.
		return new int[]{
				EGL10.EGL_RED_SIZE, 4,
				EGL10.EGL_GREEN_SIZE, 4,
				EGL10.EGL_BLUE_SIZE, 4,
				EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
				EGL10.EGL_DEPTH_SIZE, needDepthBuffer ? 1 : 0,
				EGL10.EGL_STENCIL_SIZE, needStencilBits,
				(GLBridge.OPEN_GL_20 ? EGL10.EGL_RENDERABLE_TYPE : EGL10.EGL_NONE), EGL_OPENGL_ES2_BIT, // require OpenGL ES 2.0 rendering when using it
				EGL10.EGL_NONE
		};
	}

	/**
	 * Override this to indicate whether this attribute is "necessary".  These are used when we tried to find a match and failed.  It tries to find a good
	 * compromise by removing parameters that aren't necessary, and then trying again.
	 *
	 * This version only allows the stencil size to be removed from the params.
	 */
	protected boolean isAttributeAbsolutelyNecessary(int attribute)
	{
		//noinspection RedundantIfStatement
		if (attribute == EGL10.EGL_STENCIL_SIZE)
		{
			// Returning false lets makeRestrictionsBroader drop the stencil request when no config
			// matches.
			return false;
		}

		return true;
	}

	protected void setupTargetValues()
	{
		// The request list asks for a depth of at least 1; scoring then prefers configs near 16
		// bits.
		setTargetValue(EGL10.EGL_DEPTH_SIZE, needDepthBuffer ? 16 : 0);
		setTargetValue(EGL10.EGL_STENCIL_SIZE, needStencilBits);
	}

	// Subclasses can override these as they see fit

	/**
	 * If eglChooseConfig returns no configs on the first try, this method will be called before we try different parameters,
	 * so this is a good place to log something.
	 */
	protected void eglChooseConfigReturnedNoConfigurations()
	{
	}

	/**
	 * If we were unable to find any configs matching the current parameter list, this method will be called before we try
	 * different parameters. Like eglChooseConfigReturnedNoConfigurations(), this is a good place to log something.
	 */
	protected void noGoodMatches()
	{
	}

	// End override area

	@Override
	public EGLConfig chooseConfig(final EGL10 egl, final EGLDisplay display)
	{
		// makeRestrictionsBroader edits this array in place, so it must be a fresh copy on every
		// call.
		final int[] configAttributes = getConfigAttributes();
		setupTargetValues();

		int[] numConfigs = new int[1];

		// With a null config array, this call only counts the matches into numConfigs[0].
		if (!egl.eglChooseConfig(display, configAttributes, null, 10000, numConfigs))
		{
			throw new RuntimeException("eglChooseConfig failed: " + egl.eglGetError());
		}

		// If we got no valid configurations at all, be a lot more general.
		// Remove any "unnecessary" attributes and see if we get anything.
		while (numConfigs[0] == 0)
		{
			eglChooseConfigReturnedNoConfigurations();

			// The loop ends once no removable attribute remains, because makeRestrictionsBroader
			// then returns false.
			if (!makeRestrictionsBroader(configAttributes))
			{
				// We've removed everything the user didn't absolutely need,
				// and we're still not finding anything.
				break;
			}

			if (!egl.eglChooseConfig(display, configAttributes, null, 10000, numConfigs))
			{
				throw new RuntimeException("second eglChooseConfig failed: " + egl.eglGetError());
			}
		}

		// OK, now if we *still* have no configs, we print them all out and fail.
		if (numConfigs[0] == 0)
		{
			// With a null array, this call returns the total number of configs on the display,
			// whether or not they match.
			egl.eglGetConfigs(display, null, 10000, numConfigs);
			final String error = "eglChooseConfig returned no valid configs.\nActual number of configurations available: " + numConfigs[0];
			int printConfigs = numConfigs[0];
			// Logging is capped at 32 configs to keep the diagnostics short.
			if (printConfigs > 32)
			{
				printConfigs = 32;
			}

			final EGLConfig[] allConfigs = new EGLConfig[printConfigs];
			egl.eglGetConfigs(display, allConfigs, printConfigs, numConfigs);
			egl.eglGetConfigs(display, allConfigs, printConfigs, numConfigs);

			Log.tagD("GLConfiguration", "requested attributes:");
			printConfigAttributes(configAttributes);

			// Print out a list of the EGL configs
			Log.tagD("GLConfiguration", "Available configurations:");
			for (int i = 0; i < printConfigs; i++)
			{
				Log.tagD("GLConfiguration", "===CONFIGURATION #%d===", i + 1);
				printConfig(egl, display, allConfigs[i]);
			}
			throw new RuntimeException(error);
		}

		int configsToShow = numConfigs[0];
		// Only the first 32 matches are fetched and scored.
		if (configsToShow > 32)
		{
			Log.tagD("GLConfiguration", "too many matching configurations - clipping to 32");
			configsToShow = 32;
		}
		final EGLConfig[] configs = new EGLConfig[configsToShow];			// Only get 32 at a time.
		// From here on, numConfigs serves only as a one-element scratch buffer for attribute
		// reads.
		egl.eglChooseConfig(display, configAttributes, configs, configsToShow, numConfigs);

		// Now interpret the valid config results, trying to find the "best" one based on the
		// parameters we like.
		int bestIndex = chooseBestMatchingConfiguration(egl, display, numConfigs, configsToShow, configs);
		// Scoring rejects configs through minValues and maxValues; the loop stops once no
		// unnecessary attribute is left to remove.
		while (bestIndex == -1)
		{
			// We got some configs, but none of them had acceptable values for the stuff that we care about.
			// Drop the "unnecessary" attributes and try again.

			noGoodMatches();
			if (!makeRestrictionsBroader(configAttributes))
			{
				break;
			}

			bestIndex = chooseBestMatchingConfiguration(egl, display, numConfigs, configsToShow, configs);
		}

		// OK, now if we still don't have any, we're hosed.  Try to print something useful for diagnostics, and then throw a RuntimeException().
		if (bestIndex == -1)
		{
			Log.tagD("GLConfiguration", "No matching configuration found: (%d configurations matched by eglChooseConfig)", configsToShow);
			for (int i = 0; i < configsToShow; i++)
			{
				Log.tagD("GLConfiguration", "===CONFIGURATION #%d===", i + 1);
				printConfig(egl, display, configs[i]);
			}
			throw new RuntimeException("No usable configurations. Can't continue.");
		}
		else
		{
			// Records what the chosen config actually provides so that callers can query it
			// through getActualValue.
			for (int i = 0; i < properties.length; i++)
			{
				// Get the value of the current attribute
				boolean success = egl.eglGetConfigAttrib(display, configs[bestIndex], properties[i], numConfigs);
				if (success)
				{
					actualValues[i] = numConfigs[0];
				}
				else
				{
					Log.tagD("GLConfiguration", "Couldn't get value of " + properties[i] + ". Ignoring.");
				}
			}
		}

		egl.eglGetConfigAttrib(display, configs[bestIndex], EGL10.EGL_CONFIG_CAVEAT, numConfigs);
		// A slow caveat marks a non-accelerated config, so the renderer class is downgraded to
		// SOFTWARE.
		if (numConfigs[0] == EGL10.EGL_SLOW_CONFIG)
		{
			rendererClass = Director.RendererClass.SOFTWARE;
		}

		return configs[bestIndex];
	}

	/**
	 * Tries to loosen the restrictions on whatever we're looking for to try and get any match at all.
	 *
	 * @return true if the list of attributes was changed, or false if there were no "unnecessary" attributes to remove
	 */
	private boolean makeRestrictionsBroader(final int[] configAttributes)
	{
		// Compacts the attribute/value pairs toward the front. The write index never passes the
		// read index, so copying in place cannot overwrite an unread pair.
		int index = 0;
		boolean attributeWasRemoved = false;

		// Attributes are copied together with their values, so isAttributeAbsolutelyNecessary()
		// doesn't need to be smart about not removing pairs of values.

		for (int i = 0; i < configAttributes.length; i += 2)
		{
			if (!isAttributeAbsolutelyNecessary(configAttributes[i]))
			{
				attributeWasRemoved = true;
			}
			else
			{
				configAttributes[index] = configAttributes[i];
				// A trailing EGL_NONE has no value after it, so only the key is copied.
				if (i + 1 < configAttributes.length)
				{
					// check to make sure we have a pair, just to be safe
					configAttributes[index + 1] = configAttributes[i + 1];
				}
				index += 2;
			}
		}

		return attributeWasRemoved;
	}

	/**
	 * Chooses the "best" configuration from a set of configurations returned by eglChooseConfig. The
	 * current metric is that it chooses the one with the smallest distance from the ideal values for
	 * all the properties.
	 *
	 * @param egl         The EGL10 we're using
	 * @param numConfigs  A scratch array used to read attribute values
	 * @param configsToUse The number of configurations returned by eglChooseConfig
	 * @param configs     All of the configurations
	 * @return The index of the "best" config, or -1 if none were acceptable
	 */
	private int chooseBestMatchingConfiguration(
	                                            final EGL10 egl,
	                                            final EGLDisplay display,
	                                            final int[] numConfigs,
	                                            final int configsToUse,
	                                            final EGLConfig[] configs)
	{
		// A rejected config keeps dist at MAX_VALUE, and the strict < test below means it is never
		// picked. If every config is rejected, -1 is returned. On equal scores, the earliest index
		// wins.
		int bestConfigIndex = -1;
		int bestConfigDist = Integer.MAX_VALUE;
		for (int i = 0; i < configsToUse; i++)
		{
			// get the value of all the different "interesting" properties
			int dist = 0;

			for (int prop = 0; prop < properties.length; prop++)
			{
				// Get the value of the current attribute
				boolean success = egl.eglGetConfigAttrib(display, configs[i], properties[prop], numConfigs);
				if (success)
				{
					final int value = numConfigs[0];

					// If it's less than the minimal value we want, it's unacceptable
					if (value < minValues[prop])
					{
						// Setting MAX_VALUE marks the config as unacceptable; the break skips its
						// remaining properties.
						dist = Integer.MAX_VALUE;
						break;
					}

					// If it's greater than the maximal value we want, it's also unacceptable.
					if (value > maxValues[prop])
					{
						dist = Integer.MAX_VALUE;
						break;
					}

					// Add the distance from the ideal value
					dist += Math.abs(targetValues[prop] - value);
				}
				else
				{
					// A property that cannot be read adds nothing to the score instead of
					// rejecting the config.
					Log.tagD("GLConfiguration", "Couldn't get value of " + properties[prop] + ". Ignoring.");
				}
			}

			if (dist < bestConfigDist)
			{
				bestConfigDist = dist;
				bestConfigIndex = i;
			}
		}

		return bestConfigIndex;
	}

	private void printConfig(final EGL10 egl, final EGLDisplay display, final EGLConfig config)
	{
		final int[] value = new int[1];
		// configAttributeNames must stay index-aligned with configAttributes.
		for (int i = 0; i < configAttributes.length; i++)
		{
			boolean success = egl.eglGetConfigAttrib(display, config, configAttributes[i], value);
			Log.tagD("GLConfiguration", "\t" + configAttributeNames[i] + " = " + (success ? String.valueOf(value[0]) : "<unavailable>"));
		}
	}

	private void printConfigAttributes(final int[] requestList)
	{
		// Stopping at length - 1 keeps i + 1 in range; EGL_NONE ends the list early, before any
		// leftover entries beyond it.
		for (int i = 0; i < requestList.length - 1; i += 2)
		{
			if (requestList[i] == EGL10.EGL_NONE)
			{
				break;
			}
			int attributeIndex = -1;
			for (int j = 0; j < configAttributes.length; j++)
			{
				if (requestList[i] == configAttributes[j])
				{
					attributeIndex = j;
					break;
				}
			}
			// Attributes that are not in configAttributes are still printed with their values,
			// under a placeholder name.
			Log.tagD("GLConfiguration", "\t" + (attributeIndex == -1 ? "<Unknown Attribute>" : configAttributeNames[attributeIndex]) + " = " + requestList[i + 1]);
		}
	}
}
