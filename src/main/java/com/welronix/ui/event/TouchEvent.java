package com.welronix.ui.event;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Node;
import com.welronix.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * This represents a touch event from the user. On platforms that support real
 * multitouch, this class serves as a state machine to keep track of multiple
 * "finger" positions as they move on the screen.
 * <p>
 * You generally won't need to instantiate an instance of this class yourself;
 * the framework should take care of creating them.
 */
public class TouchEvent extends Event {
	/**
	 * The phase of a touch. All touches go from DOWN to MOVE to UP, or from DOWN
	 * directly to CANCEL.
	 */
	public enum TouchPhase {
		DOWN /** The initial press of a "finger." */, UP /** The release of a "finger." */, CANCEL /**
																								 * A
																								 * system
																								 * request
																								 * to
																								 * cancel
																								 * a
																								 * touch.
																								 */, MOVE /**
																											 * The
																											 * "finger"
																											 * moved
																											 * to
																											 * a
																											 * new
																											 * position
																											 * on
																											 * the
																											 * screen
																											 */

		;
		/**
		 * Maps a masked MotionEvent action to a phase. ACTION_POINTER_DOWN and ACTION_POINTER_UP
		 * map the same as the primary DOWN and UP, so later code can't tell a first finger from an
		 * added one. Any unlisted action code falls back to DOWN.
		 */
		public static TouchPhase getTouchPhase(int e) {
			switch (e) {
			case MotionEvent.ACTION_CANCEL:
				return TouchPhase.CANCEL;
			case MotionEvent.ACTION_POINTER_UP:
				return TouchPhase.UP;
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				return TouchPhase.DOWN;
			case MotionEvent.ACTION_MOVE:
				return TouchPhase.MOVE;
			case MotionEvent.ACTION_UP:
				return TouchPhase.UP;
			}

			return TouchPhase.DOWN;
		}
	}

	private static final int MAX_MULTI_TOUCHES = 8;
	private static boolean multitouchEnabled = false;
	private static boolean overrideMultitouch = false;

	/**
	 * Set whether this device should interpret touch events as multitouch events
	 * (with multiple "fingers" active at once), or all multiple "fingers" should be
	 * ignored. You can only set this value to true if isMultitouchSupported() is
	 * true.
	 * 
	 * @param enabled true if multitouch is enabled, false if not.
	 */
	public static void setMultitouchEnabled(boolean enabled) {
		// The request is dropped unless the device reports support, so passing true can still
		// leave multitouch disabled.
		multitouchEnabled = enabled && isMultitouchSupported();
	}

	/**
	 * Return whether or not multitouch is enabled on this device.
	 * 
	 * @return whether or not multitouch is enabled on this device.
	 */
	public static boolean isMultitouchEnabled() {
		return multitouchEnabled;
	}

	/**
	 * Return whether this device supports multitouch at all.
	 * 
	 * @return whether this device supports multitouch at all.
	 */
	public static boolean isMultitouchSupported() {
		return overrideMultitouch || minTouchCount() > 1;
	}

	/**
	 * Return the minimum number of touches supported on the device. This is 1 for a
	 * classic single-touch display, 2 for a limited multitouch display, and 5 for a
	 * true multitouch display (according to Android internals).
	 * 
	 * @return the minimum number of touches supported on the device.
	 */
	public static int minTouchCount() {
		PackageManager manager = ConcreteApplication.getConcreteApplication().getPackageManager();
		// Either the distinct-multitouch feature or the named-device check counts as two touches.
		// The override also lifts the result to 2 on the next line.
		boolean doubleTouch = manager.hasSystemFeature("android.hardware.touchscreen.multitouch.distinct") || doesntReportTwoDistinctTouchesButHasTwoDistinctTouches();
		// The jazzhand feature wins over every other check, so such a device always reports 5.
		if (manager.hasSystemFeature("android.hardware.touchscreen.multitouch.jazzhand")) {
			return 5;
		}
		return doubleTouch || overrideMultitouch ? 2 : 1;
	}

