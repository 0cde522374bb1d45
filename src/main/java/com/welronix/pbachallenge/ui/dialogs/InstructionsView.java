/*
 * Shows the instructions as a full-screen scrolling dialog. The animation file depends on whether
 * this is an Amazon build. The controls section is switched to a controller, remote or touch
 * sequence depending on the device. Its delegate watches the scroll view and logs an analytics
 * event the first time the reader reaches the final page of multi-page content.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class InstructionsView extends FullScreenScrollingDialog {

	public InstructionsView(SaveGame saveGame) {
		super(saveGame);
	}

	protected String getAnimationFileName() {
		return MainApplication.getMainApplication().isAmazonBuild() ? "instructions_amazon.animation" : "instructions.animation";
	}

	protected String getContentSequenceName() {
		return "instructions";
	}

	protected void animationCreated() {
		// A TV variant shows "controls_controller" when a controller is present and
		// "controls_remote" otherwise. Every other device gets "controls_touch".
		String s = MainApplication.getMainApplication().isTVVariant() ? (MainApplication.getMainApplication().isControllerPresent() ? "controls_controller"
				: "controls_remote")
				: "controls_touch";
		AnimationUtils.setProperty(getAnimation(), "instructions", "controls", AnimationSequence.Property.SEQUENCE_NAME, s);
	}

	protected Dialog.DialogDelegateInterface createDelegate() {
		return new InstructionsViewDelegate(this);
	}

	public static class InstructionsViewDelegate extends FullScreenScrollingDialog.StaticFullScreenScrollingAnimationDelegate {
		private ScrollView scrollView;
		private boolean loggedRead;

		public InstructionsViewDelegate(Dialog parent) {
			super(parent);
		}

		protected void configureScrollViewContent(AnimationView animationView, AnimatedViewInfo animatedView, ScrollView scrollView, Dictionary properties) {
			// The scroll view is captured before the superclass configures it, so scroll
			// notifications are observed from the start.
			setScrollView(scrollView);
			super.configureScrollViewContent(animationView, animatedView, scrollView, properties);
		}

		private void setScrollView(ScrollView newScrollView) {
			// Moves the scroll observer from the previous scroll view to the new one, so only one
			// is observed at a time. Passing the same instance again changes nothing, and null
			// just stops observing.
			if (scrollView != newScrollView) {
				if (scrollView != null)
					NotificationCenter.getDefaultCenter().removeObserver(this, "ScrollViewDidScrollNotification", scrollView);
				scrollView = newScrollView;
				if (newScrollView != null)
					NotificationCenter.getDefaultCenter().addObserver(this, "scrollViewDidScroll", "ScrollViewDidScrollNotification", newScrollView);
			}
		}

		/**
		 * Invoked by the notification center through the method name registered in setScrollView.
		 */
		private void scrollViewDidScroll(Notification note) {
			if (!loggedRead) {
				boolean scrollable = (scrollView.getPageCountY() > 1);
				// Content with a single page never logs. With 3 pages, the event fires once the
				// current page reaches 3 or more. loggedRead limits the event to once per
				// delegate.
				if (!loggedRead && scrollable && scrollView.getCurrentPageY() >= scrollView.getPageCountY()) {
					loggedRead = true;
					Analytics.logEvent("Instructions Completely Read");
				}
			}
		}
	}

}
