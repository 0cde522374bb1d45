/*
 * Holds one navigation row's title, subtitle, image, action and flags, and updateButton applies
 * them to a button and its animation. The subtitle, image, enabled, new and pulsing setters post
 * ITEM_CHANGED_NOTIFICATION, and only when the value actually changes; setting the title, action
 * or selectable flag posts nothing.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.control.AbstractButton;
import com.welronix.util.NotificationCenter;

public class MainNavRowItem
{
	public static final String ITEM_CHANGED_NOTIFICATION = "PBMainNavRowItemChanged";
	private static final String PLACEHOLDER_STAR_IMAGE = "star_gold_large.ctx";
	
	private String title;
	private String subtitle;
	private String imageName;
	private String action;
	private boolean selectable;
	private boolean enabled = true;
	private boolean isNew;
	private boolean pulsing;
	
	/**
	 * Set by MainNavMenu.addItem to the item count at insertion, which is the row's index when it
	 * was added.
	 */
	public int tag;
	
	public MainNavRowItem( String itemTitle, String itemSubtitle, String itemImageName, String itemAction )
	{
		title = itemTitle;
		subtitle = itemSubtitle;
		imageName = itemImageName;
		action = itemAction;
	}
	
	public boolean isSelectable()
	{
		return selectable;
	}
	public void setSelectable(boolean newSelectable)
	{
		selectable = newSelectable;
	}

	public boolean isPulsing() {
		return pulsing;
	}

	public void setPulsing(boolean newPulsing)
	{
		if (pulsing != newPulsing)
		{
			pulsing = newPulsing;
			NotificationCenter.getDefaultCenter().postNotification( ITEM_CHANGED_NOTIFICATION, this);
		}
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getSubtitle() {
		return subtitle;
	}
	public void setSubtitle(String subtitle) {
		if (possiblyNullStringsDiffer( this.subtitle, subtitle ))
		{
			this.subtitle = subtitle;
			NotificationCenter.getDefaultCenter().postNotification( ITEM_CHANGED_NOTIFICATION, this);
		}
	}
	public String getImageName() {
		return imageName;
	}
	public void setImageName(String imageName) {
		if (possiblyNullStringsDiffer( this.imageName, imageName ))
		{
			this.imageName = imageName;
			NotificationCenter.getDefaultCenter().postNotification( ITEM_CHANGED_NOTIFICATION, this);
		}
	}
	
	/**
	 * True when exactly one string is null, or when both are non-null, distinct references and
	 * unequal; two nulls, or "a" against a new "a", give false.
	 */
	protected boolean possiblyNullStringsDiffer( String s1, String s2 )
	{
		return (s1 == null) != (s2 == null) || ((s1 != s2) && !s1.equals( s2 ));
	}
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	
	public boolean getEnabled()
	{
		return enabled;
	}
	public void setEnabled( boolean enabled )
	{
		if (enabled != this.enabled)
		{
			this.enabled = enabled;
			NotificationCenter.getDefaultCenter().postNotification( ITEM_CHANGED_NOTIFICATION, this);
		}
	}
	
	public void setIsNew(boolean value)
	{
		if ( isNew != value )
		{
			isNew = value;
			NotificationCenter.getDefaultCenter().postNotification( ITEM_CHANGED_NOTIFICATION, this);
		}
	}
	
	public boolean isNew() { return isNew; }

	public Animation loadButtonAnimation()
	{
		return Animation.load("button_menuList.animation", true);
	}
	
	public PBAAnimationButton updateButton( PBAAnimationButton buttonToUpdate, Animation buttonAnimation, MainNavMenu menu, int itemIndex )
	{
		// Edits the given animation in place. A known or substituted image replaces the star in
		// every sequence; with no image, the star view is removed.
		String image = getImageName();
		if ( image != null )
		{
			// Images the animation doesn't know yet are added as substitutes for the placeholder star
			if ( buttonAnimation.hasImageSize(image) == false )
			{
				AnimationUtils.addSubstituteImage(buttonAnimation, PLACEHOLDER_STAR_IMAGE, image);
			}
			
			AnimationUtils.setPropertyInAllSequences(buttonAnimation, "starImage", AnimationSequence.Property.IMAGE_NAME, image);
		}
		else
		{
			AnimatedViewInfo starView = buttonAnimation.getView("starImage");
			if ( starView != null )
			{
				buttonAnimation.removeView(starView);
			}
		}
		
		String subtitle = getSubtitle();
		String titleSequence;
		// A null subtitle switches the title view to the one-line sequence; otherwise the second
		// line receives the subtitle text.
		if ( subtitle == null )
		{
			titleSequence = "buttonTitle1Line";
		}
		else
		{
			titleSequence = "buttonTitle2Lines";
		}
		
		AnimationUtils.setPropertyInAllSequences( buttonAnimation, "buttonTitle2Lines", AnimationSequence.Property.SEQUENCE_NAME, titleSequence);
		if ( subtitle != null )
		{
			AnimationUtils.setProperty(buttonAnimation, "buttonTitle2Lines", "buttonTitleLine2", AnimationSequence.Property.TEXT, subtitle );
		}
		
		if (isNew() == false)
		{
			AnimationUtils.removeView(buttonAnimation, "new");
		}

		
		// A new button is created only when none is passed in; an existing button is reconfigured.
		if ( buttonToUpdate == null )
		{
			buttonToUpdate = new PBAAnimationButton();
		}
		
		buttonToUpdate.setTitle(getTitle());
		buttonToUpdate.setTarget( menu.view, "menuButtonPressed");
		buttonToUpdate.setBehavior(isSelectable() ? AbstractButton.Behavior.RADIO : AbstractButton.Behavior.PUSH_BUTTON);
		
		// This row's button is selected. If another row is selected, this one is cleared. With no
		// selection (−1), the button's state is left as it is.
		if ( menu.isItemSelected(itemIndex))
		{
			buttonToUpdate.setSelected(true);
		}
		else if ( menu.isExclusiveSelect() )
		{
			buttonToUpdate.setSelected(false);
		}
		
		// When getDisabled() equals getEnabled(), the flag is out of date; the animation is
		// detached before the flag changes and attached again just below.
		if ( buttonToUpdate.getDisabled() == getEnabled() )
		{
			buttonToUpdate.setAnimation(null);
			buttonToUpdate.setDisabled(!getEnabled());
		}
		
		buttonToUpdate.setAnimation(buttonAnimation);

		// Written after the animation is attached: the up state's normalUp part switches to
		// pulseUp when the row is pulsing.
		String pulsing = this.isPulsing() ? "pulseUp" : "normalUp";
		AnimationUtils.setProperty(buttonAnimation, "up", "normalUp", AnimationSequence.Property.SEQUENCE_NAME, pulsing);
		
		return buttonToUpdate;
	}
}