	// Devices that track two distinct touches without reporting the
	// distinct multitouch feature.
	private static boolean doesntReportTwoDistinctTouchesButHasTwoDistinctTouches() {
		return Build.DEVICE.equals("zoom2") || Build.DEVICE.equals("blaze");
	}

	/**
	 * Override the default behavior for whether or not the current platform supports
	 * multitouch. If set to true, it will report that multitouch is definitely
	 * supported; if set to false, support is detected from the device's reported
	 * touchscreen features.
	 * 
	 * @param supports whether to override multitouch support
	 */
	public static void overrideSupportsMultitouch(boolean supports) {
		overrideMultitouch = supports;
	}

	/**
	 * Shared by every TouchEvent and only ever indexed up to MAX_MULTI_TOUCHES. A finger that
	 * arrives once all slots are taken is logged and dropped.
	 */
	private static final Touch[] activeTouches = new Touch[MAX_MULTI_TOUCHES];

	/**
	 * Allocate and return a TouchEvent for canceling all existing touches. This can
	 * be used to clear all active touches. Generally this is only used within
	 * Concrete.
	 * 
	 * @return a TouchEvent that cancels all touches if there are any active
	 */
	public static TouchEvent cancelAllTouches() {
		boolean hasAnyTouches = false;
		for (int i = 0; i < activeTouches.length; i++) {
			// Touches that are already finalized don't count. With no live touch this returns null
			// rather than an empty event, so callers must check for null.
			if (activeTouches[i] != null && !activeTouches[i].finalized) {
				hasAnyTouches = true;
				break;
			}
		}
		if (hasAnyTouches) {
			return new TouchEvent(TouchPhase.CANCEL);
		}
		return null;
	}

	private TouchPhase phase;
	private Touch touches[];
	private Touch changedTouches[];

	/**
	 * Return the phase of this touch, which tells you what the user just did to it.
	 * 
	 * @return the phase of this touch, which tells you what the user just did to it.
	 */
	public TouchPhase getPhase() {
		return phase;
	}

	/**
	 * Build a TouchEvent where the specified phase is applied to all active,
	 * non-finalized touches.
	 * 
	 * @param phase the phase to apply to each of the active touches.
	 */
	private TouchEvent(TouchPhase phase) {
		// uptimeMillis is cast to int, so the timestamp wraps after about 24.8 days of uptime.
		super((int) SystemClock.uptimeMillis());
		this.phase = phase;
		Vector<Touch> touches = new Vector<Touch>();
		for (int t = 0; t < activeTouches.length; t++) {
			if (activeTouches[t] != null && !activeTouches[t].finalized) {
				// Each live touch gets the phase queued here, so building the event already
				// changes shared touch state before it is dispatched.
				activeTouches[t].queuePhase(phase);
				touches.addElement(activeTouches[t]);
			}
		}
		this.touches = new Touch[touches.size()];
		changedTouches = new Touch[touches.size()];
		touches.copyInto(this.touches);
		touches.copyInto(changedTouches);
	}

