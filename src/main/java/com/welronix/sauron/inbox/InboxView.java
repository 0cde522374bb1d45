/*
 * Builds a modal inbox panel centred on the screen, with a title, a close button and a scrolling
 * list that holds a blurb, a contact button, an optional push-notification toggle and one row per
 * item from the shared InboxManager. The constructor lays out the fixed parts through
 * setupInboxView and then builds rows. It subscribes to the manager's item and unread-count
 * notifications, and each one rebuilds the rows through recreateRows. Opening a message swaps the
 * list for a message view and shows a back button, and back reverses that swap. Closing detaches
 * the panel, drops all of its observers and posts a disappear notification.
 */
package com.welronix.sauron.inbox;

import com.welronix.sauron.Sauron;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.StringFetcher;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.Image;
import com.welronix.ui.View;
import com.welronix.ui.control.BasicScrollBar;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.ScrollView;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Label;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Dictionary;
import com.welronix.util.Insets;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;
import com.welronix.util.Rect;
import com.welronix.util.Size;
import com.tapjoy.Tapjoy;

import java.util.ArrayList;
import java.util.List;

class InboxView extends View {
	/**
	 * Computed once when the class loads: the panel size minus contentMargin. For example, a
	 * 400x300 panel with a 10-pixel margin on every side gives 380x280. All instances share it.
	 */
	private static final Size contentSize = new Size();

	/**
	 * Non-null only while a message is displayed; back and escapePressed branch on it.
	 */
	private InboxMessageView currentMessageView;
	private List<InboxRowView> listViewRows;
	/**
	 * Y offset inside the scroll content where row 0 starts, set by setupInboxView below the
	 * header elements.
	 */
	private int firstRowY;
	private int rowSpacing;
	private Insets contentPadding;
	private Label noMessagesLabel;

	private ImageView frame = new ImageView();
	private Button closeButton;
	private Button backButton;
	private Button contactButton;
	private Label titleLabel;
	private Label inboxBlurbText;
	private ScrollView listView;
	private View listContentView;
	private ImageView pushNotificationSettingLabel;
	private InboxSwitch pushNotificationSwitch;

	static {
		// Runs at class load, so the default layout properties must be loadable before the first
		// InboxView is referenced.
		Dictionary propList = Layout.getDefaultProperties().getChildDictionary("marketing.InboxView", true);
		Size size = propList.getSize("size");
		Insets insets = propList.getInsets("contentMargin");
		contentSize.width = size.width - (insets.left + insets.right);
		contentSize.height = size.height - (insets.top + insets.bottom);
	}

	public static Size getContentSize() {
		return contentSize;
	}

