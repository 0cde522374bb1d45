package com.welronix.pbachallenge.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;

import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.host.HostedProgram;
import com.welronix.pbachallenge.scene.CheatScene;
import com.welronix.pbachallenge.sounds.Haptics;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.Director;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.view.Label;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The main menu's screens through the running program, one program for the class (it starts once
 * in a JVM), the tests in order from a fresh install: the rate prompt, sound and controls settings,
 * the pause screen's help and settings, help and about, the cheat password, and links handed to
 * the program.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest
{
	private static HostedProgram program;

	/**
	 * Waits (at most 3 s) until the program has taken the input given so far and its window takes
	 * input again: while a menu slides in or out the window drops taps and keys, and when the
	 * machine is busy the slide ends later on the device's clock (a frame moves the screen on by
	 * 1/15 s at most). The director is asked without waiting for it, as a modal screen it starts
	 * (a tutorial) holds back what was asked before.
	 */
	static void settle(HostedProgram program)
	{
		double waited = 0;
		while (waited < 3 && !program.hasEnded())
		{
			// Run in a frame after the input given was dispatched.
			AtomicReference<Boolean> ready = new AtomicReference<Boolean>();
			Director.runOnMainThread(() -> ready.set(Director.getKeyWindow().isInteractionEnabled()));
			for (; waited < 3 && ready.get() == null; waited += 0.05)
				program.pass(0.05);
			if (Boolean.TRUE.equals(ready.get()))
				return;
		}
	}

	/** Taps the text (or "#id") shown, then lets a second pass. */
	static void tap(HostedProgram program, String text) throws Exception
	{
		program.tap(text, 0.6);
	}

	private static void tap(String text) throws Exception
	{
		tap(program, text);
	}

	/** Asserts that the screen (with the dialogs and the activities started since the last look) shows the texts. */
	static String assertShows(HostedProgram program, String... texts) throws Exception
	{
		String screen = program.screen();
		for (String text : texts)
			assertTrue(text + "\n" + screen, screen.contains(text));
		return screen;
	}

	private static String assertShows(String... texts) throws Exception
	{
		return assertShows(program, texts);
	}

	/** Lets time pass until the screen shows the text, at most the given seconds. */
	static void waitFor(HostedProgram program, String text, double seconds) throws Exception
	{
		for (double waited = 0; waited < seconds && !program.describe().contains(text); waited += 0.5)
			program.pass(0.5);
	}

	private static void assertHides(String... texts) throws Exception
	{
		String screen = program.describe();
		for (String text : texts)
			assertFalse(text + "\n" + screen, screen.contains(text));
	}

	private static String text(String id) throws Exception
	{
		return program.onDirector(() -> String.valueOf(((Label) Director.getKeyWindow().getViewWithID(id)).getText()));
	}

	/**
	 * The activities the program started since the last call, read from its activity's own
	 * instrumentation (Robolectric gives later tests of the class another one, which the host
	 * reads).
	 */
	@SuppressWarnings("unchecked")
	static List<String> started(HostedProgram program) throws Exception
	{
		Field field = Activity.class.getDeclaredField("mInstrumentation");
		field.setAccessible(true);
		ShadowInstrumentation instrumentation = Shadow.extract(field.get(program.getActivity()));
		field = ShadowInstrumentation.class.getDeclaredField("startedActivities");
		field.setAccessible(true);
		List<Intent> intents = (List<Intent>) field.get(instrumentation);
		List<String> started = new ArrayList<String>();
		for (Intent intent : intents)
			started.add(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getDataString());
		intents.clear();
		return started;
	}

	/** The device's clock when the last test ended. */
	private static long clock;

	/**
	 * Between tests the user leaves the program, so its director stops while Robolectric resets
	 * the device (its clock included, which is set back to where it was).
	 */
	static long leave(HostedProgram program)
	{
		if (program != null && !program.hasEnded())
		{
			program.background();
			program.pass(1); // the director finishes its frame and sleeps
		}
		return SystemClock.uptimeMillis();
	}

	static void comeBack(HostedProgram program, long clock)
	{
		if (program == null)
			return;
		if (clock > SystemClock.uptimeMillis())
			ShadowSystemClock.advanceBy(Duration.ofMillis(clock - SystemClock.uptimeMillis()));
		program.foreground();
		program.pass(1);
	}

	@Before
	public void comeBack()
	{
		comeBack(program, clock);
	}

	@After
	public void leave()
	{
		clock = leave(program);
	}

	@AfterClass
	public static void stop()
	{
		if (program != null)
			program.stop();
	}

	/**
	 * Once the rate prompt's own wait of twenty minutes of play has passed,
	 * leaving the game for the main menu shows the system rate prompt (the default marketing
	 * configuration names it for that point).
	 */
	@Test
	public void a_ratePromptShowsAfterItsWait() throws Exception
	{
		program = HostedProgram.start();
		program.pass(5);
		tap("Next");
		tap("Next");
		tap("OK");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(22));
		tap("#button_pause");
		assertNotNull(program.tapText("Main Menu"));
		program.pass(2);
		// The prompt stops the director until it is answered.
		assertShows("(the game's director is stopped)", "title \"What do you think of our app?\"", "item \"Cancel\"");
		assertNotNull(program.tapText("Cancel"));
		program.pass(2);
		assertShows("MainMenuView");
		assertHides("What do you think of our app?");
	}

	/** Sound effects, music and vibration turned off in Settings are still off when it opens again. */
	@Test
	public void b_soundSettingsAreKept() throws Exception
	{
		tap("Settings");
		// The first menu after coming back can slide in slowly while the program reloads.
		settle(program);
		tap("Sounds & Vibration");
		for (String id : new String[] { "#sfxSwitch", "#musicSwitch", "#vibrationSwitch" })
			tap(id);
		program.key("BACK");
		program.pass(2);
		assertTrue(program.onDirector(() -> SoundManager.sfxMuted() && SoundManager.musicMuted() && !Haptics.getHapticsEnabled()));
		tap("Settings");
		tap("Sounds & Vibration");
		assertShows("Switch #sfxSwitch ", "Switch #musicSwitch ", "Switch #vibrationSwitch ");
		assertHides("#sfxSwitch (selected)", "#musicSwitch (selected)", "#vibrationSwitch (selected)");
		program.key("BACK");
		program.pass(2);
	}

	/**
	 * Flick to bowl and the spin buttons chosen in Settings stay chosen, and the next game's
	 * controls tutorial explains them.
	 */
	@Test
	public void c_controlsChoiceChangesTheNextGame() throws Exception
	{
		// The device's accelerometer (Robolectric forgets the host's between tests).
		SensorManager sensors = (SensorManager) program.getActivity().getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		if (sensors.getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty())
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		tap("Settings");
		tap("Controls");
		tap("#button_flickDevice");
		tap("#button_tapAndHold");
		program.key("BACK");
		program.pass(2);
		tap("Settings");
		tap("Controls");
		assertShows("#button_flickDevice (selected)", "#button_tapAndHold (selected)", "#toBowlSwitch (selected)",
				"#addHookSwitch (selected)", "#button_swipe ", "#button_turn ");
		assertHides("#button_swipe (selected)", "#button_turn (selected)");
		program.key("BACK");
		program.pass(2);
		tap("Play");
		tap("Career 1");
		tap("Tournament 1");
		tap("#buttonEnter");
		program.pass(3);
		assertShows("#tutorialTitle \"CONTROLS\"");
		tap("Next");
		assertShows("Flick the ball up the screen");
		tap("Next");
		assertShows("Hold the spin buttons");
		tap("OK");
	}

	/** The pause screen's Help and Settings open over the game; BACK returns to it. */
	@Test
	public void d_pauseScreenHelpAndSettings() throws Exception
	{
		// Back in the game, which paused when the user left it.
		assertShows("PauseScreen");
		tap("Help");
		assertShows("InstructionsView", "#controlsText \"Drag the bowler");
		program.key("BACK");
		program.pass(1);
		assertHides("InstructionsView");
		tap("Settings");
		program.pass(1);
		assertShows("SettingsMenuView", "#menuTitle \"Settings\"");
		program.key("BACK");
		program.pass(2);
		assertHides("SettingsMenuView", "PauseScreen");
		tap("#button_pause");
		tap("Main Menu");
	}

	/** Help and About open from the tab and close with BACK (About's contact form: ContactUsTest). */
	@Test
	public void e_helpAndAboutOpenAndClose() throws Exception
	{
		tap("Help");
		assertShows("InstructionsView", "#instructionsTitle \"How to Play\"");
		program.key("BACK");
		program.pass(2);
		assertHides("InstructionsView");
		tap("About");
		String screen = assertShows("AboutView", "#versionText \"Version ");
		assertTrue(screen, screen.matches("(?s).*#deviceIDText \"[AU]-ID: \\S+\".*"));
		program.key("BACK");
		program.pass(2);
		assertHides("AboutView");
	}

	/**
	 * The logo tapped ten times asks for the cheat password; no password is accepted, BACK then closes About
	 * (it no longer asks to quit) and the console stays closed.
	 */
	@Test
	public void f_cheatPasswordIsRefused() throws Exception
	{
		tap("About");
		for (int i = 0; i < 10; i++)
			tap("#cs_logo_about_xhdpi_500w_png");
		assertShows("\"Enable Cheats?\"");
		tap("Enable");
		tap("#passwordField");
		assertTrue(program.type("letmein"));
		tap("Enable");
		assertShows("\"Incorrect password.\"", "\"Cheats not enabled\"");
		tap("OK");
		settle(program);
		program.key("BACK");
		program.pass(2);
		assertHides("AboutView", "Quit to Home Screen");
		assertShows("MainMenuView");
		program.tap(20, 20);
		program.pass(1);
		assertFalse(CheatCodes.getCheatsEnabled());
		assertFalse(program.onDirector(() -> Director.getCurrentScene() instanceof CheatScene));
	}

	/**
	 * A recovery link fails without harm (no server answers it); a promo link opens the code
	 * entry with the code filled in when the main menu comes back.
	 */
	@Test
	public void g_linksHandedToTheProgram() throws Exception
	{
		SaveGame saveGame = program.onDirector(SaveManager::getCurrentSaveGameOrNull);
		String tickets = text("ticketTotal");
		program.open("pbachallenge://recovery?RK12345");
		program.pass(3);
		assertSame(saveGame, program.onDirector(SaveManager::getCurrentSaveGameOrNull));
		assertEquals(tickets, text("ticketTotal"));
		program.open("pbachallenge://deeplink?promo/NOSUCHCODE");
		tap("Play");
		// BACK once the menu has slid in (the window drops it before).
		settle(program);
		program.key("BACK");
		waitFor(program, "PromoCodeEntryDialog", 6);
		assertShows("PromoCodeEntryDialog", "#promoField \"NOSUCHCODE\"");
		tap("submit");
		program.pass(1);
		assertShows("Code not found");
	}

	/**
	 * A dialog without a left button takes a left title without failing, and a switch button
	 * saved and loaded again keeps its behaviour and click sound.
	 */
	@Test
	public void h_dialogTitlesAndButtonsReloaded() throws Exception
	{
		assertEquals("OK null", program.onDirector(() ->
		{
			AnimationDialog dialog = AnimationDialog.createDialog(null, "Alert", "Message", "", "OK", null);
			dialog.setLeftButtonTitle("Later");
			return dialog.getRightButtonTitle() + " " + dialog.getLeftButtonTitle();
		}));
		AnimationButton button = program.onDirector(() ->
		{
			AnimationButton saved = new AnimationButton();
			saved.setBehavior(AbstractButton.Behavior.SWITCH);
			saved.setClickSound(SoundEffect.getSoundEffectNamed("tick.ogg"));
			return PLStateLoader.decodeObjectWithData(PLStateSaver.encodedDataWithRootObject(saved));
		});
		assertEquals(AbstractButton.Behavior.SWITCH, button.getBehavior());
		assertEquals("tick.ogg", button.getClickSound().getName());
	}
}
