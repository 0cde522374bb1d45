/*
 * Writes formatted messages to the Android log under one tag. Once startLoggingToFile has opened
 * it, the same messages are also copied into a size-capped circular file through a shared static
 * writer. Each level method formats its text with String.format, logs it, then hands it to
 * logToFile. Stack traces go through a recursive printer that trims frames shared with each cause.
 * copyLogFile closes the writer before reading the file back and reopens it afterwards, and the
 * synchronized static methods serialize access to the writer.
 */
package com.welronix.util;

import com.welronix.system.saving.Store;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * This class contains methods to log information to the android log and,
 * optionally, to a circular log file.
 */
public class Log {
	private static final String CS_LOG = "CSLog";
	private static final int MAX_FRAMES_TO_PRINT = 30;
	private static BufferedWriter logFile;
	/**
	 * Byte cap for the circular file and the default copy size; a new value takes effect only when
	 * the file is next opened.
	 */
	private static int maxLogSize = 16384;

	public static synchronized void startLoggingToFile() {
		if (logFile == null) {
			try {
				// Any failure opening the file is swallowed, leaving logFile null so later file
				// logging does nothing.
				CircularFileOutputStream stream = new CircularFileOutputStream(Store.getFile(CS_LOG,
						Store.StoreLocationType.APPLICATION), maxLogSize);
				logFile = new BufferedWriter(new OutputStreamWriter(stream));
			} catch (Exception e) {
			}
		}
	}

	public static synchronized void stopLoggingToFile() {
		if (logFile != null) {
			try {
				logFile.close();
			} catch (IOException e) {
			}
			logFile = null;
		}
	}

	public static synchronized void copyLogFile(OutputStream stream) {
		copyLogFile(stream, maxLogSize);
	}

	public static synchronized void copyLogFile(OutputStream stream, int maxCopySize) {
		// The writer is closed before reading so that buffered text is on disk, and it is reopened
		// in finally only if it was open before.
		boolean wasLogging = (logFile != null);
		if (wasLogging) {
			stopLoggingToFile();
		}
		try {
			CircularFileInputStream fileData = new CircularFileInputStream(Store.getFile(CS_LOG, Store.StoreLocationType.APPLICATION));
			// Skips the excess so at most maxCopySize bytes are copied; with 20000 remaining and
			// 16384 allowed, 3616 bytes are skipped.
			int skip = fileData.getRemaining() - maxCopySize;
			if (skip > 0) {
				fileData.skip(skip);
			}

			// The buffer is at most 4088 bytes, and smaller when the file is.
			byte[] buffer = new byte[Math.min(fileData.size(), 4096 - 8)];
			int amountRead;
			while ((amountRead = fileData.read(buffer, 0, buffer.length)) >= 0) {
				stream.write(buffer, 0, amountRead);
			}
		} catch (IOException e) {
		} finally {
			if (wasLogging) {
				startLoggingToFile();
			}
		}
	}

	public static void setLogFileMaxSize(int maxLogSize) {
		Log.maxLogSize = maxLogSize;
	}

	public static int getLogFileMaxSize() {
		return maxLogSize;
	}