	InboxView() {
		listViewRows = new ArrayList<InboxRowView>();

		frame.setDrawMode(ImageView.DrawMode.STRETCH);
		frame.setImage(Image.getImage("csmarketing_background.ctx"));

		closeButton = new Button("marketing.InboxView.closeButton");
		closeButton.addListener(new Button.Listener() {
			@Override
			public void buttonClicked( Button button ) {
				InboxView.this.close(button);
			}
		});
		backButton = new Button("marketing.InboxView.backButton");
		backButton.addListener(new Button.Listener() {
			@Override
			public void buttonClicked( Button button ) {
				InboxView.this.back(button);
			}
		});
		contactButton = new Button("marketing.InboxView.contactButton");
		contactButton.addListener(new Button.Listener() {
			@Override
			public void buttonClicked( Button button ) {
				InboxView.this.contact(button);
			}
		});
		StringFetcher stringFetcher = Sauron.getStringFetcher();
		titleLabel = new Label("marketing.InboxView.title");
		titleLabel.setText(getString(stringFetcher, "CSMarketingInboxTitle"));
		Dictionary propList = Layout.getDefaultProperties().getChildDictionary("marketing.InboxView.title", true);
		titleLabel.setColor(propList.getColor("color"));
		titleLabel.setAlignment(AnchorAlignment.MIDDLE_CENTER);

		inboxBlurbText = new Label("marketing.InboxView.blurb");
		inboxBlurbText.setText(getString(stringFetcher, "CSMarketingInboxBlurb"));
		inboxBlurbText.setWraps(true);
		propList = Layout.getDefaultProperties().getChildDictionary("marketing.InboxView.blurb", true);
		inboxBlurbText.setColor(propList.getColor("color"));

		// When the Tapjoy class is absent, pushNotificationSwitch stays null, and the layout code
		// checks it for null before touching either push view.
		try {
			// Don't include the push switches if we don't have the Tapjoy SDK
			Class.forName("com.tapjoy.Tapjoy");
			pushNotificationSettingLabel = new ImageView("csmarketing_text_push.ctx");
			pushNotificationSwitch = new InboxSwitch();
			pushNotificationSwitch.setSelected(!Tapjoy.isPushNotificationDisabled());
			// The observer is bound by method name, so renaming pushNotificationSwitched would
			// silently stop the toggle from working.
			NotificationCenter.getDefaultCenter().addObserver(this, "pushNotificationSwitched",
					"controlSelectedChanged", pushNotificationSwitch);
		} catch (ClassNotFoundException e) {
			Log.tagI("InboxView", "Tapjoy not included. Not showing push notification switch");
		}

		listView = new ScrollView();
		listView.setClippingEnabled(true);
		listView.addScrollBar(new BasicScrollBar("marketing.InboxView.ScrollBar", false));

		listContentView = listView.getContentView();

		addSubview(frame);
		addSubview(titleLabel);
		addSubview(closeButton);
		addSubview(listView);

		// The blurb, contact button and push controls live inside the scroll content so they
		// scroll together with the rows.
		listContentView.addSubview(inboxBlurbText);
		listContentView.addSubview(contactButton);
		if (pushNotificationSwitch != null) {
			listContentView.addSubview(pushNotificationSettingLabel);
			listContentView.addSubview(pushNotificationSwitch);
		}
		// Must run before recreateRows, which reads contentPadding, rowSpacing, firstRowY and the
		// list width set here.
		setupInboxView();

		InboxManager inboxManager = InboxManager.getSharedManager();
		// These observers are also bound by method name, and close removes them.
		NotificationCenter.getDefaultCenter().addObserver(this, "inboxItemsChanged",
				"CSInboxManagerInboxItemsChangedNotification", inboxManager);
		NotificationCenter.getDefaultCenter().addObserver(this, "unreadCountChanged",
				"CSInboxManagerUnreadCountChangedNotification", inboxManager);

		recreateRows();
		listView.resetScrollSize();
	}

