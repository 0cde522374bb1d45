package com.welronix.system.crashreport;

import com.welronix.system.saving.Store;
import com.welronix.util.Dictionary;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListWriter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Asserts {
	private static final int MAX_HISTORY_LENGTH = 10;
	private static final long MINIMUM_ASSERTION_FAILURE_SUBMISSION_INTERVAL = 24*60*60*1000;

	// This is the date at which we last submitted an ErrorReport for an
	// assertion failure. Changed in the permitReport(Dictionary) method.
	private static long lastAssertionFailureSubmissionTime;

	// The most recent assertion failure entries, oldest first, capped at
	// MAX_HISTORY_LENGTH.
	private static ArrayList<String> assertionFailureHistory;

	private static boolean initialized = false;
	static int assertionFailuresSinceLaunch = 0;

	/**
	 * STANDARD produces a report for a failed assertion. EXCEPTION additionally
	 * raises an exception from throwExceptionForDebugging so the failure can be
	 * handled immediately. Use EXCEPTION while debugging only.
	 */
	public enum FailureBehavior {
		STANDARD,
		EXCEPTION
	}

	private static FailureBehavior failureBehavior = FailureBehavior.STANDARD;

	private Asserts() {
		// Prevent instances of this class from ever being made.
	}
	
	public static void CSAssert(boolean expression){
		if(expression == false){
			ErrorReport r = createErrorReport(expression, null);
			r.submitAssertionFailure();
		}
	}
	
	public static void CSAssert(boolean expression, String format, Object... args){
		if(expression == false){
			ErrorReport r = createErrorReport(expression, String.format(format, args));
			r.submitAssertionFailure();
		}
	}

	/**
	 * Produces an ErrorReport if the assertion fails and returns that report,
	 * otherwise it returns null.  The report will not actually be sent to the server.
	 * This can be useful if you need to first do some other clean-up work before
	 * sending the report to the server.
	 * @param expression expression
	 * @param message message
	 * @param args args
	 * @return the report if this assertion failed, null if the assertion was successful.
	 */
	public static ErrorReport CSAssertd(boolean expression, String message, Object... args) {
		if(expression == false){
			return createErrorReport(expression, String.format(message, args));
		}
		
		return null;
	}

	private static ErrorReport createErrorReport(boolean expression,String message) {
		if (!expression) {
			// Called from CSAssert() or CSAssertd(); drop this frame and the caller's frame.
			AssertionFailureException exception = new AssertionFailureException(message);
			// Two frames are removed so the trace begins at the code that made the assertion; this
			// only holds while createErrorReport is called directly from a CSAssert method.
			exception.trimStackTrace(2);
			return new ErrorReport(exception);
		}
		return null;
	}

	/**
	 * Loads the stored history and last submission time once per process. Any read or parse
	 * failure is printed and ignored, leaving an empty history and a zero time, so the next report
	 * is permitted.
	 */
	private static void initialize() {
		synchronized (Asserts.class) {
			if (!initialized) {
				assertionFailureHistory = new ArrayList<String>(MAX_HISTORY_LENGTH);

				try {
					byte[] data = Store.readData("CSAssertionFailures", Store.StoreLocationType.APPLICATION);
					if (data != null) {
						PropertyList dataList = new PropertyList(data);
						Dictionary dictionary = (Dictionary) dataList.getRootObject();
						List list;
						list = dictionary.getList("AssertionFailureHistory");
						if (list != null) {
							// Entries come from the store unchecked, so the list may hold more
							// than MAX_HISTORY_LENGTH until permitReport trims it.
							assertionFailureHistory.addAll(list);
						}

						lastAssertionFailureSubmissionTime = dictionary.getLong("LastSubmittedAssertionFailureTime");
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}

				initialized = true;
			}
		}
	}

	/**
	 * Decides whether the report should be submitted.
	 *
	 * @param dictionary
	 *            the Dictionary generated from the ErrorReport.
	 * @return true if the report should be submitted, false otherwise.
	 */
	static boolean permitReport(Dictionary dictionary) {
		initialize();

		List list = dictionary.getList("StackTrace");
		// Uses the top stack frame as the location of the failure; the entry holds "null" when the
		// report has no stack trace.
		String line = list != null && list.size() > 0 ? (String) list.get(0) : null;
		// Entries are tab separated: date, report ID, exception, top frame.
		String assertionEntry = String.format("%s\t%s\t%s\t%s", new Date(), dictionary.getString("ReportID"), dictionary.getString("Exception"), line);

		boolean permit = false;
		long now = System.currentTimeMillis();
		synchronized (Asserts.class) {
			// Evict oldest entries first so that after the add below the history holds at most
			// MAX_HISTORY_LENGTH (10) entries; a loop rather than a single remove also trims a
			// longer list loaded from the store.
			while (assertionFailureHistory.size() + 1 > MAX_HISTORY_LENGTH) {
				assertionFailureHistory.remove(0);
			}
			assertionFailureHistory.add(assertionEntry);

			// Throttles submissions to one per 24*60*60*1000 = 86,400,000 ms, a day. Every failure
			// is still recorded in the history, so the next permitted report carries the ones that
			// were held back.
			if (now - lastAssertionFailureSubmissionTime >= MINIMUM_ASSERTION_FAILURE_SUBMISSION_INTERVAL) {
				lastAssertionFailureSubmissionTime = now;
				permit = true;
			}

			// Counts every failure in this process, permitted or not; it is not saved, so it
			// restarts at zero on each launch.
			assertionFailuresSinceLaunch++;
			
			// Persist while still holding the lock so the stored history and submission time match
			// what this call decided; a later launch reads them back in initialize().
			saveDataNow();
		}

		return permit;
	}

	static void augmentReport(Dictionary dictionary) {
		initialize();
		
		synchronized (Asserts.class) {
			dictionary.put("AssertionFailureCount", String.valueOf(assertionFailuresSinceLaunch));
			if (assertionFailureHistory.size() > 0) {
				// A copy goes into the report because the live list is cleared on the next line;
				// the report keeps its entries while the stored history starts empty again.
				dictionary.put("AssertionFailureHistory", (ArrayList<?>) assertionFailureHistory.clone());
				assertionFailureHistory.clear();
			}
			saveDataNow();
		}
	}

	private static void saveDataNow() {
		
		// The launch count is not part of the saved data.
		Dictionary dictionary = Dictionary.dictionaryWithObjectsAndKeys(
				assertionFailureHistory, "AssertionFailureHistory",
				lastAssertionFailureSubmissionTime, "LastSubmittedAssertionFailureTime");
	
		Store.StoreOutputStream output = Store.openDataForWriting("CSAssertionFailures", Store.StoreLocationType.APPLICATION);
		if (output != null) {
			try {
				PropertyListWriter.writeObjectToStream(dictionary, output);
			}
			catch (Exception ex) {
				// Saving is best effort; a failed write is ignored.
			}
			finally {
				try {
					output.close();
				}
				catch (Exception ex2) {
					// Don't let an error here screw us up.
				}
			}
		}
	}

	public static void setFailureBehavior(FailureBehavior behavior) {
		failureBehavior = behavior;
	}

	static void throwExceptionForDebugging(ErrorReport report) {
		// Does nothing under STANDARD. Under EXCEPTION it wraps the report's throwable when there
		// is one, otherwise it builds a message from the report.
		if (failureBehavior == FailureBehavior.EXCEPTION) {
			if (report.getThrowable() != null) {
				throw new RuntimeException(report.getThrowable());
			}
			else {
				throw new RuntimeException("Failed assertion for report: " + report);
			}
		}
	}

	/**
	 * This is a convenience class with exposes the internal method of trimming
	 * the StackTraceElement array of a Throwable object.
	 */
	private static class AssertionFailureException extends Exception {
		/**
		 * Creates an exception of type AssertionFailureException, with the given
		 * message to set the reason.
		 * 
		 * @param reason
		 *            The reason why the assertion failed.
		 */
		public AssertionFailureException(String reason) {
			super(reason);
		}

		/**
		 * Edits the array of stack trace elements to trim the top numElements
		 * off of it.
		 * 
		 * @param numElements
		 *            Number of elements to trim from the top of the stack.
		 */
		public void trimStackTrace(int numElements) {
			StackTraceElement[] elements = getStackTrace();
			// A trace no longer than numElements is left whole rather than emptied.
			if (elements.length > numElements) {
				StackTraceElement[] newArray = new StackTraceElement[elements.length - numElements];
				System.arraycopy(elements, numElements, newArray, 0, newArray.length);
				setStackTrace(newArray);
			}
		}
	}
}
