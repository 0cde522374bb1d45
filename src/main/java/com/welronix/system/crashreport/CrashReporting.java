/*
 * Collects crash and error reports for the app, stores them as property-list files, and submits
 * them to a report server over HTTP. Uncaught Java exceptions and native signals feed
 * crashDueToUncaughtException, logCrashDueToSignal or reportPendingNativeCrash, which build a
 * report Dictionary and hand it to reportCrash. That call parks the report in the static
 * currentReport, and saveReport writes it with UI settings to a crash note file before the
 * CrashReporter activity starts. loadReport later reads the note back into the static fields.
 * doSubmitReport and reportCrashes write or list report files and post them on a background
 * thread, deleting each file once the server answers with a 2xx status.
 */
package com.welronix.system.crashreport;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.StringFetcher;
import com.welronix.system.analytics.concrete.ConcreteAnalytics;
import com.welronix.system.layout.Layout;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Dictionary;
import com.welronix.util.IssueDebug;
import com.welronix.util.Log;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * All state is static and shared by every caller; setMainActivity must run before any path that
 * reaches getCrashReportFolder, getCrashnoteFile or doSubmitReport, because those read
 * mainActivity directly.
 */
public class CrashReporting {
	
	/**
	 * The cap is 16384: it counts characters for filtered logcat output and bytes for the copied
	 * log file in doErrorReport.
	 */
	public static final int MAX_LOG_LENGTH = 16*1024;
	public static final String USER_NAME_KEY = "realname";
	public static final String USER_EMAIL_KEY = "email";
	public static final String USER_DESCRIPTION_KEY = "UserDescription";
	private static final String PLIST_CRASH_NOTE_STORE_NAME = "crashnote.plist";

	/**
	 * Marker that collectNativeStackTrace looks for to find the first line of a native crash dump
	 * in logcat.
	 */
	private static final String crashDumpBeginLine = "*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***";
	
	/**
	 * Upper bound on how many throwables getTraceArray walks in a cause chain, counting the first
	 * one.
	 */
	private static final int MAX_CAUSE_REFERENCE = 5;
	
	/**
	 * These strings are the report Dictionary keys, and submitSavedCrashReport sends them
	 * unchanged as form field names.
	 */
	private static final String CSCrashReportingSessionIDKey = "Session";
	private static final String CSCrashReportingLogMessagesKey = "Logs";
	private static final String CSCrashReportingDeviceUIDKey = "DeviceUID";
	private static final String CSCrashReportingReportIDKey = "ReportID";
	private static final String CSCrashReportingSignalKey = "Signal";
	private static final String CSCrashReportingCrashedBeforeSubmitKey = "CrashedBeforeSubmit";
	private static final String CSCrashReportingCrashTimeKey = "CrashTime";
	private static final String CSCrashReportingNativeStackTraceKey = "NativeStackTrace";
	private static final String CSCrashReportingStackTraceKey = "StackTrace";
	private static final String CSCrashReportingExceptionKey = "Exception";
	private static final String CSCrashReportingVersionKey = "Version";
	private static final String CSCrashReportingApplicationNameKey = "application";
	private static final String CSCrashReportingReportVersionKey = "ReportVersion";
	private static final String CSCrashReportingDeviceTypeKey = "handheld";
	private static final String CSCrashReportingOSVersionKey = "OSVersion";
	
	private static Activity mainActivity;

	/**
	 * Restored by loadReport and sent as the Session field by doSubmitReport.
	 */
	private static int latestSessionID;
	
	/**
	 * One-shot handoff slot: reportCrash fills it and getCurrentReport hands it out once and
	 * clears it.
	 */
	private static Dictionary currentReport;
	static boolean continueAfterReport;
	private static String appBuildNumber;
	static String customPrompt;
	static String customTitle;
	static String customDetailHint;
	static boolean hideClearData;
	static boolean notCrash;
	/**
	 * Set by doErrorReport and consumed by saveReport, which copies its prompt, title and hint
	 * into the crash note.
	 */
	private static ErrorReport currentErrorReport;
	static StringFetcher stringFetcher;

	/**
	 * Store name shared by the native signal handler, which writes the note, and
	 * readNativeCrashReport, which parses it.
	 */
	private static final String NATIVE_CRASH_NOTE_STORE_NAME = "nativeCrashNote";
	