	private void setupInboxView() {
		Dictionary propList = Layout.getDefaultProperties().getChildDictionary("marketing.InboxView", true);
		Size size = propList.getSize("size");
		Insets insets = propList.getInsets("frameStaticEdgeInsets");
		frame.setEdgeInsets(insets);
		// Leftover screen space around the panel; half goes on each side to centre it. For
		// example, a 1024-wide screen and an 800-wide panel give x = 112. The touch padding uses
		// the full border amounts rather than the halves.
		float borderWidth = Director.screenSize.width - size.width;
		float borderHeight = Director.screenSize.height - size.height;

		Rect rect = new Rect(borderWidth / 2, borderHeight / 2, size.width, size.height);
		setRect(rect);
		setTouchAreaPadding(borderHeight, borderHeight, borderWidth, borderWidth);

		Point p = propList.getPoint("closeButtonOffset");
		// Right-aligns the button at the panel width and centres it vertically in the frame's top
		// inset. The int cast applies before the division, so a 61-pixel inset and a 40-pixel
		// button give (61-40)/2 = 10 plus the offset.
		closeButton.setPosition(p.x + rect.width - closeButton.getWidth(),
				p.y + (int) (insets.top - closeButton.getHeight()) / 2);
		p = propList.getPoint("backButtonOffset");
		backButton.setPosition(p.x, p.y + (int) (insets.top - backButton.getHeight()) / 2);
		float height;

		Insets margin = propList.getInsets("contentMargin");
		// The list area is in panel-local coordinates, inset by the same margin used for
		// contentSize.
		Rect listRect = new Rect(0, 0, rect.width, rect.height);
		listRect.inset(margin);
		listView.setRect(listRect);

		contentPadding = propList.getInsets("contentPadding");
		rowSpacing = propList.getInt("rowSpacing");

		frame.setSize(rect.width, rect.height);

		Insets titleInsets = propList.getInsets("titleInsets");
		// The panel rect is reused for the title: a strip at the origin as tall as the frame's top
		// inset, then shrunk by titleInsets.
		rect.setPosition(0, 0);
		rect.height = insets.top;
		rect.inset(titleInsets);
		titleLabel.setRect(rect);

		p = propList.getPoint("contactOffset");
		// Places the contact button at the right edge of the scroll content, minus the right
		// padding.
		contactButton.setPosition(p.x + listRect.width - contentPadding.right - contactButton.getWidth(), p.y
				+ contentPadding.top);

		int padding = propList.getInt("blurbButtonPadding");
		// The blurb is given the width left of the contact button, so it wraps beside it.
		// sizeToFit then sets its height, which the rows below depend on.
		inboxBlurbText.setWidth(contactButton.getX() - padding - contentPadding.left);
		inboxBlurbText.sizeToFit();
		inboxBlurbText.setPosition(contentPadding.left, contentPadding.top);

		if (pushNotificationSwitch != null) {
			// The switch is centred horizontally under the contact button's column, with its top
			// at the blurb's bottom.
			pushNotificationSwitch.setPosition(contactButton.getX()
					+ (int) ((contactButton.getWidth() - pushNotificationSwitch.getWidth()) / 2), inboxBlurbText.getY()
					+ inboxBlurbText.getHeight());
			// The label's right edge touches the contact button's left edge, and the label is
			// vertically centred on the switch.
			pushNotificationSettingLabel.setPosition(
					contactButton.getX() - pushNotificationSettingLabel.getWidth(),
					pushNotificationSwitch.getY()
							+ (int) ((pushNotificationSwitch.getHeight() - pushNotificationSettingLabel.getHeight()) / 2));
			// firstRowY is the lowest header element's bottom plus contentPadding.top plus
			// headerRowPadding.
			height = pushNotificationSwitch.getY() + pushNotificationSwitch.getHeight() + contentPadding.top;
			firstRowY = (int) (height + propList.getInt("headerRowPadding"));
		} else {
			height = inboxBlurbText.getY() + inboxBlurbText.getHeight() + contentPadding.top;
			firstRowY = (int) (height + propList.getInt("headerRowPadding"));
		}
	}

	void inboxItemsChanged( Notification notif ) {
		recreateRows();
	}

	void unreadCountChanged( Notification notif ) {
		recreateRows();
	}

	/**
	 * Closes any open message first, then stops key delivery and removes every observer
	 * registration for this view, so a closed panel no longer rebuilds rows.
	 */
	void close( Button button ) {
		if (currentMessageView != null) {
			currentMessageView.close(null);
			currentMessageView = null;
		}

		Director.getKeyWindow().setSendKeyEvents(this, false);
		removeFromParent();
		NotificationCenter.getDefaultCenter().removeObserver(this);
		NotificationCenter.getDefaultCenter().postNotification(
				"CSInboxManagerInboxViewDidDisappearNotification", this);
	}

	/**
	 * Only valid while a message is open, because currentMessageView is dereferenced without a
	 * check.
	 */
	void back( Button button ) {
		currentMessageView.close(null);
		currentMessageView = null;
		addSubview(listView);
		listView.flashScrollIndicators();
		backButton.removeFromParent();
	}

	private void contact( Button button ) {
		ConcreteApplication.getConcreteApplication().gotoURL(InboxManager.getSharedManager().getFAMURL());
	}

	private void pushNotificationSwitched( Notification notification ) {
		// A selected switch means push is enabled, so the disabled flag is its inverse.
		Tapjoy.setPushNotificationDisabled(!pushNotificationSwitch.getSelected());
	}

