/*
 * Opens the inbox on click and keeps the unread count shown in every sequence of the button's
 * animation, refreshing it whenever the inbox posts its unread-count notification.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.sauron.inbox.InboxManager;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

/**
 * The main menu's mail button: a game button that opens the inbox and writes the inbox's unread
 * count into its animation's "messageNumber" label, if the animation has one.
 */
public class InboxButton extends PBAAnimationButton
{
	public InboxButton()
	{
		// Observes the notification from any sender; the handler is named here and reached through
		// the notification center.
		NotificationCenter.getDefaultCenter().addObserver(this, "unreadCountChanged", "CSInboxManagerUnreadCountChangedNotification", null);
	}

	public void configureAnimation()
	{
		Animation animation = getAnimation();
		// Does nothing when the animation is not loaded yet or has no "messageNumber" view.
		AnimatedViewInfo messageNumber = animation == null ? null : animation.getView("messageNumber");
		if (messageNumber == null)
			return;
		String unread = String.valueOf(InboxManager.getSharedManager().getUnreadCount());
		for (AnimationSequence sequence : animation.getSequences())
			sequence.addKeyFrame(messageNumber, AnimationSequence.Property.TEXT, 0, unread);
		// Makes the current state's sequence apply again so the new text appears at once.
		forceStateChange();
	}

	@Override
	public boolean click()
	{
		InboxManager.getSharedManager().showInbox();
		// Returning true marks the click as handled.
		return true;
	}

	void unreadCountChanged(Notification notification)
	{
		configureAnimation();
	}
}
