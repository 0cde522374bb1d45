package com.welronix.ui.view;

import android.opengl.GLES20;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.View;

/**
 * Subviews of MaskedViews are masked if one or more {@link Mask} views are rendered before them.
 * <p>
 * A Mask only affects the views rendered after it.  Depending on {@link #setShowInMaskedArea(boolean)},
 * the content of a MaskedView is drawn either only inside the area covered by a Mask, or only outside of it.
 * This is done with the OpenGL depth test against the depth written by the Mask.
 */
public class MaskedView extends View {
	private boolean showInMaskedArea;
	
	/**
	 * Masked content tests against the mask depth but never writes depth, so the mask's 0.5 stays
	 * in place for later views. The range 0.5 to 0.5 makes every fragment compare as exactly 0.5.
	 */
	private void doMaskedViewInit() {
		OpenGLState state = getOpenGLState();
		state.setDepthTestEnabled(true);
		state.setDepthMask(false);
		state.setDepthRange(0.5f, 0.5f);
	}
	
	/**
	 * Create a MaskedView that shows its content only outside the masked area
	 */
	public MaskedView() {
		this(false);
	}

	/**
	 * Create a MaskedView using the properties of the specified state loader.  This constructor is intended
	 * for internal use only.  
	 * @param loader - the property list state loader to load from
	 */
	protected MaskedView(PLStateLoader loader) {
		super(loader);
	}
	
	@Override
	public void initWithStateLoader(PLStateLoader loader)
			throws StateSaverException {
		super.initWithStateLoader(loader);
		doMaskedViewInit();
		// Must follow doMaskedViewInit so the depth function is set on the state that init
		// configured.
		setPrimitiveShowInMaskedArea(loader.getBoolean("showInMaskedArea"));
	}
	
	/**
	 * Create a masked view, optionally showing subviews in the masked area
	 * of a Mask.
	 * @param showInMaskedArea - <code>true</code> to show the content only inside the area covered by a Mask,
	 * <code>false</code> to show it only outside of it.
	 */	
	public MaskedView(boolean showInMaskedArea) {
		doMaskedViewInit();
		setPrimitiveShowInMaskedArea(showInMaskedArea);
	}
	
	/**
	 * If a View is shown in the masked area, it must pass the depth test.  Views that are hidden outside of a 
	 * masked area must not get past this depth test.
	 * 
	 * @return <code>true</code> if this view appears in the area covered by a Mask;
	 * <code>false</code> if it appears outside of it
	 */
	public boolean getShowInMaskedArea() {
		return showInMaskedArea;
	}

	/**
	 * @param showInMaskedArea - <code>true</code> if this view appears in the area covered by a Mask;
	 * <code>false</code> if it appears outside of it
	 */
	public void setShowInMaskedArea(boolean showInMaskedArea) {
		// No GL state change when the value is the same.
		if (showInMaskedArea != this.showInMaskedArea)
			setPrimitiveShowInMaskedArea(showInMaskedArea);
	}
	
	/**
	 * Always sets the depth function, even when the value has not changed. Constructors rely on
	 * this, because the field starts out false. GL_EQUAL passes only where a mask wrote 0.5.
	 * GL_NOTEQUAL passes everywhere else.
	 */
	private void setPrimitiveShowInMaskedArea(boolean showInMaskedArea) {
		this.showInMaskedArea = showInMaskedArea;
		OpenGLState state = getOpenGLState();
		if (showInMaskedArea) {
			state.setDepthFunction(GLES20.GL_EQUAL);
		} else {
			state.setDepthFunction(GLES20.GL_NOTEQUAL);
		}
	}

	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException {
		super.saveState(saver);
		saver.put("showInMaskedArea", showInMaskedArea);
	}
};
