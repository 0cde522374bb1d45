package com.welronix.ui.action;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Image;
import com.welronix.ui.interfaces.Animatable;
import com.welronix.util.Log;

/**
 * This {@link Action} allows an {@link Animatable} to move through a set of {@link Image}s or Image Names provided during creation, pausing
 * between each one as a function of the provided Frames per second parameter.
 */
public class AnimationAction extends DurationAction {
	private Animatable imgView;
	private int lastFrameNumber;
	private String []frameNames;
	private Image[] frameImages;
	int frameCount;
	private boolean framesAreStrings;
	private float secondsPerFrame;
	
	/**
	 * Creates an AnimationAction to be run on an {@link Animatable} moving through the provides {@link Image}s on the 
	 * specified schedule.
	 * @param animatable What to animate on
	 * @param framesPerSecond How many frames to display per second. ( 1.0f/framesPerSecond ) becomes the number of seconds between frames in the animation duration.
	 * @param frameNames The names of the {@link Image}s to use as the frames of the animation, in order.
	 */
	public AnimationAction(Animatable animatable, float framesPerSecond, String... frameNames) {
		// Duration is set in init once the frame count is known.
		super(0.0f);
		this.frameNames = new String[frameNames.length];
		// Copies the frames so later changes to the caller's array do not affect the animation.
		System.arraycopy(frameNames, 0, this.frameNames, 0, frameNames.length);
		frameCount = this.frameNames.length;
		framesAreStrings = true;
		init(framesPerSecond, animatable);
	}
	
	/**Loader constructor
	 * TODO Can't save or load animation actions.
	 */
	protected AnimationAction(PLStateLoader loader) {
		super(loader);
	}
	
	/*TODO
	 * there is not yet a way to load Image objects from PLStateLoaders.
	 * once there is, write the implementation here.
	 * @see com.welronix.ui.action.Action#initWithStateLoader(com.welronix.system.saving.propertylist.PLStateLoader)
	 */
	@Override
	public void initWithStateLoader(PLStateLoader loader)  {
		Log.tagD("AnimationAction", "Saving/Loading AnimationActions is not implemented");
	}
	
	/*TODO
	 * there is not yet a way to save Image objects from PLStateSavers.
	 * once there is, write the implementation here.
	 * @see com.welronix.ui.action.Action#saveState(com.welronix.system.saving.propertylist.PLStateSaver)
	 */
	@Override
	public void saveState(PLStateSaver saver) {
		Log.tagD("AnimationAction", "Saving/Loading AnimationActions is not implemented");
	}

	/**
	 * Creates an AnimationAction to be run on an {@link Animatable} moving through the provides {@link Image}s on the 
	 * specified schedule.
	 * @param animatable What to animate on
	 * @param framesPerSecond How many frames to display per second. ( 1.0f/framesPerSecond ) becomes the number of seconds between frames in the animation duration.
	 * @param images The Images to use as the frames of the animation, in order.
	 */
	public AnimationAction(Animatable animatable, float framesPerSecond, Image... images) {
		super(0.0f);
		this.frameImages = new Image[images.length];
		System.arraycopy(images, 0, this.frameImages, 0, images.length);
		frameCount = this.frameImages.length;
		framesAreStrings=false; // Images not image names!
		init(framesPerSecond, animatable);
	}
	
	/**
	 * Performs initialization as part of the Constructors
	 */
	private void init(float framesPerSecond, Animatable imgView) {
		this.imgView = imgView;
		secondsPerFrame = 1f/framesPerSecond;
		// For example, 10 fps with 5 frames gives 0.1s per frame and a 0.5s duration.
		duration = secondsPerFrame * frameCount;
		// -1 makes frame 0 count as new on the first update.
		lastFrameNumber = -1;
		
		// The check runs after the duration is computed, so an empty list throws before any
		// update.
		if(frameCount<1)
			throw new RuntimeException("Sprite animation must have at least one frame");
	}

	
	/* (non-Javadoc)
	 * @see com.welronix.ui.action.DurationAction#update(float)
	 */
	@Override
	public void update(float totalElapsedTime) {
		if(!isDone()) {
			super.update(totalElapsedTime);
			
			// Truncates to the frame being shown. At 0.25s with 0.1s per frame this gives frame 2.
			// Clamped to the last frame so the end, where elapsed equals duration, still shows it.
			int frameNumber=Math.min((int)(elapsed/secondsPerFrame), frameCount - 1);
			
			// Only sets an image when the frame changes, and never steps backwards.
			if(frameNumber>lastFrameNumber && frameNumber<frameCount) {
				if (framesAreStrings){
					imgView.setImageName(frameNames[frameNumber]);
				} else {
					imgView.setImage(frameImages[frameNumber]);
				}
				lastFrameNumber = frameNumber;
			}
		}
	}
	
	
	/**
	 * Jumps to the end of the action immediately.
	 * And advances the action to its final {@link Image}.
	 */
	@Override
	public void finish() {
		// Does not call super.finish(); it shows the last frame directly without running update.
		if(!isDone()){
			if (framesAreStrings){
				imgView.setImageName(frameNames[frameCount - 1]);
			} else {
				imgView.setImage(frameImages[frameCount - 1]);
			}
			setDone();
		}
	}
	
	/**
	 * If this action has been completed, resets it as if it was brand new,
	 * so that the next update shows the frames again from the first one.
	 */
	@Override
	public void rewind() {
		super.rewind();
		// Resets so that frame 0 is shown again after a rewind.
		lastFrameNumber = -1;
	}

}
