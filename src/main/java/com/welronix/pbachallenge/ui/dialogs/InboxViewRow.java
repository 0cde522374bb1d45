/*
 * Renders one inbox message as a tappable row and marks that message read once the row has been
 * fully on screen for a while. setItem must run before the row renders. It swaps the icon-change
 * observer to the new item, picks the "read" or "unread" sequence, writes subject, message and
 * date into every sequence, and parses the summary into the parameter map that getInboxAction
 * returns. render() runs on each frame and starts a timer while the row's bottom edge sits inside
 * the nearest clipping ancestor.
 */
package com.welronix.pbachallenge.ui.dialogs;

import android.text.format.DateFormat;

import com.welronix.sauron.inbox.InboxItem;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.ui.Image;
import com.welronix.ui.View;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationUtils;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.view.ImageView;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;
import com.welronix.util.Rect;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InboxViewRow extends AbstractButton<InboxViewRow> {
	private InboxItem item;
	private Map<String, String> parameters;
	private Point bottom = new Point();
	private boolean setRead;
	private double startFullDisplayTime;
	private AnimationView animationView;
	private Animation animation;
	private Image iconImage;

	public InboxViewRow(AnimationView.Delegate delegate) {
		animationView = new AnimationView();
		animationView.setInteractionEnabled(false);
		animationView.setDelegate(delegate);
		animation = Animation.load("button_inbox_message_row.animation");
		addSubview(animationView);
	}

	public InboxItem getItem() {
		return item;
	}

	public void setItem(InboxItem newItem) {
		// The observer is removed for the outgoing item so that icon changes on a recycled row's
		// old item no longer reach this row.
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSInboxItemIconDidChangeNotification", item);
		item = newItem;
		// Resetting the timer means a newly assigned unread item must earn its own full-display
		// period.
		startFullDisplayTime = 0;
		setRead = item.getRead();
		if (setRead) {
			displayAsRead();
		} else
			animationView.setSequence(animation.getSequence("unread"));
		// The observer is registered under the method name "refreshIcon". The direct call that
		// follows loads the icon straight away instead of waiting for a change notification.
		NotificationCenter.getDefaultCenter().addObserver(this, "refreshIcon", "CSInboxItemIconDidChangeNotification", item);
		refreshIcon(null);

		AnimationUtils.setPropertyInAllSequences(animation, "subject", AnimationSequence.Property.TEXT, item.getSubject());

		parameters = new HashMap<String, String>();
		// A JSON-object summary becomes a string map, one entry per top-level key, with nested
		// values stored as their String.valueOf text. For example,
		// {"message":"Hi","action":"store"} gives message=Hi and action=store. A summary that does
		// not parse as JSON, such as "Hello", is stored whole under "message".
		try {
			JSONObject result = new JSONObject(item.getSummary());
			JSONArray arr = result.names();
			for (int i = 0; arr != null && i < arr.length(); i++) {
				String key = arr.getString(i);
				Object obj = result.get(key);
				parameters.put(key, String.valueOf(obj));
			}
		} catch (JSONException e) {
			parameters.put("message", item.getSummary());
		}

		// If a JSON summary has no "message" key, null is passed as the text.
		AnimationUtils.setPropertyInAllSequences(animation, "text", AnimationSequence.Property.TEXT, parameters.get("message"));
		// Formats the date with Android's short date format for the application context.
		String date = DateFormat.getDateFormat(ConcreteApplication.getConcreteApplication().getApplicationContext()).format(item.getDate());
		AnimationUtils.setPropertyInAllSequences(animation, "date", AnimationSequence.Property.TEXT, date);
	}

	private void displayAsRead() {
		animationView.setSequence(animation.getSequence("read"));
		// Reapplies the last icon that refreshIcon cached, because switching sequences happens
		// through the icon view found by ID.
		ImageView iconView = (ImageView) getViewWithID("icon");
		iconView.setImage(iconImage);
	}

	private void refreshIcon(Notification note) {
		// The icon is loaded on the main thread at the icon view's current width, truncated to
		// int, and cached for displayAsRead.
		Director.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				ImageView iconView = (ImageView) getViewWithID("icon");
				iconImage = item.loadIcon((int) iconView.getWidth());
				iconView.setImage(iconImage);
			}
		});
	}

	@Override
	public void render() {
		super.render();
		if (!setRead) {
			View clipper = getSuperview();
			// Walks up to the nearest ancestor with clipping enabled. If there is none, the row is
			// never marked read.
			while (clipper != null && !clipper.getClippingEnabled())
				clipper = clipper.getSuperview();

			if (clipper != null) {
				// The row's bottom-left corner (0, height) is converted into the clipper's
				// coordinates, reusing the bottom point. The clipper rect is moved to the origin
				// so both are in the same frame.
				Point bottomInClipper = View.convertPoint(bottom.set(0, getHeight()), this, clipper, bottom);
				Rect clipperRect = clipper.getRect();
				clipperRect.setPosition(0, 0);
				if (clipperRect.contains(bottomInClipper)) {
					// The first frame with the bottom visible records the start time. The item is
					// marked read only after more than 1 unit of director time passes with the
					// bottom continuously visible, because leaving view resets the timer to 0.
					// Setting setRead stops further checks.
					if (startFullDisplayTime <= 0)
						startFullDisplayTime = Director.getDirectorTime();
					else if (Director.getDirectorTime() > startFullDisplayTime + 1) {
						item.setRead(true);
						setRead = true;
					}
				} else
					startFullDisplayTime = 0;
			}
		}
	}

	@Override
	protected String defaultAnalyticsIdentifier() {
		return null;
	}

	@Override
	protected void stateChanged(int oldState, int newState) {

	}

	public Map<String, String> getInboxAction() {
		return parameters;
	}

}
