/*
 * Runs the inbox dialog, whose tabs share a single scrolling area. Its delegate keeps one
 * AnimationView inside the dialog's scroll view and, for each tab, swaps in the sequence and the
 * delegate that view plays: the mail list, the social links, the help instructions or the about
 * info. configureScrollViewContent has to run before any tab method, since it records the scroll
 * view and creates scrollViewContent. dialogWillAppear then selects the mail radio button and
 * loads the mail tab. The social link methods each unlock an achievement and open an external
 * page, and the right button dismisses the dialog.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.gameservices.AchievementManager;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.PBAAnimationButton;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.Dictionary;

public class InboxDialog extends Dialog {

    public InboxDialog(SaveGame saveGame) {
        super(saveGame);
    }

    @Override
    protected String getAnimationFileName() {
        return "dialog_inbox.animation";
    }

    @Override
    protected DialogDelegateInterface createDelegate() {
        return new InboxDialogDelegate();
    }

    /**
     * The cast to InboxDialogDelegate holds because createDelegate always returns that type. The
     * button is selected first, so the radio state matches the tab that is loaded.
     */
    @Override
    protected void dialogWillAppear() {
        ((PBAAnimationButton) getViewWithID("radio_button_mail")).setSelected(true);
        ((InboxDialogDelegate) delegate).mail();
    }

    private class InboxDialogDelegate extends DialogDelegate {

        private ScrollView scrollView;

        private AnimationView scrollViewContent;

        private AnimationDelegate currentDelegate;

        private void social() {
            // A null delegate makes showScrollingContent use this dialog delegate for the social
            // sequence's views.
            showScrollingContent(getAnimation().getSequence("social"), null);
        }

        private void mail() {
            Analytics.logEvent("Inbox Opened");
            // The list animation is loaded again for each visit, and setupInbox rewrites its rows
            // to match the current inbox before it is shown.
            AnimationSequence sequence = Animation.load("inbox_list.animation", true).getSequence("list");
            InboxViewDelegate delegate = new InboxViewDelegate(InboxDialog.this);
            delegate.setupInbox(sequence);
            showScrollingContent(sequence, delegate);
        }

        private void help() {
            Animation helpAnim;
            // A separate instructions animation is used when the alternate-build flag is set. Both
            // files must contain a sequence named instructions.
            if (MainApplication.getMainApplication().isAmazonBuild()) {
                helpAnim = Animation.load("instructions_amazon.animation", true);
            } else {
                helpAnim = Animation.load("instructions.animation", true);
            }
            InstructionsView.InstructionsViewDelegate delegate = new InstructionsView.InstructionsViewDelegate(InboxDialog.this);
            showScrollingContent(helpAnim.getSequence("instructions"), delegate);
        }

        private void about() {
            Analytics.logEvent("View Shown", "About", "view");
            Animation aboutAnim = Animation.load("about.animation", true);
            AboutView.AboutViewDelegate delegate = new AboutView.AboutViewDelegate(InboxDialog.this);
            delegate.setupAboutAnimation(aboutAnim);
            showScrollingContent(aboutAnim.getSequence("aboutInfo"), delegate);
        }

        private void facebook() {
            AchievementManager.unlock(AchievementManager.StandardAchievement.FACEBOOK);
            MainApplication.getMainApplication().gotoURL("http://www.games-studio.example/redir/pbavc_android_facebook.html");
        }

        private void twitter() {
            AchievementManager.unlock(AchievementManager.StandardAchievement.TWITTER);
            MainApplication.getMainApplication().gotoURL("http://www.games-studio.example/redir/pbavc_android_twitter.html");
        }

        private void google() {
            AchievementManager.unlock(AchievementManager.StandardAchievement.TWITTER);
            MainApplication.getMainApplication().gotoURL("http://www.games-studio.example/redir/pbavc_android_googleplus.html");
        }

        private void rightButton() {
            dismiss();
        }

        /**
         * The delegate is set before the sequence, so that delegate is in place when the
         * sequence's views are created.
         */
        private void showScrollingContent(AnimationSequence sequence, AnimationDelegate delegate) {
            if (delegate != null) {
                scrollViewContent.setDelegate(delegate);
            } else {
                scrollViewContent.setDelegate(this);
            }
            scrollViewContent.setSequence(sequence);
            // The parent of the content is widened to the scroll view's width and given the
            // content's height, so resetScrollSize below sees the new extent.
            scrollViewContent.getSuperview().setSize(scrollView.getWidth(), scrollViewContent.getHeight());
            // Centres the content horizontally. A scroll width of 600 and a content width of 500
            // give x = 50.
            scrollViewContent.setX((scrollView.getWidth() - scrollViewContent.getWidth()) / 2.0F);
            scrollView.resetScrollSize();
            // The view first jumps to page 0 without animation, then requests an animated scroll
            // to the same page.
            scrollView.scrollToPage(0, 0, false);
            scrollView.scrollToPage(0, 0, true);
        }

        @Override
        protected void configureScrollViewContent(AnimationView animationView, AnimatedViewInfo animatedView,
                ScrollView scrollView, Dictionary properties) {
            // Kept for showScrollingContent, which sizes and scrolls the content against this
            // scroll view.
            this.scrollView = scrollView;
            View contentView = scrollView.getContentView();
            contentView.removeAllSubviews();

            scrollViewContent = new AnimationView();
            // Culling is on because the mail list can run far beyond the visible clipped area.
            scrollViewContent.setCullRenderingOfClippedViews(true);

            contentView.addSubview(scrollViewContent);

            scrollView.setClippingEnabled(true);
        }

    }

}
