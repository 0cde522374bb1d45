/*
 * Reads and taps WebViews from Robolectric's shadow rather than from rendered pages. A page is the
 * last loadDataWithBaseURL while the view still shows it, and its links are pulled from that HTML
 * with a regular expression. describe writes the page URL and link texts into the screen
 * description. follow searches every shown WebView under a root for a link by its text, exact
 * matches first and then containment, and passes the resolved address to the view's WebViewClient
 * or loads it. Text comparison ignores case and runs of whitespace.
 */
package com.welronix.pbachallenge.host;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.shadows.ShadowWebView;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A web view's page as a user sees it: its URL and its links' texts; a link tapped is followed as
 * the web view would, through the program's own WebViewClient.
 */
class HostWebView
{
	/**
	 * Group 1 is a double-quoted href, group 2 the anchor's inner HTML; DOTALL lets an anchor span
	 * lines, and the lazy body ends at the first closing tag.
	 */
	private static final Pattern LINK = Pattern.compile("<a\\s[^>]*href\\s*=\\s*\"([^\"]*)\"[^>]*>(.*?)</a>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** The page's URL, if it has one, and a line for each link: its text. */
	static void describe(WebView view, int depth, StringBuilder out)
	{
		// depth * 2 NUL characters turned into spaces: depth 2 gives four spaces.
		String indent = new String(new char[depth * 2]).replace('\0', ' ');
		ShadowWebView.LoadDataWithBaseURL page = page(view);
		// A data page reports its base URL; otherwise the view's last loaded URL, and no page line
		// at all when that is null.
		String url = page != null ? page.baseUrl : view.getUrl();
		if (url != null)
			out.append(indent).append("page ").append(url).append('\n');
		for (String[] link : links(view))
			out.append(indent).append("link \"").append(link[1]).append("\"\n");
	}

	/** The page's links: address (resolved against the page's URL) and text. */
	private static List<String[]> links(WebView view)
	{
		List<String[]> links = new ArrayList<String[]>();
		ShadowWebView.LoadDataWithBaseURL page = page(view);
		// Links are resolved against the base URL, so a page without one, or a page loaded by
		// plain URL, lists no links.
		if (page == null || page.baseUrl == null)
			return links;
		Matcher link = LINK.matcher(page.data);
		while (link.find())
		{
			// Only &amp; is unescaped: "list.html?a=1&amp;b=2" becomes "list.html?a=1&b=2" before
			// it is resolved.
			String href = link.group(1).replace("&amp;", "&");
			try
			{
				// URI.create and resolve throw IllegalArgumentException on a malformed base or
				// href; the catch keeps the href as the page wrote it.
				href = URI.create(page.baseUrl).resolve(href).toString();
			}
			catch (IllegalArgumentException e)
			{
				// left as written
			}
			// The text drops inner tags and collapses whitespace, so "<b>Read\n more</b>" is
			// listed as "Read more".
			links.add(new String[] { href, link.group(2).replaceAll("<[^>]*>", "").replaceAll("\\s+", " ").trim() });
		}
		return links;
	}

	/** The page loaded with its text and base URL, if the web view loaded nothing after it. */
	private static ShadowWebView.LoadDataWithBaseURL page(WebView view)
	{
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(view).getLastLoadDataWithBaseURL();
		// The recorded data load counts only while the view's URL equals that load's history URL;
		// once the view loads another address, the page counts as gone.
		return page != null && Objects.equals(view.getUrl(), page.historyUrl) ? page : null;
	}

	/**
	 * Follows the link with the given text (else holding it) of a shown web view under the given
	 * view, as a tap on it would: the web view's client may take the link over, else the web view
	 * loads it.
	 * 
	 * @return what was tapped, or null if no such link is shown
	 */
	static String follow(View root, String text)
	{
		// Every shown web view is searched for an exact match before any is searched by
		// containment, so an exact match in a later view beats a partial one in an earlier view.
		for (boolean exact : new boolean[] { true, false })
		{
			for (WebView view : webViews(root, new ArrayList<WebView>()))
			{
				for (String[] link : links(view))
				{
					if (matches(link[1], text, exact))
					{
						// A client that returns true has taken the link over, and the view loads
						// nothing.
						if (view.getWebViewClient() == null || !view.getWebViewClient().shouldOverrideUrlLoading(view, link[0]))
							view.loadUrl(link[0]);
						return "link \"" + link[1] + "\"";
					}
				}
			}
		}
		return null;
	}

	private static List<WebView> webViews(View view, List<WebView> found)
	{
		// Hidden groups are still walked, but their children fail isShown, which also checks every
		// ancestor, so they are never collected.
		if (view instanceof WebView && view.isShown())
			found.add((WebView) view);
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				webViews(((ViewGroup) view).getChildAt(i), found);
		}
		return found;
	}

	static boolean matches(CharSequence shown, String wanted, boolean exact)
	{
		if (shown == null)
			return false;
		String shownText = shown.toString().replaceAll("\\s+", " ").trim().toLowerCase(Locale.ROOT);
		String wantedText = wanted.replaceAll("\\s+", " ").trim().toLowerCase(Locale.ROOT);
		// An empty wanted text never matches by containment, since every text would contain it; it
		// can still equal an empty shown text exactly.
		return exact ? shownText.equals(wantedText) : !wantedText.isEmpty() && shownText.contains(wantedText);
	}
}
