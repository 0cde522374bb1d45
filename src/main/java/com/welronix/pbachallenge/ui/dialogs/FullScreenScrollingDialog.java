/*
 * Base for dialogs whose scroll view holds one animation picked by the subclass. The delegate
 * clears the scroll view's content and builds a new AnimationView that plays the sequence named by
 * getContentSequenceName() from the dialog's animation. It stores that view in the dialog's
 * scrollViewContent, then sizes the scroll area to fit it.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.Dictionary;

public abstract class FullScreenScrollingDialog extends Dialog {
    protected AnimationView scrollViewContent;

    public FullScreenScrollingDialog(SaveGame saveGame) {
        super(saveGame);
    }

    @Override
    protected Dialog.DialogDelegateInterface createDelegate() {
        return new FullScreenScrollingAnimationDelegate();
    }

    protected abstract String getContentSequenceName();

    protected class FullScreenScrollingAnimationDelegate extends StaticFullScreenScrollingAnimationDelegate {
        public FullScreenScrollingAnimationDelegate() {
            super(FullScreenScrollingDialog.this);
        }
    }

    /**
     * Takes the parent explicitly, but configureScrollViewContent casts it, so the parent must be
     * a FullScreenScrollingDialog.
     */
    protected static class StaticFullScreenScrollingAnimationDelegate extends StaticDialogDelegate {

        public StaticFullScreenScrollingAnimationDelegate(Dialog parent) {
            super(parent);
        }

        @Override
        protected void configureScrollViewContent(AnimationView animationView, AnimatedViewInfo animatedView,
                ScrollView scrollView, Dictionary properties) {
            View contentView = scrollView.getContentView();
            contentView.removeAllSubviews();
            FullScreenScrollingDialog scrollParent = (FullScreenScrollingDialog) parent;
            scrollParent.scrollViewContent = new AnimationView();
            // The content view reports to this same delegate, so custom views inside the content
            // sequence are handled like those in the dialog itself.
            scrollParent.scrollViewContent.setDelegate(this);
            scrollParent.scrollViewContent.setSequence(scrollParent.getAnimation().getSequence(scrollParent.getContentSequenceName()));
            contentView.addSubview(scrollParent.scrollViewContent);

            // The content is sized to the new animation before resetScrollSize, so the scroll
            // extent follows the content's size.
            contentView.sizeToFit();
            scrollView.resetScrollSize();
            scrollView.setClippingEnabled(true);

        }
    }

}