	/**
	 * Build a TouchEvent using an android MotionEvent.
	 * 
	 * @param motionEvent The MotionEvent that this TouchEvent will represent.
	 */
	@SuppressLint("NewApi")
	public TouchEvent(MotionEvent motionEvent) {
		super(motionEvent.getEventTime());

		if (multitouchEnabled) {
			int actionIndex = 0;

			phase = TouchPhase.getTouchPhase(motionEvent.getActionMasked());

			// Figure out which touch this event corresponds to. It could be a new touch
			// (i.e. the user just pressed a new finger on the screen), or an existing
			// one.
			try {
				int countChangedTouches;
				int firstIndexToCheck;
				boolean shouldRebuildChangedTouching = false;
				// For DOWN and UP only the pointer at the action index changed. Starting the loop
				// at actionIndex with bound actionIndex + 1 visits just that one pointer; for
				// example, action index 2 checks only i = 2.
				if (phase == TouchPhase.DOWN || phase == TouchPhase.UP) {
					actionIndex = motionEvent.getActionIndex();
					firstIndexToCheck = actionIndex;
					countChangedTouches = actionIndex + 1;
					changedTouches = new Touch[1];
				} else {
					countChangedTouches = motionEvent.getPointerCount();
					firstIndexToCheck = 0;
					changedTouches = new Touch[countChangedTouches];
				}
					
				for (int i = firstIndexToCheck; i < countChangedTouches; i++) {
					int pointerID = motionEvent.getPointerId(i);
					Touch touch = null;
					for (int t = 0; t < activeTouches.length; t++) {
						if (activeTouches[t] != null && activeTouches[t].pointerID == pointerID) {
							// A DOWN for a pointer id that is still stored means the old touch
							// never saw its UP or CANCEL. It is replaced in the same slot. The -1
							// index is passed to Touch as it stands.
							if (phase == TouchPhase.DOWN) {
								Log.tagW("TouchEvent", "Found stale touch in activeTouches.");
								touch = new Touch(motionEvent, -1);
								activeTouches[t] = touch;
							} else {
								touch = activeTouches[t];
							}
							break;
						}
					}
					if (touch == null) {
						// A MOVE, UP or CANCEL for an unknown pointer leaves a null hole in
						// changedTouches. The flag triggers the compaction below.
						if (phase != TouchPhase.DOWN) {
							shouldRebuildChangedTouching = true;
							continue;
						}

						touch = new Touch(motionEvent, i);
						int index = -1;
						for (int t = 0; t < activeTouches.length; t++) {
							// A slot whose touch is still finalizing counts as free and may be
							// overwritten.
							if (activeTouches[t] == null || activeTouches[t].finalizing) {
								index = t;
								break;
							}
						}
						if (index == -1) {
							Log.tagW("TouchEvent", "Too many touches. Either there is a bug in TouchEvent, or you need to increase the value of MAX_MULTI_TOUCHES");
							continue;
						}
						activeTouches[index] = touch;
					}
					switch (phase) {
					case DOWN:
						break;
					case MOVE:
						touch.queuePosition(motionEvent, i);
						break;
					case CANCEL:
					case UP:
					default:
						touch.queuePhase(phase);
						break;
					}

					// DOWN and UP allocate a one-element array, so the touch must go at index 0,
					// not at pointer index i.
					if (phase == TouchPhase.UP || phase == TouchPhase.DOWN) { // only the pointer at the action index changed
						changedTouches[0] = touch;
					} else {
						changedTouches[i] = touch;
					}
				}

				if (shouldRebuildChangedTouching) {
					int count = 0;
					for (int i = 0; i < changedTouches.length; i++) {
						if (changedTouches[i] != null) {
							count++;
						}
					}
					Touch newChanged[] = new Touch[count];
					int index = 0;
					for (int i = 0; i < changedTouches.length; i++) {
						if (changedTouches[i] != null) {
							newChanged[index++] = changedTouches[i];
						}
					}
					changedTouches = newChanged;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// collect all active touches and compact them to the front of
			// activeTouches
			int activeCount = 0;
			for (int i = 0; i < activeTouches.length; i++) {
				if (activeTouches[i] != null) {
					activeCount++;
				}
			}
			touches = new Touch[activeCount];
			int counter = 0;
			int t = 0;
			// The loop packs the non-null slots to the front of activeTouches in their original
			// order, so the touches array matches the first activeCount slots.
			while (counter < activeCount) {
				if (activeTouches[t] != null) {
					touches[counter] = activeTouches[t];
					if (t != counter) {
						activeTouches[counter] = activeTouches[t];
						activeTouches[t] = null;
					}
					counter++;
				}
				t++;
			}
		} else {
			// building active touch
			phase = TouchPhase.getTouchPhase(motionEvent.getAction());

			Touch touch = activeTouches[0];

			boolean match = false;
			if (touch != null) {
				// The condition sets match to true on DOWN or on a pointer-id mismatch. Because of
				// the !match test below, an existing touch then gets no update and the event has
				// no touches. The code behaves exactly this way, whatever the variable name
				// suggests.
				if (phase == TouchPhase.DOWN || touch.pointerID != motionEvent.getPointerId(0)) {
					match = true;
				}
			}
			if (!match) {
				switch (phase) {
				case DOWN:
					// Only reached when slot 0 was empty, since a DOWN with an existing touch sets
					// match.
					touch = new Touch(motionEvent, 0);
					activeTouches[0] = touch;
					break;
				case MOVE:
					if (touch != null) {
						touch.queuePosition(motionEvent, 0);
					}
					break;
				case CANCEL:
				case UP:
				default:
					if (touch != null) {
						touch.queuePhase(phase);
					}
					break;
				}
			} else {
				touch = null;
			}

			if (touch != null) {
				touches = changedTouches = new Touch[] { touch };
			} else {
				touches = changedTouches = new Touch[0];
			}
		}
	}

	/**
	 * Return all active touches.
	 * 
	 * @return all active touches.
	 */
	public Touch[] getTouches() {
		return touches;
	}

	/**
	 * Return all active touches for the given node.
	 * 
	 * @param node the node to get touches for.
	 * @return all active touches for the given node.
	 */
	public Touch[] getTouchesForNode(Node node) {
		int count = 0;
		for (int i = 0; i < touches.length; i++) {
			if (touches[i].getTouchedNode() == node) {
				count++;
			}
		}
		Touch newTouches[] = new Touch[count];
		int index = 0;
		for (int i = 0; i < touches.length; i++) {
			if (touches[i].getTouchedNode() == node) {
				newTouches[index++] = touches[i];
			}
		}
		return newTouches;
	}

	@Override
	public boolean dispatch(Node node) {
		boolean handled = false;

		Set<Touch> finalizedTouches = null;

		// Touches already finalized before this dispatch are excluded from the node callback.
		// dequeue() returning true frees the touch's slot in activeTouches.
		for (Touch touch : changedTouches) {
			if (touch == null) {
				continue;
			}
			if (touch.finalized) {
				if (finalizedTouches == null) {
					finalizedTouches = new HashSet<Touch>();
				}
				finalizedTouches.add(touch);
			}
            if (touch.dequeue()) {
            		// remove from the active touches
				for (int i = 0; i < activeTouches.length; i++) {
					if (activeTouches[i] == touch) {
						activeTouches[i] = null;
						break;
					}
				}
            	}
		}

		Touch[] eventTouches = changedTouches;
		if (finalizedTouches != null) {
			// This relies on changedTouches holding no nulls and no duplicates. A null entry would
			// leave newLength too large, and the copy loop below would place the null into
			// eventTouches.
			int newLength = changedTouches.length - finalizedTouches.size();
			// If every changed touch was already finalized, the node is never called and false is
			// returned.
			if (newLength == 0) {
				return handled;
			}
			eventTouches = new Touch[newLength];
			int index = 0;
			for (Touch t : changedTouches) {
				if (!finalizedTouches.contains(t)) {
					eventTouches[index++] = t;
				}
			}
		}

		handled = node.touchEvent(eventTouches, this);

		return handled;
	}

	/**
	 * Creates an event without touches or phase; used by createFakeEvent.
	 */
	private TouchEvent(boolean fakeEvent, long startTimeStamp) {
		super(startTimeStamp);
	}

	/**
	 * Unlike the private constructor, this neither queues the phase on the touches nor touches
	 * activeTouches. The given array, which shadows the static field, becomes both touches and
	 * changedTouches.
	 */
	public static TouchEvent createFakeEvent(long timeStamp, Touch[] activeTouches, TouchPhase withPhase) {
		TouchEvent event = new TouchEvent(true, timeStamp);
		event.phase = withPhase;
		Vector<Touch> touches = new Vector<Touch>();
		for (int t = 0; t < activeTouches.length; t++) {
			touches.addElement(activeTouches[t]);
		}
		event.touches = new Touch[touches.size()];
		event.changedTouches = new Touch[touches.size()];
		touches.copyInto(event.touches);
		touches.copyInto(event.changedTouches);
		return event;
	}
}