	public static void installHandlers() {
		// The main thread gets its own handler too, because a handler set on a thread takes
		// precedence over the default one.
		Thread mainThread = Looper.getMainLooper().getThread();
		
		Thread.UncaughtExceptionHandler javaCrashHandler = new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				crashDueToUncaughtException(t, e);
			}
		};
		Thread.setDefaultUncaughtExceptionHandler(javaCrashHandler);
		mainThread.setUncaughtExceptionHandler(javaCrashHandler);
		
		// Gives the native handler the absolute path of the same store file that
		// readNativeCrashReport later reads.
		installSignalHandler(Store.getFile(NATIVE_CRASH_NOTE_STORE_NAME, Store.StoreLocationType.APPLICATION).getAbsolutePath());
	}
	
	/**
	 * Reports a crash that occurred in this process, if there
	 * is one (i.e. if the signal handler caught one and wrote a note
	 * to the store).
	 */
	public static void reportPendingNativeCrash() {
		// TODO - submit reports in the background instead of at startup.
		Dictionary report = readNativeCrashReport();
		// An empty note, where every line failed to parse, is treated the same as no note at all.
		if (report != null && report.size() > 0) {
			report.put(CSCrashReportingCrashedBeforeSubmitKey, true);
			// Passing true keeps the app running after the report, since this native crash
			// happened in an earlier run.
			reportCrash(report, true);
			
			// Clear the note so we don't read it next time we start up.
			// TODO - do this only after successfully sending the report to the server
			Store.writeData(null, NATIVE_CRASH_NOTE_STORE_NAME);
		}
	}
	
	/**
	 * Reads the native crash note. Contents take the form ("key: value\n")*.
	 * A multi-line value continues on the following lines and ends with an empty line.
	 */
	private static Dictionary readNativeCrashReport() {
		// A missing or zero-length note means no native crash was recorded, and null tells callers
		// to skip it.
		byte[] noteData = Store.readData(NATIVE_CRASH_NOTE_STORE_NAME);
		if (noteData == null || noteData.length == 0) {
			return null;
		}
		
		String note = new String(noteData);
		if (note.length() == 0) {
			return null;
		}
		// split drops trailing empty strings, so a multi-line value at the end of the note may
		// have no closing blank line; the flush after the loop handles that case.
		String[] lines = note.split("\n");
		
		Dictionary report = new Dictionary();
		String incompleteKey = null;
		StringBuilder incompleteValue = null;
		
		for (final String line : lines) {
			// While a multi-line key is open, every line up to the next blank one belongs to its
			// value, including lines that contain colons.
			if (incompleteKey != null) {
				if (line.length() == 0) {
					// This is the end of this multi-line key/value set.
					report.put(incompleteKey, String.valueOf(incompleteValue));
					incompleteKey = null;
					incompleteValue = null;
				} else {
					// Add this line to the incompleteValue
					incompleteValue.append(line);
					incompleteValue.append("\n");
				}
			} else {
				// Only the first colon separates key from value, so "NativeStackTrace: #00 pc 1:2"
				// gives the key "NativeStackTrace" and the value "#00 pc 1:2".
				int firstColon = line.indexOf(':');
				if (firstColon != -1) {
					String key = line.substring(0, firstColon);
					String value;
					// A line such as "Signal:" with nothing after the colon gets an empty value
					// instead of making substring run past the end.
					if (firstColon+1 < line.length()) {
						value = line.substring(firstColon+1).trim();
					} else {
						value = "";
					}
					
					// For a multi-line key, text on the key's own line becomes the first line of
					// the value, and each line gets a trailing newline.
					if (isMultilineKey(key)) {
						incompleteKey = key;
						incompleteValue = new StringBuilder();
						if (value.length() > 0) {
							incompleteValue.append(value);
							incompleteValue.append("\n");
						}
					} else {
						report.put(key, value);
					}
				} else {
					// Lines with no colon outside a multi-line value are logged and dropped;
					// parsing carries on.
					Log.w("Couldn't parse line from crash report: %s", line);
				}
			}
		}
		
		// Flushes a multi-line value that ran to the end of the note without a closing blank line.
		if (incompleteKey != null) {
			report.put(incompleteKey, String.valueOf(incompleteValue));
			
		}
		
		// The native side writes CrashTime in seconds, so "CrashTime: 5" becomes a Date of 5000
		// milliseconds after the epoch.
		if (report.containsKey(CSCrashReportingCrashTimeKey)) {
			long timestamp = report.getLong(CSCrashReportingCrashTimeKey);
			report.put(CSCrashReportingCrashTimeKey, new Date(timestamp * 1000));
		}
		
		return report;
	}
	
	private static boolean isMultilineKey(String key) {
		return CSCrashReportingNativeStackTraceKey.equals(key);
	}
	
	/**
	 * Collects all recent log messages that are related to Concrete and
	 * returns them in a string.
	 * 
	 * @param pidString the id of the process who's logs you wish to collect, or
	 * 		null to collect the logs of the current process.
	 * @return the captured logs
	 */
	public static String collectLogMessages(final String pidString) {
		
		// The process id is matched as a substring of each logcat line, so it must be a decimal
		// string.
		final String pidStringToUse = (pidString == null) ? String.valueOf(android.os.Process.myPid()) : pidString;
		
		return runLogcat(new LogcatFilter() {
			@Override
			public boolean filter(String line) {
				// A line is kept if it contains any of these substrings; case is checked only for
				// the two spellings shown.
				return line.contains("CS") || line.contains("cs") ||
					   line.contains("welronix") || line.contains(pidStringToUse);
			}
		});
	}
	
	/**
	 * Collects the stack trace that is printed to the log and returns it
	 * as a String.
	 * 
	 * @return The collected stack
	 */
	public static String collectNativeStackTrace() {
		return runLogcat(new LogcatFilter() {
			// The filter keeps state across calls, so a fresh instance is needed for each logcat
			// run.
			String crashDumperPIDString;
			@Override
			public boolean filter(String line) {
				// Lines before the dump marker are always dropped, and once a PID is captured it
				// stays fixed for the whole run.
				if (crashDumperPIDString == null && line.contains(crashDumpBeginLine)) {
					// The PID of the crash dumper is the parenthesised part of the dump's first line.
					int firstParen = line.lastIndexOf("(");
					int lastParen = line.lastIndexOf(")");
					if (firstParen < lastParen && firstParen >= 0) {
						crashDumperPIDString = line.substring(firstParen+1, lastParen);
					}
				}
				// Once the PID is known, every later line containing it is kept, whether or not it
				// is part of the dump.
				return crashDumperPIDString != null && line.contains(crashDumperPIDString);
			}
		});
	}
	
	private static interface LogcatFilter {
		public boolean filter(String line);
	}
	
	/**
	 * Runs the logcat command, filtering output lines through the provided
	 * LogcatFilter object, and returning them in a String.
	 * 
	 * @param filter The LogcatFilter to be used
	 * @return The String containing the filtered log output.
	 */
	private static String runLogcat(LogcatFilter filter) {
		try {
			// "-d" makes logcat dump the current buffer and exit, so the read loop ends; "-v time"
			// adds timestamps to each line.
			java.lang.Process p = Runtime.getRuntime().exec("logcat -d -v time");
			BufferedReader logcatOutput = new BufferedReader(new InputStreamReader(p.getInputStream()));
			StringBuilder crashundoc = new StringBuilder();
			for(String line = logcatOutput.readLine(); line != null; line = logcatOutput.readLine()) {
				
				if (filter.filter(line)) {
					crashundoc.append(line).append("\n");
					
					// If it's getting too big, let's just slice some of the beginning off
					if (crashundoc.length() > 3*MAX_LOG_LENGTH) {
						// When the buffer passes 49152 characters, it is cut back to its last
						// 16384, so memory stays bounded while the newest lines are kept.
						crashundoc.replace(0, MAX_LOG_LENGTH, crashundoc.substring(crashundoc.length() - MAX_LOG_LENGTH, crashundoc.length()));
						crashundoc.setLength(MAX_LOG_LENGTH);
					}
				}
			}
			
			// Final trim to the newest 16384 characters; for example, 20000 characters become
			// characters 3616 through 19999.
			if (crashundoc.length() > MAX_LOG_LENGTH) {
				crashundoc.replace(0, MAX_LOG_LENGTH, crashundoc.substring(crashundoc.length() - MAX_LOG_LENGTH, crashundoc.length()));
				crashundoc.setLength(MAX_LOG_LENGTH);
			}
			
			return crashundoc.toString();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		// Returns null when logcat cannot be started or read, so callers may store a null log
		// value.
		return null;
	}
	
	/**
	 * Generates a UUID to be used for crash reports.
	 */
	private static String generateUID() {
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Does the work of submitting a report to the server
	 * @param dict the Dictionary containing the report parameters
	 * @param isCrash Whether or not the report was generated due to a crash
	 * @param callback Runnable to be invoked when the report is finished with
	 */
	public static void doSubmitReport(Dictionary dict, boolean isCrash, Runnable callback) {
		// These fallback values are sent if the package lookup below fails.
		String app = "Unknown";
		String version = "Unknown";
		
		try {
		    ComponentName comp = new ComponentName(mainActivity.getApplicationContext(), CrashReporting.class);
		    PackageInfo pinfo = mainActivity.getApplicationContext().getPackageManager().getPackageInfo(comp.getPackageName(), 0);
		    // comp.getPackageName() will return the package of this application
		    version = pinfo.versionName;
		    app  = pinfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		
		// Only crash reports get a native stack from logcat, and only when the report does not
		// already carry one, as notes read from the native crash file do.
		if (dict.get(CSCrashReportingNativeStackTraceKey) == null && isCrash) {
			dict.put(CSCrashReportingNativeStackTraceKey, collectNativeStackTrace());
		}
		dict.put(CSCrashReportingApplicationNameKey, app);
		dict.put(CSCrashReportingVersionKey, version);
		dict.put(CSCrashReportingReportVersionKey, "1");
		String deviceTypeDetails = Build.MANUFACTURER + "/" + Build.DEVICE + "/" + Build.MODEL;
		dict.put(CSCrashReportingDeviceTypeKey, deviceTypeDetails);
		dict.put(CSCrashReportingOSVersionKey, Build.VERSION.RELEASE + " (SDK Level " + Build.VERSION.SDK_INT + ")");
		
		// The subject reads "Assertion Failure" when isCrash is false, "Error" when it is true and
		// notCrash was loaded from the note, and "Crash" otherwise.
		dict.put("subject", (isCrash ? (notCrash ? "Error" : "Crash") : "Assertion Failure") + " Report for " + app + " ("
				+ appBuildNumber +  ", " + deviceTypeDetails + ")");
		dict.put(CSCrashReportingSessionIDKey, String.valueOf(latestSessionID));
		// Any failure reading the Android ID is ignored, and the report is then sent without a
		// DeviceUID field.
		try {
			dict.put(CSCrashReportingDeviceUIDKey, "androidID:" + 
					Settings.Secure.getString(mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID));
		} catch (Exception e) {
		}
				
		// Crash reports are always kept; any other report goes only if Asserts.permitReport allows
		// it, and otherwise the callback runs and nothing is stored.
		if (isCrash) {
			Asserts.augmentReport(dict);
		} else {
			if (!Asserts.permitReport(dict)) {
				if (callback != null) {
					callback.run();
				}
				return;
			}
		}
		// Keeps an existing report ID, so a report built by crashDueToUncaughtException or
		// doErrorReport keeps its ID as its file name.
		String uidString = (String)dict.get(CSCrashReportingReportIDKey);
		if (uidString == null) {
			uidString = generateUID();
			dict.put(CSCrashReportingReportIDKey, uidString);
		}
		boolean succeeded=true;
		File f;
		File parentDir = getCrashReportFolder();
		parentDir.mkdirs();
		// The file is named after the report ID, so saving a report whose ID already exists
		// replaces that file.
		f = new File(parentDir, uidString);
		try {
			BufferedOutputStream output = new BufferedOutputStream(
					new FileOutputStream(f));
			PropertyListWriter.writeObjectToStream(dict, output);
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
			succeeded = false;
		}
		// If writing fails, the callback still runs so the caller is not left waiting, and nothing
		// is sent.
		if ( !succeeded ) {
			// Store didn't work.
			Log.w("failed to save crash report: %s", f.getPath());
			if (callback != null) {
				callback.run();
			}
			return;
		}
		
		// The same callback serves as both success and failure handler, so it runs once either
		// way.
		submitSavedCrashReport(f, callback, callback);
	}
	
	public static void crashDueToUncaughtException(Thread thread, Throwable throwable) {
		// A null thread falls back to the current thread, so the log line below always has a name.
		if (thread == null) {
			thread = Thread.currentThread();
		}
		
		Dictionary report = new Dictionary();
		report.put(CSCrashReportingStackTraceKey, getTraceArray(throwable));
		report.put(CSCrashReportingCrashTimeKey, new Date());
		report.put(CSCrashReportingExceptionKey, throwable.getClass().getCanonicalName() + ": " + throwable.getMessage());
		report.put(CSCrashReportingLogMessagesKey, collectLogMessages(null));
		report.put(CSCrashReportingReportIDKey, generateUID());
		
		Log.tagE("Crash Reporting", "Uncaught Exception in thread %s", throwable, (thread == null) ? "[Unspecified]" : thread.getName());
		
		// false means the app does not continue after this report, which matches the exit just
		// below.
		reportCrash(report, false);
		
		// TODO: Instead of doing this, use Debug.waitForDebugger if the app's debuggable bit is set.
		// That was we don't have to mess with lifecycle stuff to catch the crash.

		ConcreteApplication.getConcreteApplication().finish();
		// The process ends here, so nothing after the reporter activity has been started can run
		// in it.
		System.exit(0);
	}

	private static List<String> getTraceArray(Throwable throwable) {
		List<String> array = new ArrayList<String>();
		
		int refCount = 0;
		Throwable t = throwable;
		// For a chain A caused by B caused by C, the result holds A's frames, "Caused by: B…", B's
		// frames, "Caused by: C…", then C's frames.
		do {
			for (StackTraceElement element: t.getStackTrace()) {

				array.add(element.getClassName() + "." + element.getMethodName() + " (" + element.getFileName() + ":" + element.getLineNumber() + ")");
			}
			
			t = t.getCause();
			refCount++;
			// The loop stops when the cause is null, when it points back to the first throwable,
			// or after five throwables have been walked.
			if (t != null && t != throwable) {
				// Include the message from the new throwable if it's not the parent.
				array.add("Caused by: " + t.getClass().getCanonicalName() + ": " + t.getMessage());
			}
			
			// We avoid sending circular references. We break after MAX_CAUSE_REFERENCE just to be safe.
		} while (t != throwable && t != null && refCount < MAX_CAUSE_REFERENCE);
		return  array;
	}
	
	private static final void logCrashDueToSignal(int signal) {
		// Starts from any note the native handler already wrote, so its fields such as Signal and
		// NativeStackTrace are kept and only gaps are filled in.
		Dictionary report = readNativeCrashReport();
		if (report == null) {
			report = new Dictionary();
		}
		
		// The Java stack here is where this method was reached, since a new RuntimeException
		// records the current call stack.
		report.put(CSCrashReportingStackTraceKey, getTraceArray(new RuntimeException()));
		report.put(CSCrashReportingCrashTimeKey, new Date());
		
		// A Signal value already present in the native note wins over the number passed in.
		if (!report.containsKey(CSCrashReportingSignalKey)) {
			String signalName;
			// Linux signal numbers
			switch (signal) {
				case 11:
					signalName = "SIGSEGV";
					break;
				case 6:
					signalName = "SIGABRT";
					break;
				case 4:
					signalName = "SIGILL";
					break;
				case 10:
					signalName = "SIGBUS";
					break;
				default:
					signalName = "unknown";
			}
			report.put(CSCrashReportingSignalKey, signalName);
		}
		report.put(CSCrashReportingReportIDKey, generateUID());
		report.put(CSCrashReportingLogMessagesKey, collectLogMessages(String.valueOf(android.os.Process.myPid())));
		
		// The note is cleared after reporting so that reportPendingNativeCrash does not report the
		// same crash again on the next start.
		reportCrash(report, false);
		
		// Clear the note so we don't read it next time we start up.
		Store.writeData(null, NATIVE_CRASH_NOTE_STORE_NAME);

	}
	
	/**
	 * Saves a crash report to the device and starts the crash reporter.
	 * @param dict the Dictionary containing all the appropriate crash report data
	 * @param continueAfterReport whether the application continues after the report
	 */
	private static void reportCrash(Dictionary dict, boolean continueAfterReport) {
		// Order matters: the fields must be set before startCrashReporter, because saveReport
		// reads them into the crash note.
		currentReport = dict;
		CrashReporting.continueAfterReport = continueAfterReport;
		startCrashReporter();
	}
	
	/**
	 * Recovers previously saved crash reports and submits them.
	 */
	public static void reportCrashes() {
		File parentDir = getCrashReportFolder();
		if (!parentDir.exists() || !parentDir.isDirectory()) {
			return; // No crash logs folder
		}
		
		// listFiles gives no order, so reports are submitted in whatever order the file system
		// returns, and null from an unreadable folder is handled by submitReport.
		File[] crashFiles = parentDir.listFiles();
		
		submitReport(crashFiles, 0);
	}
	
	private static void startCrashReporter() {
		// The note is written before the activity starts so that loadReport can find the report
		// there.
		saveReport();
		ConcreteApplication application = ConcreteApplication.getConcreteApplication();
		application.startActivity(new Intent(application.getApplicationContext(), CrashReporter.class));
	}
	
	/**
	 * Recursively submits a series of stored crash reports.
	 * @param crashFiles An array of File objects, one for each report file
	 * @param fileIndex Used to keep track of how many files have been submitted.
	 */
	private static void submitReport(final File[] crashFiles, final int fileIndex) {
		// Reports go one at a time: the next one starts only from the success callback of the
		// previous one.
		if (crashFiles == null || fileIndex >= crashFiles.length) {
			return;
		}
		submitSavedCrashReport(crashFiles[fileIndex], new Runnable() {
			// Invoked once this crash report has been submitted successfully.
			@Override
			public void run() {
				submitReport(crashFiles, fileIndex+1);
			}
		}, new Runnable() {
			// Don't try submitting subsequent crash reports if 
			// Submission of this one failed.
			@Override
			public void run() {
				// A failure only logs and does not call submitReport again, so the rest of the
				// files wait for the next reportCrashes call.
				Log.w("failed submitting report %d of %d", fileIndex, crashFiles.length);
			}
		});
	}
	
	/**
	 * Currently has no effect.
	 * @param value whether or not reports will be sent
	 */
	public static void setShouldReportCrashes(boolean value) {
	}
	
	public static void setDeveloperName(String developerName) {
	}
	
	/**
	 * Submits the data present in a file to the crash report server
	 * @param crashlog A file containing PList XML formatted data containing all crash report data
	 * @param onSuccess Runnable to be invoked if the submission succeeds
	 * @param onFail Runnable to be invoked if the submission fails.
	 */
	private static void submitSavedCrashReport(final File crashlog, final Runnable onSuccess, final Runnable onFail) {
		InputStream input = null;
		try {
			input = new BufferedInputStream(new FileInputStream(crashlog));
			// The file must hold a property list whose root is a Dictionary; anything else raises
			// an exception and is handled by the catch below.
			final Dictionary report = (Dictionary)new PropertyList(input).getRootObject();
			StringBuilder paramBuilder = new StringBuilder();
			for (String key: report.keySet()) {
				String escapedKey = Uri.encode(key);
				String escapedValue;
				Object value = report.get(key);
				// List values, such as stack traces, are sent as one string with a newline after
				// each element.
				if (value instanceof List) {
					StringBuilder valueBuilder = new StringBuilder();
					for (Object obj: (List<?>)value) {
						valueBuilder.append(obj.toString());
						valueBuilder.append("\n");
					}
					value = valueBuilder.toString();
				} else if (value != null) {
					value = value.toString();
				} else {
					value = "(null)";
				}
				// Both key and value are percent-encoded, making the body
				// application/x-www-form-urlencoded, with a trailing "&" that servers usually
				// ignore.
				escapedValue = Uri.encode((String)value);
				paramBuilder.append(escapedKey).append("=").append(escapedValue).append("&");
				
			}
			
			// Adds a default message field only when the report has none.
			if (report.get("message") == null) {
				paramBuilder.append("message=crash&");
			}
			
			// The build flag crashReportURL, if set, replaces the crash report server's address.
			Dictionary buildFlags = Layout.getBuild() == null ? null : Layout.getBuild().getDictionary("buildflags", false);
			// A crashReportURL build flag, if present, replaces the default submit address.
			final URL submitURL = new URL(buildFlags != null && buildFlags.containsKey("crashReportURL")
					? buildFlags.getString("crashReportURL") : "http://crashreports.example/submitreport.php");
			final String body = paramBuilder.toString();
			// The network work runs on its own thread, so the callbacks run on that thread and not
			// on the caller's.
			Thread t = new Thread("CrashSubmitter") {
				@Override
				public void run() {
					OutputStream outputStream = null;
					int statusCode = -1;
					try {
						URLConnection connection = submitURL.openConnection();
						if (connection instanceof HttpURLConnection) {
							HttpURLConnection httpCon = (HttpURLConnection)connection;
							connection.setDoOutput(true);
							outputStream = connection.getOutputStream();
							outputStream.write(body.getBytes());
							outputStream.close();
							statusCode = httpCon.getResponseCode();
							// Any 2xx status counts as success, so 200 or 204 delete the file,
							// while 302 or 500 keep it and report failure.
							if (statusCode / 100 == 2) {
								Log.i("Submitted crash report %s", report.get("ReportID"));
								// The crash report was received, now we can delete the report file.
								crashlog.delete();
								if (onSuccess != null) {
									onSuccess.run();
								}
								return;
							}
						}
					} catch (IOException e) {
						try {
							if (outputStream != null) {
								outputStream.close();
							}
						} catch (IOException e1) {
						}
					}
					// Reached on a non-2xx status, a non-HTTP connection (the status stays -1) or
					// an IOException; the report file is kept for a later attempt.
					Log.w("Failed to submit crash report: statusCode=%d", statusCode);
					if (onFail != null) {
						onFail.run();
					}
				}
			};
			t.start();
		} catch (Exception e) {
			// A file that cannot be read or parsed is deleted, so one broken file cannot block
			// every later submission, and onFail runs on the caller's thread.
			Log.w("Couldn't load log: %s", crashlog.toString());
			crashlog.delete();
			e.printStackTrace();
			if (onFail != null) {
				onFail.run();
			}
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e1) {
				}
			}
		}
	}
	
	/**
	 * Retrieves the parent directory in which crash reports are stored.
	 * @return A File object pointing towards the parent directory of all crash reports.
	 */
	private static File getCrashReportFolder() {
		// Files directory subfolder that holds one property-list file per report;
		// getCrashReportFolder is used both to write reports and to list them.
		return new File(mainActivity.getFilesDir(), "CSCrashReporting");
	}
	
	static Dictionary getCurrentReport() {
		Dictionary returnValue = currentReport;
		// Clearing the slot makes each report hand-off happen only once; a second call returns
		// null.
		currentReport = null;
		return returnValue;
	}
	
	private static File getCrashnoteFile() {
		// The crash note sits in the cache directory, apart from the stored reports in the files
		// directory.
		return new File(mainActivity.getCacheDir(), "crashnote");
	}
	
	private static void saveReport() {
		OutputStream stream = null;
		Dictionary note = new Dictionary();
		note.putBoolean("continueAfterReport", continueAfterReport);
		// getCurrentReport empties currentReport, so after saveReport the report lives only in the
		// note file until loadReport restores it.
		note.putDictionary("currentReport", getCurrentReport());
		Dictionary build = Layout.getBuild();
		note.putString("buildNumber", build == null ? "unknown" : build.getString("buildversion"));
		try {
			StringFetcher stringFetcher = ConcreteApplication.getConcreteApplication().getStrings();
			if (stringFetcher != null) {
				// The string fetcher is stored as encoded data so that loadReport can rebuild it
				// with PLStateLoader.
				note.putObject("stringFetcher", PLStateSaver.encodedDataWithRootObject(stringFetcher));
			}
		} catch (StateSaverException e1) {
			e1.printStackTrace();
		}
		
		// Error reports are marked notCrash so the subject becomes "Error"; the error report is
		// then cleared so it does not affect a later crash.
		if (currentErrorReport != null) {
			if (!currentErrorReport.getClearDataOptionVisible()) {
				note.putBoolean("hideClearData", true);
			}
			note.put("customPrompt", currentErrorReport.getMessage());
			note.put("customDetailHint", currentErrorReport.getDetailHint());
			note.put("customTitle", currentErrorReport.getTitle());
			note.put("notCrash", Boolean.valueOf(true));
			currentErrorReport = null;
		}
		// The session ID is written as a Long, and loadReport reads it back with getInt.
		note.put("latestSessionID", Long.valueOf(ConcreteAnalytics.getLatestSessionID()));
		note.put("assertionFailuresSinceLaunch", Integer.valueOf(Asserts.assertionFailuresSinceLaunch));
		
		
		File file = getCrashnoteFile();
		try {
			stream = new BufferedOutputStream(new FileOutputStream(file));
			PropertyListWriter.writeObjectToStream(note, stream);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	static void doErrorReport(ErrorReport errorReport, boolean autoReport, String[] issueNames) { 
		// currentErrorReport is set first so that reportCrash, through saveReport, copies its
		// prompt, title and hint into the note.
		Dictionary dict = new Dictionary();
		currentErrorReport = errorReport;
		
		Throwable throwable = errorReport.getThrowable();
		if (throwable != null) {
			dict.put(CSCrashReportingStackTraceKey, getTraceArray(throwable));
			dict.put(CSCrashReportingExceptionKey, throwable.getClass().getCanonicalName() + ": " + throwable.getMessage());
		}
		
		dict.put(CSCrashReportingCrashTimeKey, new Date());
		// Manual reports attach filtered logcat output, while automatic ones copy the app's own
		// log file instead, under the CSLogs key.
		if (errorReport.getCollectLogMessages()) {
			if (!autoReport) {
				dict.put(CSCrashReportingLogMessagesKey, collectLogMessages(null));
			}
			else {
				// The "...\n" prefix is four bytes, which is why a size above 4 means the log file
				// added something.
				ByteArrayOutputStream logStream = new ByteArrayOutputStream();
				
				// An ellipses line at the beginning to indicate "truncation" like (except not really)
				// the other log messages might contain.
				logStream.write('.');
				logStream.write('.');
				logStream.write('.');
				logStream.write('\n');
				
				// When it's autoReport, we send up the 16K log instead of just a short list of messages.
				Log.copyLogFile(logStream, autoReport ? MAX_LOG_LENGTH : Log.getLogFileMaxSize());

				// We should only consider sending the server logs if there's something in them.
				if (logStream.size() > 4) { // Size is strictly greater than 4 to account for the leading "...\n".
					dict.putString("CSLogs", new String(logStream.toByteArray()));
				}
			}
		}
		
		// Issues that are unknown, or whose contents fail to read, are skipped without a message.
		if (issueNames != null) {
			for (int i = 0; i < issueNames.length; i++) {
				IssueDebug issue = IssueDebug.getIssueDebug(issueNames[i]);
				if (issue != null) {
					try {
						dict.putString("Issue "+issueNames[i], issue.getContents());
					} catch (IOException exception) {
					}
				}
			}
		}

		dict.put(CSCrashReportingReportIDKey, generateUID());
		dict.put("AndroidAdID", ConcreteApplication.getConcreteApplication().getDeviceUID().deviceUID);
		
		// Add any errorReport extra data.
		Dictionary extraData = errorReport.getExtraData();
		if (extraData != null) {
			// Extra data is merged last, so its keys overwrite any field set above with the same
			// name.
			dict.putAll(extraData);
		}

		// Automatic reports skip the reporter UI and go to doSubmitReport as non-crashes, which
		// makes Asserts.permitReport decide whether they are sent.
		if (autoReport) {
			doSubmitReport(dict, false, null);
		} else {
			reportCrash(dict, true);
		}
	}

	static void loadReport() {
		PropertyList note;

		try {
			File file = getCrashnoteFile();
			note = new PropertyList(new FileInputStream(file));
			Dictionary dict = (Dictionary)note.getRootObject();
			
			// Reverses saveReport: each static field is restored from the note so the reporter UI
			// sees the state from before the crash.
			continueAfterReport = dict.getBoolean("continueAfterReport");
			appBuildNumber = dict.getString("buildNumber");
			currentReport = dict.getDictionary("currentReport");
			if (currentReport == null) {
				// If the note has no report, a placeholder with an "error" entry is used so later
				// code does not get a null report.
				currentReport = Dictionary.dictionaryWithObjectsAndKeys("Report not loaded. Device out of space?", "error");
			}

			customPrompt = dict.getString("customPrompt");
			customDetailHint = dict.getString("customDetailHint");
			customTitle = dict.getString("customTitle");
			hideClearData = dict.getBoolean("hideClearData");
			notCrash = dict.getBoolean("notCrash");
			latestSessionID = dict.getInt("latestSessionID");
			Asserts.assertionFailuresSinceLaunch = dict.getInt("assertionFailuresSinceLaunch");
			
			try {
				// A failure to decode the fetcher is logged and leaves stringFetcher unchanged;
				// the other fields are already restored.
				byte[] fetcherData = dict.getData("stringFetcher");
				if (fetcherData != null) {
					stringFetcher = (StringFetcher)PLStateLoader.decodeObjectWithData(fetcherData);
				}
			} catch (StateSaverException e1) {
				e1.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void setMainActivity(Activity activity) {
		mainActivity = activity;
	}
	
	/**
	 * Implemented in native code; the path it receives is where the handler writes the note that
	 * readNativeCrashReport parses.
	 */
	private native static void installSignalHandler(String writableFilePath);
}
