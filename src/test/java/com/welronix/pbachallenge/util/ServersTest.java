package com.welronix.pbachallenge.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.game.Scores;
import com.welronix.pbachallenge.host.HostedProgram;
import com.welronix.pbachallenge.host.StandInServer;
import com.welronix.pbachallenge.scene.ConflictScene;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.view.Label;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The features that need the game's servers, through the running program with the stand-in for them
 * (stubs/server, which the host starts), one after the other from a fresh install in one run (the
 * program starts once in a JVM): the mulligan offer in the first game, then on the main menu the
 * daily spin with the server's time, the inbox and its gift, the online tournament, the backup
 * made on the way and its recovery.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class ServersTest
{
	private HostedProgram program;
	/**
	 * The save opened after the tutorial. After keeping the backup, the checks read the current
	 * save from SaveManager instead.
	 */
	private SaveGame saveGame;

	@Test
	public void serverFeatures() throws Exception
	{
		// The log's length before the start. The entry and backup checks read only what comes
		// after this offset.
		int logged = StandInServer.log().length();
		program = HostedProgram.start();
		try
		{
			// Six seconds for the launch and the first tutorial page to come in before the first
			// tap.
			program.pass(6);
			tap("Next");
			tap("Next");
			tap("OK");
			saveGame = read(SaveManager::getCurrentSaveGameOrNull);
			mulliganWithoutVideo();
			tap("#button_pause");
			tap("Main Menu");
			program.pass(2);
			// Tickets and pins on reaching the main menu, taken before the spin and gift change
			// them. Recovery compares the backup's card with these.
			String backedUp = read(() -> totals(saveGame));
			dailySpinOncePerDay();
			inboxGift();
			onlineTournamentEntry(logged);
			backupAndRecovery(logged, backedUp);
		}
		finally
		{
			program.stop();
		}
	}

	/**
	 * After five strikes in a row (the store's run) a first ball that leaves pins (here a gutter
	 * ball) is offered a re-throw for a video; no video comes (ads never fill), the code's "Video
	 * unavailable" answer shows, and after "Cancel" the ball counts.
	 */
	private void mulliganWithoutVideo() throws Exception
	{
		// The first five frames were strikes.
		program.onDirector(() ->
		{
			// setSubscore(frame, 0, 10, ...) makes each of frames 0 to 4 a strike. setProgress(5,
			// 0) then places the game at the sixth frame's first ball.
			Scores scores = scores();
			for (int frame = 0; frame < 5; frame++)
				scores.setSubscore(frame, 0, 10, false);
			scores.setProgress(5, 0);
			return null;
		});
		program.pass(2);
		// the ball dragged to the left edge and thrown into the gutter
		program.swipe(640, 600, 300, 600, 0.6);
		// A quick 0.2 s flick that ends further left than it starts, thrown from the left edge.
		program.swipe(330, 590, 270, 290, 0.2);
		// a throw the roll view did not take (the program busy) is made again
		for (int attempt = 0; attempt < 2 && inSetup(); attempt++)
			program.swipe(330, 590, 270, 290, 0.2);
		waitFor("Watch", 15);
		// The pins still standing after the gutter ball. The offer needs at least one, and the
		// subscore check below is derived from this count.
		int standing = read(() -> Pins.countPins(((GameController) saveGame.gameScene.getController()).getSimulation().getSimulation().getStandingPins()));
		assertTrue(standing > 0);
		tap("Watch");
		program.pass(1);
		assertNotNull(screen(), shown("Video unavailable"));
		tap("Cancel");
		program.pass(5);
		// One ball counted means the gutter ball stood and was not thrown again. Its subscore is
		// the pins knocked down: 10 minus standing, so 0 for a ball that left all ten.
		assertEquals(screen(), 1, (int) read(() -> scores().getBalls()));
		assertEquals(10 - standing, (int) read(() -> scores().getSubscore(5, 0)));
	}

	/**
	 * With the stand-in's time the daily spin opens; a spin adds its prize to the save and the top
	 * bar; opened again the same day, the used spin turns nothing.
	 */
	private void dailySpinOncePerDay() throws Exception
	{
		assertTrue(read(() -> TimeUtils.hasServerTime()));
		int before = read(() -> wealth());
		spin();
		// Polls up to 24 half-second passes (12 s) for the wealth to change, then passes 1 s more
		// before the top bar is compared.
		for (int i = 0; i < 24 && read(() -> wealth()) == before; i++)
			program.pass(0.5);
		program.pass(1);
		int after = read(() -> wealth());
		assertTrue(screen(), after > before);
		// The top bar's two labels must show the save's balances, in the same "tickets pins" form
		// on both sides.
		assertEquals(read(() -> saveGame.currency.basic.getBalance() + " " + saveGame.currency.premium.getBalance()),
				read(() -> text("ticketTotal") + " " + text("pinTotal")));
		tap("#button_close");
		// leaving sets the reminder of the next day's spin (at 7 pm), in seconds
		program.background();
		// Joins the alarms and keeps only the seconds of the one whose extras carry
		// pba-source=spin. If no alarm matches, the whole text stays and parseLong fails on it.
		String reminder = String.join(" ", program.alarms()).replaceAll(".*in (\\d+) s [^}]*pba-source=spin .*", "$1");
		// The next day's 7 pm is over 19 h away from just before midnight and 43 h away at
		// midnight. Example: leaving at 8 am gives 35 h, which is 126000 s.
		assertTrue(reminder, Long.parseLong(reminder) > 19 * 3600 && Long.parseLong(reminder) <= 43 * 3600);
		program.foreground();
		program.pass(3);
		spin();
		program.pass(3);
		assertEquals(screen(), after, (int) read(() -> wealth()));
		// spinCount still at 1 after the second swipe shows the used spin was not counted again.
		assertEquals(1, (int) read(() -> saveGame.gameData.dailySpin.spinCount.get()));
		tap("#button_close");
	}

	private void spin() throws Exception
	{
		tap("Daily Spin");
		program.pass(1);
		// Fixed coordinates across the wheel, valid for the screen that the class's Config
		// qualifiers set.
		program.swipe(560, 300, 720, 420, 0.3);
	}

	/** Tickets, pins and experience. */
	private int wealth()
	{
		// Summed so that a prize of any kind moves the total. The cast drops any fraction of the
		// experience.
		return saveGame.currency.basic.getBalance() + saveGame.currency.premium.getBalance() + (int) saveGame.experienceManager.getExperience();
	}

	/**
	 * The inbox shows the stand-in's messages, the newest unread one open; its page's link hands
	 * the program the gift's promo code, which the main menu then redeems into the save.
	 */
	private void inboxGift() throws Exception
	{
		assertEquals(screen(), "2", read(() -> text("messageNumber")));
		tap("#inbox");
		program.pass(1);
		// The inbox's message opens in a platform WebView. Its HTML is read through the
		// Robolectric shadow, not the director's views.
		assertTrue(page(), page().contains("A gift for you"));
		tap("Back");
		assertNotNull(screen(), shown("A gift for you"));
		assertNotNull(screen(), shown("Welcome to the lanes"));
		// The gift's page, and its link tapped: the device hands the program its own link.
		tap("A gift for you");
		program.pass(1);
		tap("Collect 10 pins");
		String screen = screen();
		// Tapping the page's link starts a VIEW intent on the program's own scheme, carrying the
		// code after promo/. The screen text must list that intent.
		assertTrue(screen, screen.contains("started: { act=android.intent.action.VIEW dat=pbachallenge://deeplink?promo/STRIKE10 }"));
		tap("Close");
		// Back on the main menu the code is offered for redeeming.
		tap("Play");
		program.key("BACK");
		// After Play and BACK, the main menu offers the code from the link. The dialog gets up to
		// 6 s to appear.
		waitFor("submit", 6);
		int pins = read(() -> saveGame.currency.premium.getBalance());
		tap("submit");
		program.pass(1);
		// Exactly 10 pins more than just before submit: the STRIKE10 gift, and no second payout.
		assertEquals(screen(), pins + 10, (int) read(() -> saveGame.currency.premium.getBalance()));
		tap("continue");
	}

	/** The page the inbox's web view shows. */
	private String page()
	{
		// Searches the activity's Android view tree, since the web view is not one of the
		// director's views.
		WebView view = webView(program.getActivity().getWindow().getDecorView());
		assertNotNull(view);
		// The shadow keeps the arguments of the last loadDataWithBaseURL call; data is the HTML
		// that was passed.
		return shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	private static WebView webView(android.view.View view)
	{
		// isShown holds only if the view and all its ancestors are visible, so a web view on a
		// hidden page is skipped.
		if (view instanceof WebView && view.isShown())
			return (WebView) view;
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				WebView found = webView(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * The contest's button opens its entry; the free entry starts its game at the venue, which is
	 * bowled to its end (frames 1 to 9 with nine pins each, the tenth thrown); the entry form's
	 * details go to the stand-in with the score, and a second entry costs.
	 */
	private void onlineTournamentEntry(int logged) throws Exception
	{
		tap("Tournament");
		tap("enter free");
		tap("OK"); // forfeits the first game, which is still on
		program.pass(7);
		// After 7 s, the current game's type shows that the entry replaced the first game.
		assertTrue(screen(), read(() -> saveGame.gameStates.getCurrentGame().getGameType() == Game.GameType.OnlineTournament));
		Scores scores = read(() ->
		{
			// Frames 1 to 9 get 9 and then 0, open frames worth 81 pins in all. Progress moves to
			// the tenth frame's first ball, so only the tenth is left to throw.
			Scores gameScores = scores();
			for (int frame = 0; frame < 9; frame++)
			{
				gameScores.setSubscore(frame, 0, 9, false);
				gameScores.setSubscore(frame, 1, 0, false);
			}
			gameScores.setProgress(9, 0);
			return gameScores;
		});
		// Up to three straight swipes, the most a tenth frame can have. Each is followed by at
		// most 30 half-second passes (15 s) until the entry form's submit shows.
		for (int ball = 0; ball < 3 && shown("submit") == null; ball++)
		{
			program.swipe(640, 600, 640, 200, 0.25);
			for (int i = 0; i < 30 && shown("submit") == null; i++)
				program.pass(0.5);
		}
		// Read after the game has ended: 81 from the nine frames plus whatever the tenth scored.
		int score = read(() -> scores.getScoreThroughFrame(9));
		tap("#nameTextField");
		assertTrue(program.type("Test Bowler"));
		tap("#emailTextField");
		assertTrue(program.type("bowler@example.com"));
		tap("submit");
		program.pass(2);
		String entries = StandInServer.log().substring(logged);
		assertTrue(entries, entries.contains("entry: {") && entries.contains("\"tournament\":1") && entries.contains("\"score\":" + score)
				&& entries.contains("\"email\":\"bowler@example.com\"") && entries.contains("\"name\":\"Test Bowler\""));
		assertEquals(1, (int) read(() -> saveGame.gameData.stats.getEntriesForOnlineTournament(1)));
		program.pass(2);
		tap("Tournament");
		// A label reading exactly "enter", not "enter free", shows that the second entry costs.
		assertNotNull(screen(), shown("enter"));
	}

	/**
	 * The main menu backed the save up to the stand-in once, not again the same day; the recovery
	 * link with the backup's key shows the conflict screen with the backup's totals (the second
	 * card), and keeping that version restores them. A link with an unknown key leaves the save
	 * as it is, with the code's error message.
	 */
	private void backupAndRecovery(int logged, String backedUp) throws Exception
	{
		String log = StandInServer.log().substring(logged);
		Matcher stored = Pattern.compile("gameData: stored \\d+ bytes under (\\w+)").matcher(log);
		// The key comes from the first match, and a second match fails the test, so exactly one
		// backup was stored since the launch.
		assertTrue(log, stored.find());
		String key = stored.group(1);
		assertFalse(log, stored.find());
		// The totals have changed since the backup, so restoring it can be seen.
		assertFalse(backedUp, backedUp.equals(read(() -> totals(saveGame))));
		tap("cancel"); // the contest's entry
		// The program receives the recovery URL with the backup's key as its query, as it would
		// from a tapped link.
		program.open("pbachallenge://recovery?" + key);
		// Polls for up to 20 s, asking on the director's thread each half second, until the
		// conflict scene is current.
		for (int i = 0; i < 40 && !read(() -> Director.getCurrentScene() instanceof ConflictScene); i++)
			program.pass(0.5);
		// conflictGame1 is the backup's card. Its labels must give the totals taken on reaching
		// the main menu.
		assertEquals(screen(), backedUp, read(() -> text("conflictGame1", "ticketTotal") + " " + text("conflictGame1", "pinTotal")));
		// the current game's card: its play time up to now
		assertEquals(screen(), read(() -> saveGame.gameTimer.getValue()), seconds(read(() -> text("conflictGame0", "play_time"))), 4);
		tap("#KeepButton"); // the second card's
		program.pass(2);
		assertFalse(screen(), read(() -> Director.getCurrentScene() instanceof ConflictScene));
		// Keeping the backup replaced the save, so the check reads the current save rather than
		// saveGame.
		assertEquals(backedUp, read(() -> totals(SaveManager.getCurrentSaveGameOrNull())));
		program.open("pbachallenge://recovery?NOSUCHKEY");
		String refused = "Error downloading data: SERVER_ERROR (No game data for the key NOSUCHKEY)";
		// The refusal is only logged, so the log is polled for up to 20 s. The totals must then
		// still be the restored ones.
		for (int i = 0; i < 40 && ShadowLog.getLogs().stream().noneMatch(item -> item.msg.contains(refused)); i++)
			program.pass(0.5);
		assertTrue(screen(), ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(refused)));
		assertEquals(backedUp, read(() -> totals(SaveManager.getCurrentSaveGameOrNull())));
	}

	/** The seconds of a play time shown as "59 s", "1:02" or "1:02:05". */
	private static int seconds(String shown)
	{
		// Each colon-separated part multiplies the total so far by 60. "1:02:05" gives (1 * 60 +
		// 2) * 60 + 5 = 3725, and "59 s" loses " s" and gives 59.
		int seconds = 0;
		for (String part : shown.replace(" s", "").split(":"))
			seconds = seconds * 60 + Integer.parseInt(part);
		return seconds;
	}

	/** Tickets and pins. */
	private static String totals(SaveGame game)
	{
		return game.currency.basic.getBalance() + " " + game.currency.premium.getBalance();
	}

	private Scores scores()
	{
		// The human player's scores in whatever game is current, so after the entry this is the
		// tournament's game.
		return saveGame.gameStates.getCurrentGame().getScoresForPlayer(HumanPlayer.getSharedHumanPlayer());
	}

	/** Taps the text (or "#id") shown, then lets a second pass. */
	private void tap(String text) throws Exception
	{
		program.tap(text, 1);
	}

	private String screen() throws Exception
	{
		return program.screen();
	}

	private boolean inSetup() throws Exception
	{
		read(() -> null); // the frame that runs this dispatches the events queued before it
		// SETUP still holding means the throw was not taken, and the caller swipes again.
		return read(() -> ((GameController) saveGame.gameScene.getController()).getState()) == GameController.GameControllerState.SETUP;
	}

	private <T> T read(Callable<T> callable) throws Exception
	{
		return program.onDirector(callable);
	}

	/** Lets the program run until a visible label shows the text, at most the given time. */
	private void waitFor(String text, double seconds) throws Exception
	{
		// Steps of 0.5 s, so a limit of 15 allows 30 passes. If the label never came, the final
		// assertNotNull fails with the screen.
		for (double t = 0; t < seconds && shown(text) == null; t += 0.5)
			program.pass(0.5);
		assertNotNull(screen(), shown(text));
	}

	/** The visible label showing the text, or null. */
	private Label shown(String text) throws Exception
	{
		// A faded label stays in the tree, so opacity must be above zero as well as visible. The
		// text must match whole, not just contain the words.
		return read(() -> (Label) find(Director.getKeyWindow(), view -> view.isVisible() && view.getOpacity() > 0 && view instanceof Label
				&& text.equals(((Label) view).getText().toString())));
	}

	/** The text of the label with the identifier (director thread). */
	private static String text(String id)
	{
		// Takes the first view with the ID, visible or not. A view with that ID that is not a
		// Label fails the cast.
		return ((Label) find(Director.getKeyWindow(), view -> id.equals(view.getID()))).getText().toString();
	}

	/** The text of the label with the identifier inside the view with the other (director thread). */
	private static String text(String inside, String id)
	{
		// The inner search starts at the container that was found, so an ID repeated in both cards
		// resolves to the named card's label. A missing container is passed on as null and throws.
		return ((Label) find(find(Director.getKeyWindow(), view -> inside.equals(view.getID())), view -> id.equals(view.getID()))).getText().toString();
	}

	/**
	 * Depth-first, in subview order; the first match wins. Subviews are copied to an array before
	 * the walk.
	 */
	private static View find(View view, Predicate<View> test)
	{
		if (test.test(view))
			return view;
		for (View subview : view.getSubviews().toArray(new View[0]))
		{
			View found = find(subview, test);
			if (found != null)
				return found;
		}
		return null;
	}
}
