/*
 * Draws one inbox list row for an InboxItem: an icon at the left, then the date, subject and
 * wrapping summary stacked in a column, and an arrow at the right edge, with sizes and colours
 * read from the "marketing.InboxView.InboxRowView" layout style. The constructor builds the
 * subviews and calls update, which refreshes the texts, picks a time or date string, lays the row
 * out and sets the background and opacity from the item's read flag. The touch callbacks keep the
 * clicked flag, which drives the pressed background and decides whether touchEnded opens the item
 * through the shared InboxManager. An icon-change notification for this item reloads the icon.
 */
package com.welronix.sauron.inbox;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.layout.Layout;
import com.welronix.ui.View;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Label;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Dictionary;
import com.welronix.util.Insets;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;

import java.util.Calendar;
import java.util.Date;

class InboxRowView extends View {

    /**
     * Icon side length shared by all rows: the style height minus the top and bottom padding, so
     * the square icon fills the padded height.
     */
    private final static int inboxIconSize;

    private static final RGBAColor READ_BACKGROUND_COLOR;
    private static final RGBAColor UNREAD_BACKGROUND_COLOR;
    private static final RGBAColor CLICKED_BACKGROUND_COLOR;

    static {
        Dictionary inboxMessageRowStyle = Layout.getDefaultProperties().getChildDictionary(
                "marketing.InboxView.InboxRowView", true);
        int inboxRowHeight = inboxMessageRowStyle.getInt("height");
        Insets inboxRowPadding = inboxMessageRowStyle.getInsets("padding");
        // Example: a height of 80 with top and bottom padding of 10 each gives a 60 by 60 icon.
        inboxIconSize = (int) (inboxRowHeight - (inboxRowPadding.top + inboxRowPadding.bottom));

        float readBGColor = 0xd3 / 255.0f;
        READ_BACKGROUND_COLOR = new RGBAColor(readBGColor, readBGColor, readBGColor, 1.0f);
        UNREAD_BACKGROUND_COLOR = new RGBAColor(0xd3 / 255.0f, 0xd3 / 255.0f, 0xd3 / 255.0f, 1.0f);

        // The pressed colour is the read grey with each channel scaled to 70%, so it is darker
        // than the resting background.
        float clickBGColor = readBGColor * 0.70f;
        CLICKED_BACKGROUND_COLOR = new RGBAColor(clickBGColor, clickBGColor, clickBGColor, 1.0f);
    }

    /**
     * Row width given by the caller; setupInboxRow sizes the row to it and places the summary's
     * right edge and the arrow against it.
     */
    private int width;

    private ImageView icon;
    private Label subject;
    private Label summary;
    private ImageView arrow;
    private Label date;

    /**
     * True while a touch that began on this row is still inside its bounds; it overrides the
     * read/unread background and gates click.
     */
    private boolean clicked;

    private InboxItem item;

    public InboxRowView(InboxItem item, int screenWidth) {
        width = screenWidth;
        this.item = item;
        // The observer is registered for this item only, so icon changes of other items do not
        // reach this row; refreshIcon is the method invoked by name.
        NotificationCenter.getDefaultCenter().addObserver(this, "refreshIcon",
                "CSInboxItemIconDidChangeNotification", this.item);

        // The icon view must exist before refreshIcon runs, because refreshIcon writes into it.
        icon = new ImageView();
        icon.setSize(inboxIconSize, inboxIconSize);

        // Loads the current icon at the computed size before any change notification arrives.
        refreshIcon(null);

        subject = new Label("marketing.InboxView.InboxRowView.subject");
        subject.setText(this.item.getSubject());
        subject.setColor(Layout.getDefaultProperties().getChildDictionary(
                "marketing.InboxView.InboxRowView.subject", true).getColor("color"));
        subject.setAlignment(AnchorAlignment.LEFT);

        summary = new Label("marketing.InboxView.InboxRowView.summary");
        summary.setText(this.item.getSummary());
        summary.setColor(Layout.getDefaultProperties().getChildDictionary("marketing.InboxView.InboxRowView.subject",
                true).getColor("color"));
        summary.setWraps(true);
        summary.setAlignment(AnchorAlignment.LEFT);

        arrow = new ImageView("csmarketing_arrow.ctx");

        // The initial text uses the locale's date format; update, called at the end, may replace
        // it with a time.
        java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(ConcreteApplication
                .getConcreteApplication().getApplicationContext());
        String textDate = df.format(item.getDate());
        date = new Label("marketing.InboxView.InboxRowView.date");
        date.setText(textDate);
        date.setColor(Layout.getDefaultProperties()
                .getChildDictionary("marketing.InboxView.InboxRowView.date", true).getColor("color"));

        addSubview(icon);
        addSubview(date);
        addSubview(summary);
        addSubview(subject);
        addSubview(arrow);

        // Must run after all labels exist, because update writes their texts and lays them out.
        update();
    }

    /**
     * Reloads the icon from the item at the shared size; it runs once from the constructor and
     * again on each icon-change notification for this item.
     */
    private void refreshIcon(Notification n) {
        icon.setImage(item.loadIcon(inboxIconSize));
    }

    static public int getInboxIconSize() {
        return inboxIconSize;
    }

