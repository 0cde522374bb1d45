/*
 * Drives the inbox list animation. setupInbox rewrites a list sequence so that it has one row per
 * inbox item. createCustomView and updateCustomView build and fill the message rows, the native ad
 * and the notification switch. Tapping a row runs the action stored on its inbox item. Each row is
 * tied to its item by a "row" index that setupInbox writes into the row's static config, so
 * setupInbox must run on the sequence before it is played. A row with a usable action is marked
 * read, its action is executed and the parent dialog is dismissed.
 */
package com.welronix.pbachallenge.ui.dialogs;

import android.app.AlertDialog;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.ui.InboxNativeAdView;
import com.welronix.pbachallenge.util.MarketingDelegate;
import com.welronix.pbachallenge.views.Switch;
import com.welronix.sauron.Sauron;
import com.welronix.sauron.inbox.InboxItem;
import com.welronix.sauron.inbox.InboxManager;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.analytics.concrete.AppStore;
import com.welronix.system.purchasing.Purchase;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationUtils;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Dictionary;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Size;
import com.tapjoy.Tapjoy;

import java.util.List;
import java.util.Map;

public class InboxViewDelegate extends Dialog.StaticDialogDelegate {

    /**
     * The template names its rows with this prefix followed by an index, inboxRow0 to inboxRow2,
     * and setupInbox adds further names past those.
     */
    private static final String LIST_BUTTON_IDENTIFIER_PREFIX = "inboxRow";

    /**
     * Assigned only when a view with the identifier notificationsSwitch is created, and
     * changeNotification reads it.
     */
    private Switch notificationsSwitch;

    public InboxViewDelegate(Dialog parent) {
        super(parent);
    }

    @Override
    protected View createCustomView(String type, Dictionary properties, AnimationView animationView,
            AnimatedViewInfo view) {
        View result;
        if (type.equals("message")) {
            result = new InboxViewRow(this);
        } else if (type.equals("nativeAd")) {
            result = new InboxNativeAdView(this);
        } else {
            result = super.createCustomView(type, properties, animationView, view);
            if (view.getIdentifier().equals("notificationsSwitch")) {
                notificationsSwitch = (Switch) result;
                // A selected switch means push notifications are enabled, the inverse of the
                // library's disabled flag.
                notificationsSwitch.setSelected(!Tapjoy.isPushNotificationDisabled());
            }
        }
        return result;
    }

    @Override
    public void updateCustomView(final String type, Dictionary properties, AnimationView animationView,
            AnimatedViewInfo animatedView, View view) {
        if (type.equals("message")) {
            // The index comes from the static config written by setupInbox. If the inbox has fewer
            // items than that index, the row is left unfilled.
            int rowIdx = properties.getInt("row");
            List<InboxItem> items = InboxManager.getSharedManager().getInboxItems();
            if (items.size() > rowIdx) {
                InboxViewRow row = (InboxViewRow) view;
                // The target is named by method name, which matches the private openMessage below.
                row.setTarget(this, "openMessage");
                InboxItem item = items.get(rowIdx);
                row.setItem(item);
            }
        } else {
            super.updateCustomView(type, properties, animationView, animatedView, view);
            // Any button that carries a url property opens that address when clicked. The base
            // class handles the button first.
            if (type.equals("button") && properties.containsKey("url")) {
                final String url = properties.getString("url");
                ((AnimationButton) view).addListener(new AnimationButton.Listener() {

                    public void buttonClicked(AnimationButton button) {
                        MainApplication.getMainApplication().gotoURL(url);
                    }
                });
            }
        }
    }

    private void changeNotification() {
        // Stores the inverse of the switch state: a selected switch clears the disabled flag.
        Tapjoy.setPushNotificationDisabled(!notificationsSwitch.getSelected());
    }

