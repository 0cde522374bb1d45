/*
 * A banner menu row for a circuit that fixes the placeholder prefix and animation BannerNavRowItem
 * uses, and adds a sale flag and a subtitle. After the banner setup, updateButton writes the
 * subtitle into the "additionalInfo" text of every sequence and gives the "sale" element either
 * the "sale" sequence or none.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationUtils;
import com.welronix.util.NotificationCenter;

public class CircuitNavRowItem extends BannerNavRowItem {

    private boolean onSale;
    
    public CircuitNavRowItem(String displayName, String subtitle, String backgroundImage, String eventName) {
        super(displayName, subtitle, backgroundImage, eventName);
    }
    
    @Override
    protected String getPlaceholderImagePrefix() {
        return "circuit_banner_blackbeards_cove";
    }
    
    protected String getAnimationName() {
        return "button_menuList_circuit.animation";
    }
    
    public boolean getOnSale() {
        return onSale;
    }
    
    public void setOnSale(boolean onSale) {
        // Posts PBMainNavRowItemChanged only when the flag actually changes; setting the same
        // value again sends nothing.
        if(this.onSale != onSale) {
            this.onSale = onSale;
            NotificationCenter.getDefaultCenter().postNotification("PBMainNavRowItemChanged", this);
        }
    }

    @Override
    public PBAAnimationButton updateButton(PBAAnimationButton button,
            Animation animation, MainNavMenu menu, int index) {
        PBAAnimationButton result = super.updateButton(button, animation, menu, index);
        
        // A null subtitle is written as an empty string, so the text is always set to a non-null
        // value.
        AnimationUtils.setPropertyInAllSequences(animation, "additionalInfo", AnimationSequence.Property.TEXT, 
                getSubtitle() == null ? "" : getSubtitle());
        
        // The "sale" element plays the "sale" sequence while on sale and gets null otherwise.
        AnimationUtils.setPropertyInAllSequences(animation, "sale", AnimationSequence.Property.SEQUENCE_NAME, onSale ? "sale" : null);
        
        return result;
    }

}
