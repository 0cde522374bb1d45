package com.welronix.pbachallenge.host;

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
 * button or item); {@code tap #ID} the centre of the visible view with that identifier;</li>
 * <li>{@code swipe X1 Y1 X2 Y2 [SECONDS]} moves a finger from X1,Y1 to X2,Y2 over the time
 * given (default 0.25 s);</li>
 * <li>{@code key NAME} presses a key (BACK, ENTER, DPAD_UP, ...);</li>
 * <li>{@code type TEXT} types into the text field that has the focus;</li>
 * <li>{@code wait SECONDS} lets time pass.</li>
 * </ul>
 * Blank lines and lines starting with # are skipped. After each line the program gets
 * host.settle seconds (default 1) before the screen is printed. The program's log goes to the file
 * host.log names, if any.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HostedProgram.QUALIFIERS)
public class ProgramHost
{
	private static final Pattern TAP_POINT = Pattern.compile("tap\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)");

	@Test
	public void run() throws Exception
	{
		String input = System.getProperty("host.input");
		double settle = Double.parseDouble(System.getProperty("host.settle", "1"));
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
				if (program.hasEnded())
					break;
				System.out.println("=== " + line);
				String note = play(program, line);
				if (note != null)
					System.out.println(note);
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
				String[] n = argument.split("\\s+");
				program.swipe(Float.parseFloat(n[0]), Float.parseFloat(n[1]), Float.parseFloat(n[2]), Float.parseFloat(n[3]),
						n.length > 4 ? Double.parseDouble(n[4]) : 0.25);
				return null;
			case "key":
				program.key(argument);
				return null;
			case "type":
				return program.type(argument) ? null : "(no text field has the focus)";
			case "wait":
				program.pass(Double.parseDouble(argument));
				return null;
			case "invite":
				return OtherDevice.invite(argument);
			case "othersave":
				return OtherDevice.save(program, argument);
			default:
				throw new IllegalArgumentException("Unknown input line: " + line);
		}
	}

	private static String unquote(String text)
	{
		text = text.trim();
		if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\""))
			return text.substring(1, text.length() - 1);
		return text;
	}
}