    public InboxItem getItem() {
        return item;
    }

    /**
     * Re-reads subject, summary and date from the item and re-applies layout, background and
     * opacity, so a caller can refresh the row after the item changes.
     */
    public void update() {
        subject.setText(item.getSubject());
        summary.setText(item.getSummary());
        Date d = item.getDate();
        String newDate = null;
        Date now = new Date();
        // A time is shown only when the item is less than 24 hours old and also falls on the same
        // day of the year as now. Example: an item from 23:00 viewed at 09:00 the next day passes
        // the 24-hour test, but its day differs, so the date is shown.
        if (d.getTime() > now.getTime() - (1000L * 60L * 60L * 24L)) {
            Calendar whenToDisplay = Calendar.getInstance();
            whenToDisplay.setTime(d);
            int whenDay = whenToDisplay.get(Calendar.DAY_OF_YEAR);

            whenToDisplay.setTime(now);
            int nowDay = whenToDisplay.get(Calendar.DAY_OF_YEAR);

            if (whenDay == nowDay) {
                java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(ConcreteApplication
                        .getConcreteApplication().getApplicationContext());
                newDate = df.format(d);
            }
        }
        // Fallback for older items and for recent items from the previous day.
        if (newDate == null) {
            java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(ConcreteApplication
                    .getConcreteApplication().getApplicationContext());
            newDate = df.format(d);
        }
        date.setText(newDate);
        setupInboxRow();
        updateBackgroundColor();
        // Read rows are drawn at half opacity.
        setOpacity(item.getRead() ? 0.5f : 1.0f);
    }

    /**
     * Lays the subviews out top to bottom: the date at the top padding, the subject below it, and
     * the summary filling the rest down to the bottom padding, in a text column that starts to the
     * right of the icon.
     */
    private void setupInboxRow() {
        Dictionary rowStyle = Layout.getDefaultProperties().getChildDictionary("marketing.InboxView.InboxRowView", true);
        Insets inboxRowPadding = rowStyle.getInsets("padding");
        int inboxRowHeight = rowStyle.getInt("height");

        setSize(width, inboxRowHeight);
        icon.setPosition(inboxRowPadding.left, inboxRowPadding.top);
        // Start of the text column. Example: a left padding of 10, an icon of 60 and an
        // iconContentPadding of 8 give x = 78.
        int leftPartWidth = (int) (inboxRowPadding.left + icon.getWidth() + rowStyle.getInt("iconContentPadding"));
        int paragraphSpacing = rowStyle.getInt("paragraphSpacing");

        float currentY = inboxRowPadding.top;

        date.setPosition(leftPartWidth, currentY);
        // Each label is sized right after it is placed, so its height is known before the next
        // label is positioned below it.
        date.sizeToFit();

        subject.setPosition(leftPartWidth, currentY + date.getHeight() + paragraphSpacing);
        subject.sizeToFit();

        summary.setRect(leftPartWidth, subject.getY() + subject.getHeight() + paragraphSpacing, width - leftPartWidth
                - inboxRowPadding.right, inboxRowHeight - inboxRowPadding.bottom - subject.getY() - subject.getHeight());

        // The arrow's x is measured back from the right edge by arrowOffset, and its y centres it
        // vertically in the row.
        arrow.setPosition(width - rowStyle.getInt("arrowOffset"), (inboxRowHeight - (int) arrow.getHeight()) / 2);
    }

    @Override
    public boolean touchBegan(Touch t, TouchEvent event) {
        clicked = true;
        updateBackgroundColor();
        return true;
    }

    @Override
    public boolean touchCanceled(Touch t, TouchEvent event) {
        clicked = false;
        updateBackgroundColor();
        return true;
    }

    /**
     * Reused output point for getPositionInView and shared by every row; its value is read at once
     * and not kept.
     */
    private static final Point tempPoint = new Point();

    @Override
    public boolean touchMoved(Touch t, TouchEvent event) {
        Point touchPoint = t.getPositionInView(this, tempPoint);
        // Re-evaluates whether the finger is still inside the row: moving out removes the pressed
        // colour and moving back in restores it.
        boolean touchWithin = touchPoint.x >= 0 && touchPoint.y >= 0 && touchPoint.x <= getWidth()
                && touchPoint.y <= getHeight();
        // The background is redrawn only when the inside/outside state flips.
        if (clicked != touchWithin) {
            clicked = touchWithin;
            updateBackgroundColor();
        }
        return true;
    }

    @Override
    public boolean touchEnded(Touch t, TouchEvent event) {
        // Opens the item only if the touch ended inside the row; the flag is cleared in either
        // case.
        if (clicked) {
            click();
        }
        clicked = false;
        updateBackgroundColor();
        return true;
    }

    private void click() {
        InboxManager.getSharedManager().showInbox(item);
    }

    /**
     * The pressed colour takes precedence over the read or unread colour.
     */
    private void updateBackgroundColor() {
        if (clicked) {
            setBackgroundColor(CLICKED_BACKGROUND_COLOR);
        } else {
            if (item.getRead()) {
                setBackgroundColor(READ_BACKGROUND_COLOR);
            } else {
                setBackgroundColor(UNREAD_BACKGROUND_COLOR);
            }
        }
    }
}
