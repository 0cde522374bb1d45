/*
 * Wraps one HostedProgram with the steps the multiplayer and services tests share. The no-argument
 * constructor starts a fresh program and taps through the tutorial, pause and Main Menu; the other
 * constructor takes a program that is already started. Screen readings and taps go straight to the
 * program, while the room, the identity dialog and the bowling player are read through onDirector.
 * playToTheResult loops over a match, reading the screen and the controller on each pass and
 * acting for whichever side is bowling.
 */
package com.welronix.pbachallenge.gameservices;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.RemotePlayer;
import com.welronix.pbachallenge.host.HostedProgram;
import com.welronix.pbachallenge.host.OpponentDevice;
import com.welronix.pbachallenge.ui.dialogs.MultiplayerIdentificationDialog;
import com.welronix.ui.Director;
import com.welronix.ui.View;

/**
 * The steps the multiplayer tests share (the program ends its process when its activity
 * goes, so each test class starts it once, in a JVM of its own).
 */
final class MultiplayerSteps
{
	final HostedProgram program;

	MultiplayerSteps(HostedProgram program)
	{
		this.program = program;
	}

	/** A fresh install, through the first game's tutorial to the main menu. */
	MultiplayerSteps() throws Exception
	{
		// The program has to be started inside this this(...) call, and only then can it be run
		// and tapped.
		this(HostedProgram.start());
		program.pass(6);
		// Next, Next and OK dismiss the first game's tutorial; the pause button and Main Menu then
		// leave the game for the menu, with one second after each tap.
		for (String text : new String[] { "Next", "Next", "OK", "#button_pause", "Main Menu" })
			tap(text, 1);
		program.pass(1);
	}

	void tap(String text, double seconds) throws Exception
	{
		program.tap(text, seconds);
	}

	String screen() throws Exception
	{
		return program.screen();
	}

	boolean identityQuestionShown() throws Exception
	{
		return program.onDirector(() ->
		{
			// Looks for the identification dialog only among the key window's direct subviews.
			for (View view : Director.getKeyWindow().getSubviews())
				if (view instanceof MultiplayerIdentificationDialog)
					return true;
			return false;
		});
	}

	/** The room the game services' side is in, null if none. */
	MultiplayerRoom room() throws Exception
	{
		return program.onDirector(() -> MultiplayerManager.getMultiplayerManager().getCurrentRoom());
	}

	/** Multiplayer's Enter, and the services' opponent picker answers: quick match with one opponent. */
	void quickMatch() throws Exception
	{
		tap("#buttonEnter", 1);
		// The picker is answered as a quick match: a minimum and maximum of 1 automatch player ask
		// for one unnamed opponent. A false result becomes null, so assertNotNull fails with the
		// screen as its message.
		assertNotNull(screen(), program.result(Activity.RESULT_OK, new Intent().putExtra("min_automatch_players", 1).putExtra("max_automatch_players", 1)) ? "" : null);
		program.pass(3);
	}

	/**
	 * Plays the match to its result: this player throws straight when it is their turn, the
	 * opponent's device throws leaving the pins given standing when it is theirs; past the game's
	 * summary (its next button). Returns the screen with the result.
	 */
	String playToTheResult(int opponentPinsStanding) throws Exception
	{
		// At most 200 passes; on each one the loop returns, skips the summary, throws for one side
		// or waits.
		for (int turn = 0; turn < 200; turn++)
		{
			String screen = screen();
			// Checked first on each pass, so the loop returns as soon as the result screen is
			// reached.
			if (screen.contains("MultiplayerResultScreen"))
				return screen;
			if (screen.contains("#gameOverText"))
			{
				// The summary is passed with its next arrow, then the loop looks at the screen
				// again.
				program.pass(2);
				tap(">", 3);
				continue;
			}
			Player bowling = program.onDirector(() ->
			{
				GameController controller = MainApplication.getMainApplication().getCurrentGameController();
				// A player is returned only in SETUP, when a throw can be taken; any other state,
				// or no controller, gives null, and the loop waits one second.
				return controller != null && controller.getState() == GameController.GameControllerState.SETUP ? controller.getBowlingPlayer() : null;
			});
			if (bowling instanceof HumanPlayer)
			{
				program.swipe(640, 600, 640, 200, 0.25);
				program.pass(8);
			}
			else if (bowling instanceof RemotePlayer)
			{
				// The opponent's device sends a throw that leaves the given number of pins
				// standing; 0 knocks all of them down.
				OpponentDevice.play("throw " + opponentPinsStanding);
				program.pass(6);
			}
			else
				program.pass(1);
		}
		throw new AssertionError("no result\n" + screen());
	}
}
