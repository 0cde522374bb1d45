/*
 * Exercises the "Profile, Stats, Trophies" tab on one HostedProgram shared by the class and
 * started by the first test. The tests run in name order, so each continues from the screen the
 * previous one left. It borrows MenuScreensTest's helpers for tapping, checking the screen and
 * reading started activities. It also uses that class's leave and comeBack to pause the program
 * and restore the device clock between tests. State inside the program is read on the director's
 * thread through onDirector.
 */
package com.welronix.pbachallenge.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.EditText;

import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.host.HostedProgram;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.userdata.datastorage.StatsData;
import com.welronix.ui.Director;
import com.welronix.ui.view.NativeViewWrapper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * "Profile, Stats, Trophies" through the running program, one program for the class (it starts
 * once in a JVM), the tests in order from a fresh install: stats and the trophy room after a throw, the tab's page links,
 * signing out of and back in to the game services, and a local name on the next score card.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileTest
{
	/**
	 * Set only by a_statsAndTrophyRoomAfterAThrow, so the later tests fail if run without it.
	 */
	private static HostedProgram program;

	private static void tap(String text) throws Exception
	{
		MenuScreensTest.tap(program, text);
	}

	private static String assertShows(String... texts) throws Exception
	{
		return MenuScreensTest.assertShows(program, texts);
	}

	private static boolean signedIn() throws Exception
	{
		// Asks the services manager on the director's thread whether the player is signed in.
		return program.onDirector(() -> ServicesManager.getInstance().getSignedIn());
	}

	private static long clock;

	@Before
	public void comeBack()
	{
		MenuScreensTest.comeBack(program, clock);
	}

	@After
	public void leave()
	{
		clock = MenuScreensTest.leave(program);
	}

	@AfterClass
	public static void stop()
	{
		if (program != null)
			program.stop();
	}

	/** After one throw Career Stats counts it from the save; the Trophy Room shows the trophies and the 300 ring's dialog. */
	@Test
	public void a_statsAndTrophyRoomAfterAThrow() throws Exception
	{
		// The one program for the class starts here, so this test must run first.
		program = HostedProgram.start();
		program.pass(5);
		tap("Next");
		tap("Next");
		tap("OK");
		// A quarter-second swipe up the middle of the screen, then ten seconds for the throw to
		// finish and be recorded.
		program.swipe(640, 560, 640, 300, 0.25);
		program.pass(10);
		tap("#button_pause");
		tap("Main Menu");
		tap("Profile, Stats, Trophies");
		tap("Career Stats");
		// The stats object is fetched on the director's thread, and its counts are read there too.
		StatsData stats = program.onDirector(() -> SaveManager.getCurrentSaveGameOrNull().gameData.stats);
		int rolls = program.onDirector(() -> stats.getTotalRolls());
		assertEquals(1, rolls);
		// The expected totals are built from the saved counts, so the test holds whether the throw
		// was a strike, a gutter ball or neither.
		assertShows("#statTitle \"Strikes Rolled\"", "#statTotal \"" + stats.getStrikes() + "/1\"",
				"#statTitle \"Gutterballs\"", "#statTotal \"" + stats.getGutterBalls() + "/1\"", "#fbName \"Local Player\"");
		tap("Trophy Room");
		// A fresh install has no 300 games and no gold trophies.
		assertShows("#300RingText \"300 Ring\"", "#diamondTotal \"300 Games: 0\"", "#totalTrophyText \"Total Gold: 0/17\"", "#trophy2 ");
		tap("#button_ring_generic_glow");
		assertShows("TrophyDialogView", "#dialogTitle \"Ring Info\"", "#diamondTotal \"Diamonds: 0/12\"");
		tap("#button_dismiss");
		program.pass(1);
		String screen = program.describe();
		// After the dismiss and one second, the dialog must be gone from the screen's description.
		assertFalse(screen, screen.contains("TrophyDialogView"));
		tap("Back");
	}

	/** The main menu tab's Facebook, Twitter and Google buttons open the publisher's pages. */
	@Test
	public void b_pageLinksOpenThePublishersPages() throws Exception
	{
		// The device's browser (Robolectric forgets the host's between tests).
		PackageManager packages = program.getActivity().getPackageManager();
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.publisher.example/"));
		// Registers a browser activity that handles http views, only if none resolves. Each page
		// button then starts a view intent that can be handled.
		if (packages.queryIntentActivities(view, PackageManager.MATCH_DEFAULT_ONLY).isEmpty())
		{
			ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
			shadowOf(packages).addActivityIfNotPresent(browser);
			IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataScheme("http");
			shadowOf(packages).addIntentFilterForActivity(browser, filter);
		}
		for (String page : new String[] { "facebook", "twitter", "googleplus" })
		{
			// The googleplus page's button drops the "plus", becoming #button_google.
			tap("#button_" + page.replace("plus", ""));
			// started returns and clears the intents recorded since the last call, so each tap
			// must start exactly one view of its own page.
			assertEquals(Arrays.asList(Intent.ACTION_VIEW + " http://www.publisher.example/redir/pbavc_android_" + page + ".html"),
					MenuScreensTest.started(program));
		}
		// The links' analytics send goes out before the user leaves: the program's pause waits
		// for it, and the device's clock stands still meanwhile.
		program.pass(3);
	}

	/**
	 * Signed in from the start, the player signs out on the profile page (which then offers a
	 * local name, Facebook and Google again); the Facebook login ends cancelled; the achievements
	 * ask the sign-in question, whose Sign in signs in again and opens them.
	 */
	@Test
	public void c_signOutAndBackIn() throws Exception
	{
		tap("Profile, Stats, Trophies");
		tap("Profile");
		// The program starts signed in, and the test checks that first.
		assertTrue(signedIn());
		assertShows("#fbName \"Local Player\"");
		tap("Sign out");
		program.pass(2);
		assertFalse(signedIn());
		assertShows("#localName \"Local Player\"", "#nameField", "\"Sign in\"", "\"Facebook\"");
		tap("Facebook");
		program.pass(2);
		assertShows("#localName \"Local Player\"", "\"Facebook\"");
		tap("Back");
		tap("Achievements");
		assertShows("GoogleSignInDialog", "\"Google Play Games Sign-in Required\"");
		tap("Sign in");
		program.pass(2);
		assertTrue(signedIn());
		// Exactly one activity has been started since the last call, after Sign in.
		assertEquals(1, MenuScreensTest.started(program).size());
	}

	/**
	 * Signed out, the player's name is edited on the profile page: an empty name is not taken,
	 * a new one is, and the next game's score card shows it.
	 */
	@Test
	public void d_localNameOnTheNextScoreCard() throws Exception
	{
		tap("Profile, Stats, Trophies");
		tap("Profile");
		// c_signOutAndBackIn ends signed in, so this signs out again to get the name field.
		tap("Sign out");
		program.pass(2);
		tap("#nameField");
		assertShows("#nameField \"Local Player\" (focused)");
		EditText field = (EditText) program.onDirector(() -> ((NativeViewWrapper) Director.getKeyWindow().getViewWithID("nameField")).getNativeView());
		// With the whole name selected, the next typing replaces all of it.
		field.selectAll();
		// Typing nothing over the selection must leave the player's name unchanged.
		assertTrue(program.type(""));
		assertEquals("Local Player", program.onDirector(() -> HumanPlayer.getSharedHumanPlayer().getName()));
		assertTrue(program.type("Bowler Bob"));
		program.pass(1);
		assertShows("#localName \"Bowler Bob\"");
		tap("Back");
		// The game in progress keeps its players: it is given up for a new one.
		tap("Play");
		tap("Career 1");
		tap("Tournament 1");
		tap("#buttonEnter");
		program.pass(2);
		tap("#button_pause");
		// Forfeiting and confirming ends the game in progress, so the next one is set up with the
		// new name.
		tap("Forfeit");
		tap("OK");
		program.pass(1);
		tap("Play");
		tap("Career 1");
		tap("Tournament 1");
		tap("#buttonEnter");
		program.pass(2);
		tap("#button_blue_R");
		// After this button, the test waits for the ENERGY tutorial and taps its OK before looking
		// for the pause button.
		MenuScreensTest.waitFor(program, "#tutorialTitle \"ENERGY\"", 5);
		tap("OK");
		MenuScreensTest.waitFor(program, "#button_pause", 10);
		tap("#button_pause");
		// The pause screen's score card names player one with the new local name.
		assertShows("#p1Name \"Bowler Bob\"");
	}
}