	/**
	 * Reconciles rows with items by reference, one index at a time. If the next row holds the
	 * current item, the row at i is dropped: rows [A,B,C] against items [A,C] remove B. Otherwise
	 * a new row is inserted: rows [A,C] against items [A,B,C] insert B at index 1. Reused rows get
	 * update().
	 */
	private void recreateRows() {
		List<InboxItem> inboxItems = InboxManager.getSharedManager().getInboxItems();
		InboxRowView existingView;
		InboxItem rowItem;
		InboxRowView nextView;
		boolean newRow;
		int count = inboxItems.size();
		int itemWidth = (int) (listView.getWidth() - contentPadding.left - contentPadding.right);
		for (int i = 0; i < count; i++) {
			rowItem = inboxItems.get(i);
			existingView = null;
			newRow = false;
			if (i < listViewRows.size()) {
				existingView = listViewRows.get(i);
			}
			if (existingView == null || existingView.getItem() != rowItem) {
				// The items have changed
				nextView = null;
				if (i + 1 < listViewRows.size()) {
					nextView = listViewRows.get(i + 1);
				}
				if (nextView == null || nextView.getItem() != rowItem) {
					newRow = true;
					existingView = new InboxRowView(rowItem, itemWidth);
					listView.getContentView().addSubview(existingView);
					// At this point existingView can only be null when i is past the end, and then
					// nextView is also null, so this branch is taken.
					listViewRows.add(i, existingView);
				} else if (existingView != null) {
					existingView.removeFromParent();
					listViewRows.remove(i);
					existingView = nextView;
				}
			}
			if (!newRow) {
				// newly-created rows are already up to date
				existingView.update();
			}
			// Uses this row's own height, so spacing is even only when all rows are the same
			// height. For example, firstRowY 120, height 50 and spacing 10 put row 2 at 240.
			existingView.setPosition(contentPadding.left, firstRowY + i * (existingView.getHeight() + rowSpacing));
		}
		int oldCount = listViewRows.size();
		if (oldCount > count) {
			// Removes surplus trailing rows from the end backwards so the remaining indexes stay
			// valid.
			for (int i = oldCount - 1; i >= count; i--) {
				listViewRows.get(i).removeFromParent();
				listViewRows.remove(i);
			}
		}
		if (count == 0) {
			// Built once and reused. It fills the list area below firstRowY inside the padding and
			// takes its size from the list's rect.
			if (noMessagesLabel == null) {
				StringFetcher stringFetcher = Sauron.getStringFetcher();
				noMessagesLabel = new Label("marketing.InboxView.noMessages");
				noMessagesLabel.setText(getString(stringFetcher, "CSMarketingInboxEmpty"));
				Dictionary propList = Layout.getDefaultProperties().getChildDictionary(
						"marketing.InboxView.noMessages", true);
				noMessagesLabel.setColor(propList.getColor("color"));
				noMessagesLabel.setWraps(true);
				noMessagesLabel.setAlignment(AnchorAlignment.MIDDLE_CENTER);
				Rect rect = listView.getRect();
				rect.setPosition(contentPadding.left, firstRowY);
				rect.width -= contentPadding.left + contentPadding.right;
				rect.height -= firstRowY + contentPadding.bottom;
				noMessagesLabel.setRect(rect);
			}
			listContentView.addSubview(noMessagesLabel);
		} else if (noMessagesLabel != null) {
			noMessagesLabel.removeFromParent();
		}
		// Fits the content to its subviews, then adds bottom padding so the last row isn't flush
		// with the scroll end.
		listContentView.sizeToFit();
		listContentView.setHeight(listContentView.getHeight() + contentPadding.bottom);
		listView.resetScrollSize();
	}

	/**
	 * Falls back to showing the key itself when no string fetcher is available.
	 */
	private static String getString( StringFetcher stringFetcher, String key ) {
		if (stringFetcher != null) {
			return stringFetcher.getString(key);
		}
		return key;
	}

	/**
	 * Marks the item read and shows it in the list's rect, so it covers the same area. Any message
	 * view already open is closed first.
	 */
	public void openMessage( InboxItem item ) {
		Analytics.logEvent("Inbox Message Displayed", item.getMessageID(), "Inbox Message ID", item.getSubject(),
				"Inbox Message Subject");
		if (currentMessageView != null) {
			currentMessageView.close(null);
		}
		item.setRead(true);
		currentMessageView = new InboxMessageView(item, listView.getRect());
		listView.removeFromParent();
		addSubview(currentMessageView);
		addSubview(backButton);
	}

	@Override
	public boolean escapePressed( KeyEvent event ) {
		if (currentMessageView != null) {
			back(null);
		} else {
			close(null);
		}
		return true;
	}

}
