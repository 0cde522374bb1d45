/*
 * Shows an exclamation badge that loops the "breadcrumb_exclamation" sequence and can be shown or
 * hidden, either at once or animated. Showing with animation plays the "_in" sequence, and the
 * delegate switches back to the loop whenever any sequence finishes. Hiding with animation fades
 * opacity to 0 over 0.25 seconds, then hides the view and clears its sequence.
 */
package com.welronix.pbachallenge.views;

import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.ui.View;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;

public class BreadcrumbExclamationView extends View {
	/**
	 * Loaded once per class and shared by every instance.
	 */
	private static Animation animation = Animation.load("breadcrumb_exclamation.animation", false);

	private AnimationView animationView;
	private BreadcrumbExclamationAnimationDelegate delegate;
	/**
	 * Starts true because the constructor already starts the loop, so a first call with true does
	 * nothing.
	 */
	private boolean exclamationShowing = true;
	
	public BreadcrumbExclamationView() {
		super();
		animationView = new AnimationView();
		delegate = new BreadcrumbExclamationAnimationDelegate();
		animationView.setDelegate(delegate);
		AnimationSequence seq = animation.getSequence("breadcrumb_exclamation");
		animationView.setSequence(seq);
		addSubview(animationView);
		setInteractionEnabled(false);
		sizeToFit();
	}
	
	public void setExclamationShowing(boolean newShowing, boolean animated) {
		if(exclamationShowing!=newShowing) {
			exclamationShowing = newShowing;
			// Cancels a pending fade, so a quick hide followed by a show does not end up hidden by
			// the earlier fade's hide step.
			removeAllActions();
			
			if(animated) {
				if(newShowing) {
					// Opacity is reset because an interrupted fade can leave it anywhere down to
					// 0.
					setOpacity(1);
					setVisible(true);
					AnimationSequence seq = animation.getSequence("breadcrumb_exclamation_in");
					animationView.setSequence(seq);
				} else {
					FadeAction fadeAction = new FadeAction(this, 0.25f, 0);
					Runnable hideRunnable = new Runnable() {
						public void run() {
							setVisible(false);
							animationView.setSequence(null);
						}
					};
					CallFunctionAction hideAction = new CallFunctionAction(hideRunnable);
					SequenceAction fadeOut = new SequenceAction(fadeAction, hideAction);
					addAction(fadeOut);
				}
			} else {
				if(newShowing) {
					setOpacity(1);
					setVisible(true);
					AnimationSequence seq = animation.getSequence("breadcrumb_exclamation");
					animationView.setSequence(seq);
				} else {
					setVisible(false);
					animationView.setSequence(null);
				}
			}
		}
	}

	private class BreadcrumbExclamationAnimationDelegate extends AnimationDelegate {

		/**
		 * Runs after every finished sequence, including the loop itself, so the loop restarts each
		 * time and the "_in" sequence hands over to it.
		 */
		public void didFinishSequence(AnimationView animationView,
				AnimationSequence sequence) {
				AnimationSequence seq = animation.getSequence("breadcrumb_exclamation");
				animationView.setSequence(seq);
		}
	}
}
