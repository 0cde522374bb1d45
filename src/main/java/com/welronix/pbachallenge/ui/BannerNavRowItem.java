/*
 * Menu row items whose buttons show a banner chosen at run time. The loaded animation refers to
 * placeholder images, and updateButton swaps each placeholder for the matching image built from
 * the item's background name. The plain, "_selected" and "_disabled" variants each go to the
 * button states that use them. The nested button raises itself above its siblings while clicked or
 * selected, then goes back to its earlier slot. Subclasses supply the placeholder prefix and the
 * animation name.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.ui.View;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationUtils;
import com.welronix.util.NotificationCenter;

public abstract class BannerNavRowItem extends MainNavRowItem {

    private String backgroundImage;

    public BannerNavRowItem(String displayName, String subtitle,
            String backgroundImage, String eventName) {
        super(displayName, subtitle, backgroundImage, eventName);
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        // Posts PBMainNavRowItemChanged, with this item as the sender, only when
        // possiblyNullStringsDiffer reports the new name as different.
        if (possiblyNullStringsDiffer(this.backgroundImage, backgroundImage)) {
            this.backgroundImage = backgroundImage;
            NotificationCenter.getDefaultCenter().postNotification(
                    "PBMainNavRowItemChanged", this);
        }
    }
    
    @Override
    public Animation loadButtonAnimation() {
        return Animation.load(getAnimationName(), true);
    }

    @Override
    public PBAAnimationButton updateButton(PBAAnimationButton button,
            Animation animation, MainNavMenu menu, int index) {
        // A button of any other class, or null, is replaced by a new BannerRowButton built on the
        // given animation, so the stacking behaviour below always applies.
        if (!(button instanceof BannerRowButton)) {
            button = new BannerRowButton(animation);
        }
        button = super.updateButton(button, animation, menu, index);
        
        // For a background name "x" this gives "x.ctx", "x_selected.ctx" and "x_disabled.ctx"; the
        // placeholder names follow the same pattern using the subclass prefix.
        String backgroundImage = getBackgroundImage() + ".ctx";
        String pulseBackgroundImage = getBackgroundImage() + "_selected.ctx";
        String disabledBackgroundImage = getBackgroundImage() + "_disabled.ctx";
        
        String placeholderBackgroundImage = getPlaceholderImagePrefix() + ".ctx";
        String placeholderPulseBackgroundImage = getPlaceholderImagePrefix() + "_selected.ctx";
        String placeholderDisabledBackgroundImage = getPlaceholderImagePrefix() + "_disabled.ctx";
        
        // Replaces each placeholder image in the animation with the item's own banner, matching
        // the variants one for one.
        AnimationUtils.addSubstituteImage(animation, placeholderBackgroundImage, backgroundImage);
        AnimationUtils.addSubstituteImage(animation, placeholderPulseBackgroundImage, pulseBackgroundImage);
        AnimationUtils.addSubstituteImage(animation, placeholderDisabledBackgroundImage, disabledBackgroundImage);
        
        // Points the upImage element of each state sequence at its variant: disabled gets the
        // disabled image, and pulseUp and normalUp get the plain image.
        AnimationUtils.setProperty(animation, "disabled", "upImage", AnimationSequence.Property.IMAGE_NAME, disabledBackgroundImage);
        AnimationUtils.setProperty(animation, "pulseUp", "upImage", AnimationSequence.Property.IMAGE_NAME, backgroundImage);
        AnimationUtils.setProperty(animation, "normalUp", "upImage", AnimationSequence.Property.IMAGE_NAME, backgroundImage);
        // Down & selected always use the same image.
        AnimationUtils.setProperty(animation, "down", "upImage", AnimationSequence.Property.IMAGE_NAME, pulseBackgroundImage);
        AnimationUtils.setProperty(animation, "selected", "upImage", AnimationSequence.Property.IMAGE_NAME, pulseBackgroundImage);
        
        return button;
    }
    
    protected abstract String getPlaceholderImagePrefix();

    protected abstract String getAnimationName();
    
    /**
     * Saves its index among its siblings while raised, so it can be put back in the same place
     * afterwards.
     */
    private static class BannerRowButton extends PBAAnimationButton {

        private boolean onTop;
        private int oldSiblingOrder;
        
        public BannerRowButton(Animation animation) {
            super(animation);
        }

        @Override
        protected void stateChanged(int oldState, int newState) {
            // Clicked or selected buttons are drawn above their siblings
            boolean mustBeOnTop = newState == STATE_CLICKED || (newState&STATE_SELECTED) == STATE_SELECTED;

            // Acts only when the need to be on top changes, so repeated state changes don't move
            // the view again or overwrite the saved index.
            if (mustBeOnTop != onTop) {
                onTop = mustBeOnTop;

                View superview = getSuperview();

                if (!mustBeOnTop) {
                    // Clamps the saved index into 0..subview count so reinsertion stays in range
                    // if siblings changed meanwhile; for example, a saved 5 with 3 subviews
                    // inserts at 3.
                    superview.insertSubview(this, Math.max(Math.min(oldSiblingOrder, superview.getSubviews().size()), 0));
                } else {
                    // The index is read before the view is brought forward, because bringing it to
                    // the front changes it.
                    oldSiblingOrder = superview.getSubviews().indexOf(this);
                    superview.bringSubviewToFront(this);
                }
            }
            super.stateChanged(oldState, newState);
        }
    }
}