	private static synchronized void logToFile(char level, String tag, String string) {
		if (logFile != null) {
			try {
				logFile.append(level);
				logFile.append('/');
				String timeString = String.valueOf(System.currentTimeMillis());
				// Drops the first two digits of the millisecond time, so a 13-digit value keeps
				// its last 11; each line reads level/time/tag:message.
				logFile.append(timeString.substring(Math.min(2, timeString.length())));
				logFile.append('/');
				if (tag != null) {
					logFile.append(tag);
					logFile.append(':');
				}
				if (string != null) {
					logFile.append(string);
				}
				logFile.append('\n');
				logFile.flush();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Print a debug string.
	 */

	public static void d(String string, Object... printInfo) {
		String message = String.format(string, printInfo);
		android.util.Log.d(CS_LOG, message);
		logToFile('d', null, message);
	}

	public static void tagD(String tag, String string, Object... printInfo) {
		String message = String.format(string, printInfo);
		android.util.Log.d(CS_LOG, tag + ": " + message);
		logToFile('d', tag, message);
	}

	/**
	 * Print an info string.
	 */

	public static void i(String string, Object... printInfo) {
		String message = String.format(string, printInfo);
		android.util.Log.i(CS_LOG, message);
		logToFile('i', null, message);
	}

	public static void tagI(String tag, String string, Object... printInfo) {
		String message = String.format(string, printInfo);
		android.util.Log.i(CS_LOG, tag + ": " + message);
		logToFile('i', tag, message);
	}

	/**
	 * Print a warning string.
	 */

	public static void w(String string, Object... printInfo) {
		String message = String.format(string, printInfo);
		android.util.Log.w(CS_LOG, message);
		logToFile('w', null, message);
	}

	public static void tagW(String tag, String string, Object... printInfo) {
		String message = String.format(string, printInfo);
		android.util.Log.w(CS_LOG, tag + ": " + message);
		logToFile('w', tag, message);
	}

	/**
	 * Print an error string, followed by the stack trace of the throwable if one is given.
	 */

	public static void e(String string, Throwable obj, Object... printInfo) {
		String message = String.format(string, printInfo);
		android.util.Log.e(CS_LOG, message);
		if (obj != null) {
			printStackTrace(obj);
		}
		logToFile('e', null, message);

	}

	public static void tagE(String tag, String string, Throwable obj, Object... printInfo) {
		String message = String.format(string, printInfo);
		android.util.Log.e(CS_LOG, tag + ": " + message);
		printStackTrace(obj);
	}

	/**
	 * This prints a stack trace in a manner similar to Throwable.printStackTrace(),
	 * but only prints the first few lines of each stack trace (a maximum of 30)
	 * and follows at most 5 levels of causes.
	 * @param t The throwable to print.
	 */
	public static void printStackTrace(Throwable t) {
		// Follows at most five causes below the given throwable.
		recursivelyPrintStackTrace(t, true, t.getStackTrace(), 5);
	}

	private static void recursivelyPrintStackTrace(Throwable t, boolean first, StackTraceElement[] stackTrace, int recursion) {
		StackTraceElement[] parentStack;
		Throwable parent;
		if (recursion == 0) {
			// At the depth limit the whole stack is printed, still capped at 30 frames, and any
			// further cause is only mentioned.
			printStackTrace(t, first, stackTrace, stackTrace.length);
			parent = t.getCause();
			if (parent != null)
				logForStackTrace("... caused by at least one more throwable.");
		} else {
			parent = t.getCause();
			if (parent == null) {
				printStackTrace(t, first, stackTrace, stackTrace.length);
			} else {
				parentStack = parent.getStackTrace();
				// Trailing frames equal to the cause's trailing frames are dropped; with 12 frames
				// here, 10 in the cause and the last 8 matching, end becomes 4.
				int start = Math.min(parentStack.length, stackTrace.length);
				int end = stackTrace.length;
				// this code helps prune out stack frames that are common with its cause
				for (int i = 0; i < start; i++) {
					if (stackTrace[stackTrace.length - i - 1].equals(parentStack[parentStack.length - i - 1])) {
						end--;
					} else {
						break;
					}
				}
				printStackTrace(t, first, stackTrace, end);
				// The cause is printed next, checked against its own cause in turn, and marked as
				// Caused by.
				recursivelyPrintStackTrace(parent, false, parentStack, recursion - 1);
			}
		}
	}

	private static void printStackTrace(Throwable t, boolean first, StackTraceElement[] stackTrace, int count) {
		if (!first)
			Log.logForStackTrace("Caused by: " + t.toString());
		else
			Log.logForStackTrace(t.toString());
		if (count > MAX_FRAMES_TO_PRINT)
			count = MAX_FRAMES_TO_PRINT;
		for (int i = 0; i < count; i++) {
			Log.logForStackTrace("\tat " + stackTrace[i].toString());
		}
		// Reports frames left out by the cap or by pruning; printing 4 of 12 gives "... 8 more".
		if (count < stackTrace.length)
			Log.logForStackTrace("... " + (stackTrace.length - count) + " more");
	}

	private static synchronized void logForStackTrace(String string) {
		android.util.Log.e(CS_LOG, string);
		try {
			// Stack lines are appended without a flush; they reach the file with the next flush
			// from logToFile or when the writer is closed.
			if (logFile != null) {
				logFile.append(string);
				logFile.append('\n');
			}
		} catch (IOException e) {
		}
	}
}