    public void setupInbox(AnimationSequence sequence) {
        List<InboxItem> items = InboxManager.getSharedManager().getInboxItems();
        int count = items.size();

        AnimatedViewInfo row0Info = sequence.getAnimation().getView(LIST_BUTTON_IDENTIFIER_PREFIX + 0);
        AnimatedViewInfo row1Info = sequence.getAnimation().getView(LIST_BUTTON_IDENTIFIER_PREFIX + 1);
        AnimatedViewInfo row2Info = sequence.getAnimation().getView(LIST_BUTTON_IDENTIFIER_PREFIX + 2);
        float y1 = sequence.getFloatProperty(row1Info, AnimationSequence.Property.POSITION_Y, 0);
        float y2 = sequence.getFloatProperty(row2Info, AnimationSequence.Property.POSITION_Y, 0);
        // The row pitch is measured between rows 1 and 2. With y1 = 200 and y2 = 300 the distance
        // is 100.
        float distance = y2 - y1;
        // With an empty inbox, the native ad moves up to row 0's position.
        if (count == 0) {
            AnimationUtils.setProperty(sequence.getAnimation(), sequence, "nativeAd", AnimationSequence.Property.POSITION_Y, sequence.getFloatProperty(row0Info,
                    AnimationSequence.Property.POSITION_Y, 0));
        }
        // Template rows beyond the item count are removed. A count of 1 removes inboxRow1 and
        // inboxRow2, and a count of 3 or more removes none.
        for (int i = count; i < 3; i++) {
            sequence.getAnimation().removeView(sequence.getAnimation().getView(LIST_BUTTON_IDENTIFIER_PREFIX + i));
        }

        for (int i = 0; i < count; i++) {
            AnimatedViewInfo newView;
            if (i == 0) {
                newView = row0Info;
            } else if (i == 1) {
                newView = row1Info;
            } else if (i == 2) {
                newView = row2Info;
            } else {
                // Rows from the fourth on are cloned from row 1.
                newView = new AnimatedViewInfo(sequence.getAnimation(), LIST_BUTTON_IDENTIFIER_PREFIX + i,
                        row1Info.getType());

                sequence.copyView(row1Info, newView);

                // Row i is placed at y1 + (i - 1) * distance. With y1 = 200 and a distance of 100,
                // row 3 lands at 400.
                sequence.setProperty(newView, AnimationSequence.Property.POSITION_Y, 0, y1 + (i - 1) * distance);
            }
            // The existing static config is copied and extended with the row index that
            // updateCustomView reads.
            Dictionary properties = new Dictionary(sequence.getStaticConfig(newView));
            properties.put("row", Integer.valueOf(i));
            sequence.setStaticConfig(properties, newView);
        }

        Size size = sequence.getSize(null);
        // The height grows or shrinks by one pitch per row above or below three. Five items with a
        // distance of 100 add 200, and one item removes 200.
        size.height += (count - 3) * distance;
        sequence.setSize(size);
    }

    private void openMessage(InboxViewRow row) {
        Map<String, String> action = row.getInboxAction();
        // A row without an action or an action type is ignored: it is not marked read and the
        // dialog stays open.
        if (action != null && action.containsKey("type")) {
            row.getItem().setRead(true);
            executeAction(action);
            parent.dismiss();
        }
    }

    private void executeAction(Map<String, String> action) {
        String type = action.get("type");
        // An app action goes to the marketing delegate first. If a secondaryType is present it is
        // then handled as that type, and otherwise it ends quietly at the final else-if.
        if (type.equals("appaction")) {
            MarketingDelegate.getInstance().userClickedOnCustomAction(null, action);
            if (action.get("secondaryType") != null) {
                type = action.get("secondaryType");
            }
        }
        if (type.equals("externalURL")) {
            ConcreteApplication.getConcreteApplication().gotoURL(action.get("url"));
        } else if (type.equals("openStore")) {
            // The store defaults to the one this install came from, and the store value in the
            // action can override it with one of two recognised names.
            AppStore storeToOpen = AppInstanceInfo.getCurrentAppInstanceInfo().getStore();
            String store = PropertyListFetcher.convertToString(action.get("store"), null);
            if ("google".equals(store)) {
                storeToOpen = AppStore.GOOGLE;
            } else if ("amazon".equals(store)) {
                storeToOpen = AppStore.AMAZON;
            }
            String packageName;
            // A store-specific package key overrides the generic package key. Any store type not
            // listed here returns without opening anything.
            switch (storeToOpen) {
            case GOOGLE:
                packageName = PropertyListFetcher.convertToString(action.get("package"), null);
                packageName = PropertyListFetcher.convertToString(action.get("googlePackage"), packageName);
                break;
            case AMAZON:
                packageName = PropertyListFetcher.convertToString(action.get("package"), null);
                packageName = PropertyListFetcher.convertToString(action.get("amazonPackage"), packageName);
                break;
            case SAMSUNG:
                packageName = PropertyListFetcher.convertToString(action.get("package"), null);
                packageName = PropertyListFetcher.convertToString(action.get("samsungPackage"), packageName);
                break;
            default:
                return;
            }
            // With no package name at all, the store opens without a target package.
            if (packageName != null) {
                storeToOpen.openStore(packageName);
            } else {
                storeToOpen.openStore();
            }
        } else if (type.equals("rate")) {
            Sauron.gotoRateApp(null);
        } else if (type.equals("purchase") && Purchase.sharedInstance().isBillingSupported()) {
            String identifier = PropertyListFetcher.convertToString(action.get("id"), null);
            if (identifier != null) {
                if (Purchase.sharedInstance() != null) {
                    // A false result means the purchase did not start, and the alert has to be
                    // built on the UI thread.
                    if (!Purchase.sharedInstance().purchase(identifier)) {
                        ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {

                            public void run() {
                                String title, message;
                                title = "Purchase Failed";
                                message = "Sorry, the billing service isn't available.  Please try again later.";
                                AlertDialog.Builder alert = new AlertDialog.Builder(ConcreteApplication
                                        .getConcreteApplication());
                                alert.setTitle(title);
                                alert.setMessage(message);
                                alert.setPositiveButton("Ok", null);
                                alert.show();

                            }

                        });
                    } else {
                        Analytics.logEvent("Inbox/Ad started IAP");
                    }
                } else {
                    Sauron
                            .logV("Tried to use the IAB manager, but application did not call Purchase.initialize() yet.");
                }
            } else {
                Sauron.logV("Identifier not set for purchase.");
            }
        } else if (!type.equals("appaction")) {
            System.err.println("Unknown action type: " + type);
        }
    }

}
