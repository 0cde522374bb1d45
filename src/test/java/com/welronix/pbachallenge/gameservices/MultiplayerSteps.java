package com.welronix.pbachallenge.gameservices;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import com.welronix.pbachallenge.host.HostedProgram;
import com.welronix.pbachallenge.ui.dialogs.MultiplayerIdentificationDialog;
import com.welronix.ui.Director;
import com.welronix.ui.View;

/**
 * The steps the multiplayer job tests share (the program ends its process when its activity
 * goes, so each job's test class starts it once, in a JVM of its own).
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
		this(HostedProgram.start());
		program.pass(6);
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
		assertNotNull(screen(), program.result(Activity.RESULT_OK, new Intent().putExtra("min_automatch_players", 1).putExtra("max_automatch_players", 1)) ? "" : null);
		program.pass(3);
	}
}
