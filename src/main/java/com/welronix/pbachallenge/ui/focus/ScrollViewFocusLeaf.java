/*
 * Lets a focus leaf scroll a ScrollView vertically with UP and DOWN navigation. It keeps its own
 * vertical target offset in targetPage and asks the view to scroll there. One navigation steps
 * once through navigateBeforeGroup. A held button attaches a repeating action that calls scrollUp
 * or scrollDown by name every 0.1 seconds until release. A step asked for at an end goes to
 * atExtreme, which hands navigation to the method or focus identifier stored for that end, indexed
 * by Extreme ordinal.
 */
package com.welronix.pbachallenge.ui.focus;

import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.ReflectionUtils;

import java.lang.reflect.Method;

public class ScrollViewFocusLeaf extends FocusLeaf
{	
	private ScrollView scrollView;
	private boolean startedScrolling;
	private static final int SCROLL_DELTA = 20;
	private String[] focusOnExtreme;
	private Method[] onExtreme;
	private int targetPage;
	private Action scrollAction;

	/**
	 * Each end maps to the navigation direction that reaches it, and its ordinal indexes
	 * focusOnExtreme and onExtreme.
	 */
	public static enum Extreme
	{
		TOP(FocusDisplayer.NavigationType.UP),
		BOTTOM(FocusDisplayer.NavigationType.DOWN);
		
		private FocusDisplayer.NavigationType myNavType;
		
		private Extreme(FocusDisplayer.NavigationType type)
		{
			myNavType = type;
		}
		
		public FocusDisplayer.NavigationType toNavigationType()
		{
			return myNavType;
		}
	}
	
	public ScrollViewFocusLeaf(String identifier)
	{
		super(identifier);
		// Both tables have one slot per Extreme, and each slot stays null until a setter fills it.
		focusOnExtreme = new String[Extreme.values().length];
		onExtreme = new Method[Extreme.values().length];
		targetPage = 0;
	}
	
	@Override
	public void setView(View aView)
	{
		// Only ScrollView instances update the scrollView field; any other view is stored by the
		// superclass alone and leaves scrollView as it was.
		if(aView instanceof ScrollView)
			setScrollView((ScrollView)aView);
		else
			super.setView(aView);
	}
	
	public void setScrollView(ScrollView aScrollView)
	{
		super.setView(aScrollView);
		// Stopping before the assignment removes a repeating action from the old view, since
		// stopScrolling acts on the field's current value.
		stopScrolling();
		scrollView = aScrollView;
	}
	
	public ScrollView getScrollView()
	{
		return scrollView;
	}
	
	@Override
	public boolean setNavigationButtonPressed(FocusDisplayer.NavigationType type, boolean pressed)
	{
		if(!super.setNavigationButtonPressed(type, pressed))
		{
			if(type == FocusDisplayer.NavigationType.UP || type == FocusDisplayer.NavigationType.DOWN)
			{
				// A press with a view attached may start repeating, and a release or a missing
				// view stops it; either way UP and DOWN are reported as handled once the
				// superclass declined.
				if(pressed && scrollView != null)
				{
					// startedScrolling is set by the first repeated step, so further presses while
					// scrolling do not restart the action.
					if(!startedScrolling)
					{
						if (type == FocusDisplayer.NavigationType.UP)
						{
							if (targetPage > 0)
								startScrolling(type);
						}
						else
						{
							View contentview = scrollView.getContentView();
							// The largest offset is content height minus view height: 500 and 300
							// give 200, so DOWN starts only below 200.
							int maxPageY = (int) (contentview.getHeight() - scrollView.getHeight());
							if (targetPage < maxPageY)
								startScrolling(type);
						}
					}
				}
				else
					stopScrolling();
				
				return true;
			}
		}
		
		return false;
	}
	
	private void startScrolling(FocusDisplayer.NavigationType direction)
	{
		stopScrolling();
		// The step method is found by its name, so renaming scrollUp or scrollDown stops repeated
		// scrolling.
		scrollAction = new CallFunctionAction(new ReflectionUtils.MethodRunner(this,
				direction == FocusDisplayer.NavigationType.UP ? "scrollUp" : "scrollDown"))
				.thenWait(0.1f).repeatForever();
		scrollView.addAction(scrollAction);
	}

	private void stopScrolling()
	{
		if (scrollView != null)
		{
			scrollView.removeAction(scrollAction);
		}
		scrollAction = null;
		startedScrolling = false;
	}
	
	@Override
	protected boolean navigateBeforeGroup(FocusDisplayer.NavigationType navigation)
	{
		// If a step has moved the view since the last stop, this navigation only stops scrolling
		// and is consumed, without stepping again.
		if(startedScrolling)
		{
			stopScrolling();
			return true;
		}
		else
		{
			if(scrollView != null)
			{
				if(navigation == FocusDisplayer.NavigationType.UP)
				{
					return scrollUp();
				}
				else if(navigation == FocusDisplayer.NavigationType.DOWN)
				{
					return scrollDown();
				}
				else
					return false;
			}
			else
				return false;
		}
	}
	
	protected boolean scrollDown()
	{
		boolean handled = true;
		View contentview = scrollView.getContentView();
		int maxPageY = (int)(contentview.getHeight() - scrollView.getHeight());
		if (targetPage < maxPageY)
		{
			startedScrolling = true;
			// Each step is SCROLL_DELTA times the screen multiplier, clamped to the maximum: with
			// multiplier 2 and maximum 200, 180 becomes min(220, 200) = 200.
			targetPage = (int)Math.min(targetPage + SCROLL_DELTA * Director.getScreenMultiplier(), maxPageY);
			scrollView.scrollToPage(scrollView.getCurrentPageIndexX(), 
					targetPage, true);
		}
		else
		{
			// Already at the bottom, the view snaps to the maximum without animation, and the
			// result comes from what is registered for BOTTOM.
			scrollView.scrollToPage(scrollView.getCurrentPageIndexX(), maxPageY, false);
			handled = atExtreme(Extreme.BOTTOM);
		}
		return handled;
	}
	
	protected boolean scrollUp()
	{
		boolean handled = true;
		if(targetPage > 0)
		{
			startedScrolling = true;
			// Mirrors scrollDown with a floor of 0: with multiplier 2, 30 becomes max(-10, 0) = 0.
			targetPage = (int)Math.max(targetPage - SCROLL_DELTA * Director.getScreenMultiplier(), 0.0f);
			scrollView.scrollToPage(scrollView.getCurrentPageIndexX(), 
					targetPage, true);
		}
		else
		{
			scrollView.scrollToPage(scrollView.getCurrentPageIndexX(), 0, false);
			handled = atExtreme(Extreme.TOP);
		}
		return handled;
	}
	
	protected boolean atExtreme(Extreme extreme)
	{
		// Only a performNavigation result of NAVIGATION_HANDLED counts as handled; any other result
		// lets navigation continue.
		return performNavigation(onExtreme, focusOnExtreme, extreme.ordinal(), extreme.toNavigationType()) == NAVIGATION_HANDLED;
	}
	
	public void setFocusOnExtreme(Extreme extreme, String itemIdentifier)
	{
		focusOnExtreme[extreme.ordinal()] = itemIdentifier;
	}
	
	public void setOnExtreme(Extreme extreme, String methodName)
	{
		onExtreme[extreme.ordinal()] = findMethod(methodName);
	}
}
