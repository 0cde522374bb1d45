package com.welronix.system.analytics.concrete.action;

import android.os.SystemClock;

import com.welronix.system.time.TimeManager;
import com.welronix.system.time.Timestamp;
import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;

import java.io.IOException;

/**
 * This is the abstract base class for an action that is tracked in Analytics.
 * 
 * Analytics are tracked by binary stream. Each action is written as its type ID
 * byte, its timestamp, the length of its content and then the content itself.
 * A type ID of 0 marks the end of the stream.
 * 
 * What's important here is that:
 * <ul>
 * <li>There is a very short key that can be checked for each event
 * <li>Events can be written and read individually, without depending on the
 * event before and after.
 * </ul>
 * 
 * To detect corrupted data, a check value can be computed from the object
 * returned by reading or writing an action; see {@link #check(Object)}.
 */
public abstract class AnalyticsAction {

	public static final byte ACTION_BATCH_SUMMARY = 1;
	public static final byte ACTION_START_SESSION = 2;
	public static final byte ACTION_RESUME_SESSION = 3;
	public static final byte ACTION_BACKGROUND_SESSION = 4;
	public static final byte ACTION_END_SESSION = 5;
	public static final byte ACTION_SET_APP_CONFIG = 6;
	public static final byte ACTION_SET_USER_APP_INSTANCE_VALUE = 7;
	public static final byte ACTION_EVENT = 8;
	public static final byte ACTION_SET_VARIABLE = 9;
	public static final byte ACTION_CHANGE_VARIABLE = 10;

	private Timestamp timestamp;
	private byte actionTypeID;
	private Exception readError;
	private Object checkObject;

	/**
	 * Creates an Analytics action with the given type ID.
	 * @param actionTypeID The type ID for this particular event.
	 */
	protected AnalyticsAction(byte actionTypeID) {
		this.actionTypeID = actionTypeID;

		timestamp = new Timestamp(SystemClock.elapsedRealtime(), Timestamp.TimestampType.ELAPSED_REALTIME);
	}

	/**
	 * Gets the type ID for this analytics action
	 * @return The type ID for this analytics action
	 */
	public byte getActionTypeID() {
		return actionTypeID;
	}

	/**
	 * Returns the timestamp for this event
	 * @return The timestamp for this event
	 */
	public Timestamp getTimestamp() {
		return timestamp;
	}
	
	/**
	 * Sets the timestamp for this event. Normally you should use the default
	 * timestamp of "now".
	 * @param timestamp The timestamp for this event.
	 */
	public void setTimestamp(Timestamp timestamp){
		this.timestamp = timestamp;
	}

	/**
	 * Gets the exception (if any) that occurred when it was read from a stream.
	 * 
	 * @return The exception thrown when it was being read, or null if it was
	 *         read successfully (or not read at all)
	 */
	public Exception getReadError() {
		return readError;
	}

	/**
	 * Returns the object to use for check().
	 * @return The object to use for check().
	 */
	public Object getReadCheckInfo() {
		return checkObject;
	}

	/**
	 * Reads this form of action from an ExtendedDataInputStream. Derived
	 * classes should override readContent() for the content of the class - this
	 * class handles the segment write and read, to make sure that the whole
	 * thing's there.
	 * 
	 * @param stream The stream to read from
	 * @return A Object that can be passed to check() to make sure this object
	 *         hasn't been corrupted.
	 * @throws IOException If something goes wrong with the Extended Data Stream.
	 */
	public final Object read(ExtendedDataInputStream stream) throws IOException {
		// The type ID byte has already been consumed by readAction, so reading starts at the
		// timestamp, mirroring the order write() emits after the type byte.
		timestamp = stream.readTimestamp();
		// The length is an unsigned short, so content is bounded at 65535 bytes; the segment
		// limits readContent to exactly that many bytes so one malformed action cannot consume its
		// neighbour's bytes.
		stream.beginSegment(stream.readUnsignedShort());
		Object result;
		try {
			result = readContent(stream);
		} finally {
			stream.endSegment();
		}
		// Pairs the timestamp with the content result so check() can cover both; check() casts
		// this back to Object[] and reads indexes 0 and 1.
		return new Object[] { timestamp, result };
	}

	/**
	 * Writes this form of action to an ExtendedDataOutputStream. Derived
	 * classes should override writeContent() for the content of the class -
	 * this class handles the segment write and read, to make sure that the
	 * whole thing's there.
	 * 
	 * @param stream The stream to write to
	 * @param offset The offset used to convert the timestamp of this event
	 *        into the analytics timebase.
	 * @return A Object that can be passed to check() to make sure this object
	 *         hasn't been corrupted.
	 * @throws IOException If something goes wrong with the Extended Data Stream.
	 */
	public final Object write(ExtendedDataOutputStream stream, Long offset) throws IOException {
		// Content is buffered into a segment first because its length must be written before it,
		// and the length is only known once writeContent has run.
		stream.beginSegment();
		Object result;
		try {
			result = writeContent(stream, offset);
		} finally {
			// Closing the segment in finally keeps the stream's segment state balanced even when
			// writeContent throws.
			stream.endSegment();
		}
		stream.writeByte(actionTypeID);
		// The stored timestamp is converted into the analytics timebase using the offset; the
		// converted value, not the original, is what gets written and checked.
		Timestamp convertedTimestamp=TimeManager.getInstance().convertAnyTimestamp(timestamp, offset, "analytics");
		stream.writeTimestamp(convertedTimestamp);
		// Cast to a short, so content longer than 65535 bytes would be recorded with a wrong
		// length and break reading of every following action.
		stream.writeShort(stream.getSegmentLength());
		stream.writeSegment();
		return new Object[] { convertedTimestamp, result };
	}

