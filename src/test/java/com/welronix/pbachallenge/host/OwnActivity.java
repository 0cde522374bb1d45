/*
 * Hosts a second activity of the program in Robolectric. start builds it through an
 * ActivityController up to resumed. The host then reads it with describe and drives it with tap,
 * focus and key, and destroy runs the rest of the lifecycle once it is finishing. Text matching
 * and web page content are handed to HostWebView.
 */
package com.welronix.pbachallenge.host;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

/**
 * An activity of the program's own manifest other than the game (the crash reporter's form, the
 * internal web view), started by the program: the host creates it as the OS would and keeps it in
 * front of the game until it finishes. It reads its Android views and passes taps, keys and text
 * to them.
 */
class OwnActivity
{
	private final ActivityController<? extends Activity> controller;
	/** The request code it was started for a result with, or -1. */
	final int requestCode;

	private OwnActivity(ActivityController<? extends Activity> controller, int requestCode)
	{
		this.controller = controller;
		this.requestCode = requestCode;
	}

	/** Creates, starts and resumes the activity the intent names. */
	static OwnActivity start(String className, Intent intent, int requestCode) throws ClassNotFoundException
	{
		// asSubclass throws ClassCastException when the named class is not an Activity.
		Class<? extends Activity> type = Class.forName(className).asSubclass(Activity.class);
		// setup takes the controller through create, start and resume, so the activity is visible
		// and takes input on return.
		return new OwnActivity(Robolectric.buildActivity(type, intent).setup(), requestCode);
	}

	Activity get()
	{
		return controller.get();
	}

	boolean isFinishing()
	{
		return get().isFinishing();
	}

	/** The OS ends the finished activity. */
	void destroy()
	{
		// The lifecycle steps run in the order the OS uses: pause, then stop, then destroy.
		controller.pause().stop().destroy();
	}

	/** Its views: class, identifier, frame on the screen, a text view's text or hint, state. */
	String describe()
	{
		StringBuilder out = new StringBuilder("activity ").append(get().getClass().getSimpleName()).append('\n');
		describe(get().getWindow().getDecorView(), 1, out);
		return out.toString();
	}

	private static void describe(View view, int depth, StringBuilder out)
	{
		// A view that is not visible is left out together with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Two spaces per level, with the decor view at depth 1 under the activity line.
		for (int i = 0; i < depth; i++)
			out.append("  ");
		out.append(view.getClass().getSimpleName());
		if (view.getId() != View.NO_ID)
			out.append(" #").append(view.getId());
		if (view instanceof TextView)
		{
			TextView text = (TextView) view;
			// The hint is shown only while the field is empty, as the screen would show it.
			if (text.getText().length() == 0 && text.getHint() != null)
				out.append(" hint \"").append(text.getHint()).append('"');
			else
				out.append(" \"").append(text.getText()).append('"');
		}
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		// Locale.ROOT keeps the digits ASCII whatever the default locale, giving e.g. " 0,48
		// 480x96".
		out.append(String.format(Locale.ROOT, " %d,%d %dx%d", at[0], at[1], view.getWidth(), view.getHeight()));
		if (view.isFocused())
			out.append(" (focused)");
		if (!view.isEnabled())
			out.append(" (disabled)");
		out.append('\n');
		// A web view lists its page content one level deeper, before any child views.
		if (view instanceof WebView)
			HostWebView.describe((WebView) view, depth + 1, out);
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(((ViewGroup) view).getChildAt(i), depth + 1, out);
		}
	}

	/**
	 * Taps the shown text view, button or text field whose text (or a field's hint) is the given
	 * text (else holds it), "#ID" the shown view with that identifier, or a link of a shown web
	 * page: a text field takes the focus, anything
	 * else is clicked.
	 * 
	 * @return what was tapped, or null
	 */
	String tap(String text)
	{
		// An exact match anywhere in the tree wins over a partial match earlier in it. An "#ID"
		// lookup ignores exact, so both passes give the same result.
		for (boolean exact : new boolean[] { true, false })
		{
			View view = find(get().getWindow().getDecorView(), text, exact);
			// A text field is focused rather than clicked, so later typed text goes to it.
			if (view instanceof EditText)
			{
				view.requestFocus();
				return "field #" + view.getId();
			}
			if (view != null)
			{
				view.performClick();
				return view.getClass().getSimpleName() + " #" + view.getId();
			}
		}
		// A web page link is tried only when no view matches, and its result is returned as is,
		// null included.
		return HostWebView.follow(get().getWindow().getDecorView(), text);
	}

	private static View find(View view, String text, boolean exact)
	{
		// isShown also fails when an ancestor is hidden, so nothing under a hidden view is found.
		if (!view.isShown())
			return null;
		// Identifiers compare as decimal strings, so "#12" matches id 12, and a text starting with
		// "#" is never matched against view text. A field also matches by its hint even when it
		// holds text.
		if (text.startsWith("#") ? text.substring(1).equals(String.valueOf(view.getId()))
				: view instanceof TextView && (HostWebView.matches(((TextView) view).getText(), text, exact)
						|| view instanceof EditText && HostWebView.matches(((TextView) view).getHint(), text, exact)))
			return view;
		// Searches depth first, in child order, and returns the first match.
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = find(((ViewGroup) view).getChildAt(i), text, exact);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** The text field that has the focus, or null. */
	EditText focus()
	{
		View focus = get().getWindow().getDecorView().findFocus();
		// Focus on any other kind of view counts as none.
		return focus instanceof EditText ? (EditText) focus : null;
	}

	/**
	 * Each key is dispatched as a press followed by its release, so handlers that act on release
	 * see both.
	 */
	void key(KeyEvent press, KeyEvent release)
	{
		get().dispatchKeyEvent(press);
		get().dispatchKeyEvent(release);
	}
}
