/*
 * Shows the inbox as an animation that reflects the unread message count and opens the inbox when
 * clicked. The constructor subscribes to the unread-count notification, so configureAnimation runs
 * both at creation and whenever the count changes. It writes the count into the "messageNumber"
 * text at time zero of the "alert" sequence and plays "inboxOpen" when the count is above zero,
 * otherwise "inboxClosed".
 */
package com.welronix.sauron.inbox;

import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class InboxButton extends AbstractButton<InboxButton> {
	private Animation animation;
	private AnimationView animationView;
	
	public InboxButton() {
		animation = Animation.load("inbox.animation");
		animationView = new AnimationView();
		// Disabled so touches reach the button rather than being taken by the animation view.
		animationView.setInteractionEnabled(false);
		addSubview(animationView);
		
		NotificationCenter.getDefaultCenter().addObserver(this, "unreadCountChanged", "CSInboxManagerUnreadCountChangedNotification", null);
		configureAnimation();
		sizeToFit();
	}
	
	@Override
	protected String defaultAnalyticsIdentifier() {
		return "inbox";
	}
	
	@Override
	protected void stateChanged(int newState, int oldState) {
		// We don't do anything for regular states, everything is handled by
		// the animations.
	}
	
	@Override
	public boolean click() {
		InboxManager.getSharedManager().showInbox();
		
		return true;
	}
	
	/**
	 * Synchronized so that two updates cannot interleave the text key frame and the sequence
	 * switch.
	 */
	private synchronized void configureAnimation() {
		int unreadCount = InboxManager.getSharedManager().getUnreadCount();
		
		AnimationSequence seq = animation.getSequence("alert");
		seq.addKeyFrame(animation.getView("messageNumber"), 
						AnimationSequence.Property.TEXT, 
						0.0F, 
						String.valueOf(unreadCount)
						);
		
		animationView.setSequence(animation.getSequence(unreadCount > 0 ? "inboxOpen" : "inboxClosed"));
	}
	
	/**
	 * Called by name through the observer registration in the constructor, so renaming it breaks
	 * the update.
	 */
	void unreadCountChanged(Notification notification) {
		configureAnimation();
	}
}