	/**
	 * Attempts to return the next action from the given stream. IOExceptions
	 * are passed through; any other exception while reading is stored in the
	 * action's read error.
	 * 
	 * @param stream The stream to read from
	 * @return The next read action, null if EOF, or an action containing an
	 *         error if it was unrecognizable.
	 * @throws IOException If an IO error occurs reading from the stream - this
	 *         is not entirely synonymous with the stream being corrupted, but it
	 *         means that, at the very least, we can't continue reading from the
	 *         stream.
	 */
	public static AnalyticsAction readAction(ExtendedDataInputStream stream) throws IOException {
		byte actionTypeID = stream.readByte();
		// A type byte of 0 ends the stream, which is why no action type may use ID 0.
		if (actionTypeID == 0) {
			// EOF marker.
			return null;
		}

		AnalyticsAction action = AnalyticsAction.createAnalyticsAction(actionTypeID);
		try {
			action.checkObject = action.read(stream);
		} catch (Exception e) {
			if (e instanceof IOException) {
				// Pass through this exception
				throw (IOException) e;
			} else {
				action.readError = e;
			}
		}

		return action;
	}

	/**
	 * Creates the appropriate Analytics Action based on the type ID. The
	 * content of the analytics is read in by the call to
	 * {@link #read(ExtendedDataInputStream)}.
	 * 
	 * @param actionTypeID The type of the action to create
	 * @return An AnalyticsAction corresponding to the type ID.
	 */
	private static AnalyticsAction createAnalyticsAction(byte actionTypeID) {
		AnalyticsAction action;
		switch (actionTypeID) {
			case AnalyticsAction.ACTION_BATCH_SUMMARY:
				action = new BatchSummaryAction();
				break;

			case AnalyticsAction.ACTION_START_SESSION:
				action = new StartSessionAction();
				break;

			case AnalyticsAction.ACTION_RESUME_SESSION:
				action = new ResumeSessionAction();
				break;

			case AnalyticsAction.ACTION_BACKGROUND_SESSION:
				action = new BackgroundSessionAction();
				break;

			case AnalyticsAction.ACTION_END_SESSION:
				action = new EndSessionAction();
				break;

			case AnalyticsAction.ACTION_SET_APP_CONFIG:
				action = new SetAppConfigAction();
				break;

			case AnalyticsAction.ACTION_SET_USER_APP_INSTANCE_VALUE:
				action = new SetUserAppInstanceValueAction();
				break;

			case AnalyticsAction.ACTION_EVENT:
				action = new EventAction();
				break;

			case AnalyticsAction.ACTION_SET_VARIABLE:
				action = new SetVariableAction();
				break;

			case AnalyticsAction.ACTION_CHANGE_VARIABLE:
				action = new ChangeVariableAction();
				break;

			default:
				action = new UnknownAction(actionTypeID);
				// Unknown types still get a segment-bounded read of their raw bytes, but are
				// flagged with an error so callers can tell them apart.
				action.readError = new Exception("Unknown action " + actionTypeID);
				break;
		}

		return action;
	}

	/**
	 * Utility method to make sure that the contents of an analytics file are
	 * still OK.
	 * 
	 * @param checkObject The object returned by read() or write()
	 * @return A check value built from the type ID, the timestamp and the
	 *         content.
	 */
	public final long check(Object checkObject) {
		Object[] objs = (Object[]) checkObject;
		Timestamp timestamp=(Timestamp) objs[0];
		// A quick additive check value, not a hash; 314 stands in for a missing timestamp so a
		// null does not throw.
		long value = actionTypeID;
		value += timestamp==null?314:timestamp.check();
		value += checkContent(objs[1]);
		return value;
	}

	/**
	 * Reads the content of the analytics action. The reading code has already
	 * read the timestamp and the size of the data section, and the content is
	 * read inside a segment of that size.
	 * 
	 * @param stream The stream to read the content from
	 * @return The object that may be used for the check() call, in case the
	 *         content of the object is variable.
	 * @throws IOException In case there's an I/O error or EOF.
	 */
	protected abstract Object readContent(ExtendedDataInputStream stream) throws IOException;

	/**
	 * This writes the bytes that are the "content" of this object. The writing
	 * code takes care of writing the type ID, the timestamp and the size of this
	 * data, followed by the data itself.
	 * 
	 * @param stream The stream to write the content to
	 * @param offset The time offset to use when converting timestamps.
	 * @return The object that may be used for the check() call.
	 * @throws IOException If something goes wrong writing to the stream
	 */
	protected abstract Object writeContent(ExtendedDataOutputStream stream, Long offset) throws IOException;

	/**
	 * This performs a data check on the content. It should take into account
	 * anything from the class that is written to the content (for example,
	 * don't use static fields here.) This is supposed to be a very fast check,
	 * not a cryptographically-secure hash on the data or anything like that.
	 * The returned value is fed into a check on the data, so it's OK for you to
	 * return 0.
	 * 
	 * @param checkObject The object returned when the content was read or
	 *        written
	 * @return A value based on the content, which will be fed into the check on
	 *         the data.
	 */
	protected abstract long checkContent(Object checkObject);
}
