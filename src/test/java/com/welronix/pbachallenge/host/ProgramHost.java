/*
 * Reads the input file named by host.input, starts the hosted program and feeds it the file's
 * lines one at a time, printing the screen's description once at the start and again after each
 * line. Each line goes through play, which takes its first word and turns it into one call on
 * HostedProgram, OtherDevice or OpponentDevice, returning an optional note to print. Between lines
 * the program is given host.settle seconds of time, and a program that has ended stops the loop.
 * The program is always stopped at the end, even when a line throws.
 */
package com.welronix.pbachallenge.host;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.io.PrintStream;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the program and plays a user's input lines to it, printing what the screen shows after
 * the start and after each line (see README, "Start the program"). Not a test: run it by name,
 * with the input file in the system property host.input:
 * <ul>
 * <li>{@code tap X Y} taps the screen at X,Y (pixels, from the top left of the 1280x720 screen);</li>
 * <li>{@code tap "Label text"} taps the centre of a visible label with that text (or a dialog's
 * button or item, a web page's link, a view of an activity of the program's own in front);
 * {@code tap #ID} the centre of the visible view with that identifier;</li>
 * <li>{@code swipe X1 Y1 X2 Y2 [SECONDS]} moves a finger from X1,Y1 to X2,Y2 over the time
 * given (default 0.25 s);</li>
 * <li>{@code key NAME} presses a key (BACK, ENTER, DPAD_UP, ...);</li>
 * <li>{@code type TEXT} types into the text field that has the focus;</li>
 * <li>{@code wait SECONDS} lets time pass;</li>
 * <li>{@code result CODE [key=value ...]} gives the activity last started for a result its
 * result (OK, CANCELED or a number) and extras (a whole number is an int, [a,b] a list of
 * strings, anything else a string);</li>
 * <li>{@code tilt X Y Z} sets the accelerometer's reading (m/s^2);</li>
 * <li>{@code background} / {@code foreground}: the user leaves the program / returns to it;</li>
 * <li>{@code fire} fires the alarms set;</li>
 * <li>{@code push TITLE|BODY} a push message arrives;</li>
 * <li>{@code open URL} hands the program a link;</li>
 * <li>{@code services} lists what the game services' stand-in recorded;</li>
 * <li>{@code files} lists the program's files folder (size, CRC-32);</li>
 * <li>{@code invite NAME} and {@code othersave SNAPSHOT}: another player invites this one, another
 * device of this player saves a snapshot (see {@link OtherDevice}).</li>
 * <li>{@code opponent ...}: the opponent's device in an online match (see {@link OpponentDevice}).</li>
 * </ul>
 * Blank lines and lines starting with # are skipped. After each line the program gets
 * host.settle seconds (default 1) before the screen is printed, with the activities the program
 * started, the notifications it posted and, while it is in the background, the alarms it set.
 * The program's log goes to the file host.log names, if any.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class ProgramHost
{
	/**
	 * Matches only a whole line of two plain numbers. So tap 12.5 300 taps a point, while tap "12
	 * 34" or tap #id falls through to tapText.
	 */
	private static final Pattern TAP_POINT = Pattern.compile("tap\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)");

	@Test
	public void run() throws Exception
	{
		String input = System.getProperty("host.input");
		// This is parsed before the program starts, so a malformed value fails without starting
		// it.
		double settle = Double.parseDouble(System.getProperty("host.settle", "1"));
		// With no input file the loop has nothing to play, and only the starting screen is
		// printed.
		List<String> lines = input == null || input.isEmpty() ? Collections.<String>emptyList()
				: Files.readAllLines(Paths.get(input), StandardCharsets.UTF_8);

		String log = System.getProperty("host.log");
		if (log != null && !log.isEmpty())
			ShadowLog.stream = new PrintStream(new FileOutputStream(log), true, "UTF-8");
		HostedProgram program = HostedProgram.start();
		try
		{
			System.out.println("=== start");
			System.out.print(program.describe());
			for (String line : lines)
			{
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				// Once the program has ended, the remaining lines are skipped rather than played
				// against it.
				if (program.hasEnded())
					break;
				System.out.println("=== " + line);
				String note = play(program, line);
				if (note != null)
					System.out.println(note);
				// Settle time passes after every played line, wait lines included, so wait 2 with
				// the default settle lets three seconds pass.
				program.pass(settle);
				System.out.print(program.describe());
			}
		}
		finally
		{
			program.stop();
		}
	}

	/** Plays one input line; returns a note on it, or null. */
	private static String play(HostedProgram program, String line) throws Exception
	{
		// The limit of two keeps the rest of the line whole, so the text of type and push keeps
		// its inner spaces. unquote then strips one pair of surrounding double quotes.
		String[] parts = line.split("\\s+", 2);
		String argument = parts.length > 1 ? unquote(parts[1]) : "";
		switch (parts[0])
		{
			case "tap":
				Matcher point = TAP_POINT.matcher(line);
				if (point.matches())
				{
					program.tap(Float.parseFloat(point.group(1)), Float.parseFloat(point.group(2)));
					return null;
				}
				String tapped = program.tapText(argument);
				return tapped == null ? "(no \"" + argument + "\" on the screen)" : "(tapped " + tapped + ")";
			case "swipe":
				String[] numbers = argument.split("\\s+");
				// The optional fifth number is the duration in seconds, so swipe 0 0 100 100 takes
				// 0.25 s.
				program.swipe(Float.parseFloat(numbers[0]), Float.parseFloat(numbers[1]), Float.parseFloat(numbers[2]), Float.parseFloat(numbers[3]),
						numbers.length > 4 ? Double.parseDouble(numbers[4]) : 0.25);
				return null;
			case "key":
				program.key(argument);
				return null;
			case "type":
				return program.type(argument) ? null : "(no text field has the focus)";
			case "wait":
				program.pass(Double.parseDouble(argument));
				return null;
			case "result":
				return program.result(resultCode(argument.split("\\s+")[0]), extras(argument)) ? null : "(no activity waits to give a result)";
			case "tilt":
				String[] reading = argument.split("\\s+");
				program.tilt(Float.parseFloat(reading[0]), Float.parseFloat(reading[1]), Float.parseFloat(reading[2]));
				return null;
			case "background":
				program.background();
				return null;
			case "foreground":
				program.foreground();
				// The note gives how many alarms are still set on returning.
				return "(" + program.alarms().size() + " alarms set)";
			case "fire":
				return "(" + program.fire() + " alarms fired)";
			case "push":
				int bar = argument.indexOf('|');
				// Splits at the first bar: push Hi|See you gives the title "Hi" and the body "See
				// you". Without a bar the whole argument is the title and the body is empty.
				program.push(bar < 0 ? argument : argument.substring(0, bar), bar < 0 ? "" : argument.substring(bar + 1));
				return "(" + program.alarms().size() + " alarms set)";
			case "open":
				program.open(argument);
				return null;
			case "services":
				return lines("services: ", program.services(), "(nothing recorded)");
			case "files":
				return lines("file: ", program.files(), "(no files)");
			case "invite":
				return OtherDevice.invite(argument);
			case "othersave":
				return OtherDevice.save(program, argument);
			case "opponent":
				return OpponentDevice.play(argument);
			default:
				// An unknown word ends the run with this exception; run's finally block still
				// stops the program.
				throw new IllegalArgumentException("Unknown input line: " + line);
		}
	}

	private static int resultCode(String code)
	{
		// OK and CANCELED map to Activity's constants, and any other word is parsed as a whole
		// number.
		return code.equals("OK") ? Activity.RESULT_OK : code.equals("CANCELED") ? Activity.RESULT_CANCELED : Integer.parseInt(code);
	}

	/** The key=value words after the first as an intent's extras; null if there are none. */
	private static Intent extras(String argument)
	{
		// Word 0 is the result code, so only the words after it become extras. For result OK
		// score=3 names=[a,b] tag=x, score is the int 3, names is a list of the strings "a" and
		// "b", and tag is the string "x".
		String[] words = argument.split("\\s+");
		if (words.length < 2)
			return null;
		Intent data = new Intent();
		for (int i = 1; i < words.length; i++)
		{
			// Splits at the first equals sign only, so a value may itself contain one.
			String[] pair = words[i].split("=", 2);
			String value = pair[1];
			if (value.matches("-?\\d+"))
				data.putExtra(pair[0], Integer.parseInt(value));
			else if (value.startsWith("[") && value.endsWith("]"))
				data.putStringArrayListExtra(pair[0], new ArrayList<String>(Arrays.asList(value.substring(1, value.length() - 1).split(","))));
			else
				data.putExtra(pair[0], value);
		}
		return data;
	}

	private static String lines(String prefix, List<String> lines, String none)
	{
		// Each entry gets the prefix on its own line: ["a","b"] with "file: " gives "file:
		// a\nfile: b". An empty list gives the none text instead.
		return lines.isEmpty() ? none : prefix + String.join("\n" + prefix, lines);
	}

	private static String unquote(String text)
	{
		text = text.trim();
		// Needs at least two characters, so a lone quote is kept as it is.
		if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\""))
			return text.substring(1, text.length() - 1);
		return text;
	}
}
