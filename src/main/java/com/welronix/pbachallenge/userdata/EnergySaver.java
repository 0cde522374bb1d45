/*
 * Keeps a regenerating energy as a base value plus the time it was set. The current amount is
 * worked out on demand as base + elapsed time × rate, clamped to 0 through the maximum. Each
 * change is written to a ChangeTracker under a key as an EnergyChanger record, and these records
 * merge with stored data by keeping the newer timestamp. A read-write lock guards value, timestamp
 * and tracker, and notifications are posted after it is released. Optional periodic notifications
 * fire on the main thread each time energy crosses a multiple of an interval, and a weakly
 * referenced resume hook reschedules them with a catch-up notice.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This class keeps track of a regenerating energy value, and saves it in a ChangeTracker.
 * 
 */
@Deprecated
public class EnergySaver {
	/**
	 * A tracker change record holding a value and the millisecond timestamp at which it was set.
	 */
	private static class EnergyChanger implements ChangeTracker.Change {
		/**
		 * One minute in milliseconds. A stored timestamp further ahead of the current best-guess
		 * time than this is not trusted.
		 */
		private static final long MAX_TIMESTAMP_INCONSISTENCY = 60000L; 
		float value;
		private long timestamp;
		
		public EnergyChanger(float newValue, long newTimestamp) {
			this.value = newValue;
			this.timestamp = newTimestamp;
		}
		
		/**
		 * Sets nothing; the fields stay 0 until initWithStateLoader reads them.
		 */
		EnergyChanger(PLStateLoader loader) {
		}
		
		/**
		 * The keys "value" and "timestamp" must match saveState and the Dictionary that apply and
		 * loadData read.
		 */
		public void initWithStateLoader(PLStateLoader loader) {
			value = loader.getFloat("value");
			timestamp = loader.getLong("timestamp");
		}
		
		public void saveState(PLStateSaver saver) {
			saver.putFloat("value", value);
			saver.putLong("timestamp", timestamp);
		}
		
		/**
		 * Keeps the existing dictionary only when its timestamp is newer than this change and no
		 * more than a minute ahead of now. With a base at 5000, a change at 4000 and now at 10000,
		 * the base is kept. A null base, a non-Dictionary base or an older base is replaced.
		 */
		public Object apply(Object base) {
			boolean isDictionary = base instanceof Dictionary;
			Asserts.CSAssert(base == null || isDictionary, "strange object for base: %s", base);
			if (isDictionary) {
				Dictionary dictionary =  (Dictionary) base;
				long otherTime = dictionary.getLong("timestamp");
				if (otherTime > timestamp && otherTime < TimeUtils.bestGuessCurrentTimestamp() + MAX_TIMESTAMP_INCONSISTENCY)
					return dictionary;
			}
			
			return Dictionary.dictionaryWithObjectsAndKeys(timestamp, "timestamp", value, "value");
		}
		
		/**
		 * Two pending energy changes collapse into the later one, and a tie keeps this one.
		 * Returning null means a change of another type cannot be combined.
		 */
		public ChangeTracker.Change combine(ChangeTracker.Change other) {
			if (other instanceof EnergyChanger) {
				EnergyChanger changer = (EnergyChanger) other;
				if (changer.timestamp > timestamp)
					return changer;
				return this;
			}
			return null;
		}
		
		/**
		 * Relevant when applying the change would alter the base. A base from more than a minute
		 * in the future counts as relevant. A newer base does not, an older one does, and an equal
		 * timestamp counts only if the value differs.
		 */
		public boolean relevant(Object base) {
			if (base instanceof Dictionary) {
				Dictionary b = (Dictionary) base;
				long otherTime = b.getLong("timestamp");
				if (otherTime > TimeUtils.bestGuessCurrentTimestamp() + MAX_TIMESTAMP_INCONSISTENCY)
					return true;
				if (otherTime > timestamp) return false;
				if (otherTime < timestamp) return true;
				if (b.getFloat("value") == value) return false;
			}
			return true;
		}
		
		public String toString() {
			return String.format("%s={timestamp = %d, value = %f}", super.toString(), timestamp, value);
		}
	}
	

	
	public static final String ENERGY_CHANGED_NOTIFICATION = "PBAEnergySaverEnergyChanged";

	public static final String ENERGY_CHANGED_REASON_KEY = "why";
	public static final String ENERGY_CHANGED_REASON_NEW_DATA = "newData";
	public static final String ENERGY_CHANGED_REASON_SET = "set";
	public static final String ENERGY_CHANGED_REASON_REGENERATED = "regenerated";
	public static final String ENERGY_CHANGED_REASON_TIME_CHANGED = "timeChanged";
	
	private ChangeTracker tracker;
	private String key;
	private float value;
	private long timestamp;
	private float energyPerSecond;
	private float maxValue;
	private float periodicNotificationInterval; // the interval in energy between notifications
	private int nextNotificationLevel; // the next energy level at which a notification will be posted
	private Object scheduledNotification;
	private ReadWriteLock rwlock;
	private Lock readLock;
	private Lock writeLock;
	
	/**
	 * chargeRate is seconds per unit, so 300 gives 1/300 ≈ 0.0033 energy per second. A
	 * non-positive rate asserts and falls back to a tiny positive rate. RescheduleRunnable holds
	 * the saver only weakly, so the resume hook alone does not keep it alive.
	 */
	public EnergySaver(ChangeTracker tracker, String key, float maxValue, float chargeRate) {
		this.key = key;
		this.maxValue = maxValue;
		if (chargeRate > 0) energyPerSecond = 1f / chargeRate;
		else {
			Asserts.CSAssert(false);
			energyPerSecond = 1e-9f;
		}
		
		rwlock = new ReentrantReadWriteLock();
		readLock = rwlock.readLock();
		writeLock = rwlock.writeLock();
		
		loadData(false, tracker);
		
		NotificationCenter.getDefaultCenter().addObserver(this, "timeUpdated", "CSServerTimeReceivedNotification", null);
		
		runBeforeResume = new RescheduleRunnable(this);
		
		ConcreteApplication.getConcreteApplication().runBeforeResume(runBeforeResume);
	}

	/**
	 * Removes the resume hook once the saver is collected.
	 */
	protected void finalize() {
		ConcreteApplication.getConcreteApplication().removeRunnableListener(runBeforeResume);
	}
	
	/**
	 * Loads the data again from the current tracker
	 */
	public void reloadData() {
		loadData(true, null);
	}
	
	/**
	 * Replaces the tracker with newTracker and reloads data.
	 */
	public void reloadData(ChangeTracker newTracker) {
		loadData(true, newTracker);
	}
	
	/**
	 * Reads the old and new values at the same instant, so a notification reflects only the change
	 * in data. Missing or non-Dictionary data resets to value 0 at timestamp 0. Elapsed time is
	 * then measured from 0, so the computed value clamps to maxValue.
	 */
	private void loadData(boolean notify, ChangeTracker myTracker) {
		long now = TimeUtils.bestGuessCurrentTimestamp();
		float oldValue = valueAt(now);
		
		writeLock.lock();

		if (myTracker != null) tracker = myTracker;
		
		Object data = tracker == null ? null : tracker.get(key);
		if (data instanceof Dictionary) {
			Dictionary dataDict = (Dictionary) data;
			
			value = dataDict.getFloat("value");
			timestamp = dataDict.getLong("timestamp");
		} else {
			value = 0;
			timestamp = 0;
		}
		
		writeLock.unlock();
		
		float newValue = valueAt(now);
		if (notify && oldValue != newValue) 
			NotificationCenter.getDefaultCenter().postNotification(
					ENERGY_CHANGED_NOTIFICATION, this, Collections.singletonMap(ENERGY_CHANGED_REASON_KEY, ENERGY_CHANGED_REASON_NEW_DATA));
	}
	
	/**
	 * Clamps against the current maxValue, so changing the maximum changes what later reads
	 * return.
	 */
	private float clampValue(float value) {
		if (value < 0) value = 0;
		else if (value > maxValue) value = maxValue;
		return value;
	}
	
	
	/**
	 * @return the current value of the energy
	 */
	public float value() {
		return valueAt(TimeUtils.bestGuessCurrentTimestamp());
	}

	private float valueAt(long atTime) {
		readLock.lock();
		float returnValue = getValueAtUnlocked(atTime);
		readLock.unlock();
		return returnValue;
	}
	/**
	 * The caller must hold the read or write lock. Negative elapsed time counts as 0. Example:
	 * base 2, a rate of 1/60 and 90000 ms elapsed give 2 + 1.5 = 3.5.
	 */
	private float getValueAtUnlocked(long atTime) {
		return clampValue(value + Math.max(atTime - timestamp, 0) * energyPerSecond / 1000);
	}

	/**
	 * Sets the value and timestamp to now, clamps the value between 0 and max energy
	 * @param newValue the new value
	 */
	public void setValue(float newValue) {
		// Stamping now restarts regeneration from the new value. A notification is posted only
		// when the visible value changed.
		long now = TimeUtils.bestGuessCurrentTimestamp();
		writeLock.lock();
		float oldValue = getValueAtUnlocked(now);
		
		value = clampValue(newValue); 
		timestamp = now;
		float currentValue = getValueAtUnlocked(now);
		writeLock.unlock();
		
		saveValues();
		if (oldValue != currentValue) {
			NotificationCenter.getDefaultCenter().postNotification(
					ENERGY_CHANGED_NOTIFICATION, this, Collections.singletonMap(ENERGY_CHANGED_REASON_KEY, ENERGY_CHANGED_REASON_SET));
		}
		rescheduleEnergyNotification(false);
	}

	/**
	 * @return seconds to charge 1 unit of energy
	 */
	public float chargeRate() {
		return 1f/energyPerSecond;
	}

	/**
	 * 
	 * Setter for charge rate
	 * @param newRate seconds to charge 1 unit of energy
	 */
	public void setChargeRate(float newRate) {
		// Accumulated energy is folded in at the old rate before switching, so past time is not
		// recounted at the new rate. This is skipped when the timestamp is 0. valueAt takes the
		// read lock while this thread holds the write lock, which ReentrantReadWriteLock allows.
		float newEnergyPerSecond = 1f / newRate;
		if (newEnergyPerSecond == energyPerSecond) return;
		
		long now = TimeUtils.bestGuessCurrentTimestamp();
		writeLock.lock();
		if (timestamp != 0) {
			value = valueAt(now);
			timestamp = now;
		}
		energyPerSecond = newEnergyPerSecond;
		writeLock.unlock();
		saveValues();
		rescheduleEnergyNotification(false);
	}
	
	/**
	 * @return size of energy interval between notifications
	 */
	public float periodicNotificationInterval() {
		return periodicNotificationInterval;
	}
	
	/**
	 * Posts a notification when the energy reaches the next multiple of the given interval
	 * 
	 * @param newInterval
	 */
	public void setPeriodicNotificationInterval(float newInterval) {
		// An interval of zero or less disables the periodic timer in rescheduleEnergyNotification.
		periodicNotificationInterval = newInterval;
		rescheduleEnergyNotification(false);
	}
	
	/**
	 * 
	 * @return maximum amount of energy
	 */
	public float getMaxValue() {
		return maxValue;
	}
	
	/**
	 * Sets the max value; if the energy was full, it is stored at the old maximum so it doesn't jump up
	 * @param newMax the new maximum amount of energy
	 */
	public void setMaxValue(float newMax) {
		setMaxValue(newMax, false);
	}
	
	/**
	 * Sets the max value; unless dontmakevaluemax is set, a full energy is stored at the old maximum
	 * @param newMax - the new maximum amount of energy
	 * @param dontmakevaluemax - whether to skip storing a full energy at the old maximum
	 */
	public void setMaxValue(float newMax, boolean dontmakevaluemax) {
		// Example: when energy is full at 10 and the maximum rises to 15, the value is stored as
		// 10 at now and regenerates toward 15. With dontmakevaluemax set, nothing is frozen, the
		// value may jump, and a notification is posted. Data is saved only when the value was
		// frozen.
		long now = TimeUtils.bestGuessCurrentTimestamp();
		readLock.lock();
		float oldValue = getValueAtUnlocked(now);
		boolean wasMaxValue = !dontmakevaluemax && (oldValue == maxValue); 
		readLock.unlock();

		writeLock.lock();
		
		if (wasMaxValue) {
			now = TimeUtils.bestGuessCurrentTimestamp();
			value = valueAt(now);
			timestamp = now;
		}
		
		oldValue = getValueAtUnlocked(now);
		maxValue = newMax;
		float newValue = getValueAtUnlocked(now);
		writeLock.unlock();
		if (wasMaxValue) saveValues();
		if (dontmakevaluemax && oldValue != newValue) {
			NotificationCenter.getDefaultCenter().postNotification(
					ENERGY_CHANGED_NOTIFICATION, this, Collections.singletonMap(ENERGY_CHANGED_REASON_KEY, ENERGY_CHANGED_REASON_SET));
		}
		rescheduleEnergyNotification(false);
	}
	
	/**
	 * Level = floor(value / interval). With an interval of 5 and a value of 12.5, the level is 2
	 * and the next target is 15, so 2.5 energy is left and the timer runs after 2.5 /
	 * energyPerSecond seconds. The old timer is cancelled after the lock is released.
	 */
	private void rescheduleEnergyNotification(boolean resumeImmediately) {
		long now = TimeUtils.bestGuessCurrentTimestamp();
		writeLock.lock();
		Object oldNotification = null;
		if (scheduledNotification != null) {
			oldNotification = scheduledNotification;
			scheduledNotification = null;
		}
		
		boolean needImmediateNotification = false;
		if (periodicNotificationInterval > 0) {
			float value = getValueAtUnlocked(now);
			int notificationLevel = (int) (value/periodicNotificationInterval);
			needImmediateNotification = notificationLevel >= nextNotificationLevel;
			nextNotificationLevel = notificationLevel+1;
			if (value < maxValue) {
				float nextNotifyValue = nextNotificationLevel * periodicNotificationInterval;
				float energyLeft = nextNotifyValue - value;
				float timeLeft = energyLeft / energyPerSecond;
				scheduledNotification = Director.runOnMainThread(new Runnable() {
					public void run() {
						NotificationCenter.getDefaultCenter().postNotification(
								ENERGY_CHANGED_NOTIFICATION, EnergySaver.this, Collections.singletonMap(ENERGY_CHANGED_REASON_KEY, ENERGY_CHANGED_REASON_REGENERATED));
						scheduledNotification = null;
						rescheduleEnergyNotification(false);
					}
				}, timeLeft);
			}
		}
		writeLock.unlock();
		if (oldNotification != null) {
			Director.cancelRunOnMainThread(oldNotification);
		}
		if (resumeImmediately && needImmediateNotification) {
			NotificationCenter.getDefaultCenter().postNotificationOnMainThread(ENERGY_CHANGED_NOTIFICATION, this, Collections.singletonMap(ENERGY_CHANGED_REASON_KEY, ENERGY_CHANGED_REASON_REGENERATED));
		}
	}

	/**
	 * Takes a snapshot under the read lock and calls the tracker outside it.
	 */
	private void saveValues() {
		ChangeTracker trackerToSave;
		float valueToSave;
		long timestampToSave;

		readLock.lock();
		trackerToSave = tracker;
		valueToSave = value;
		timestampToSave = timestamp;
		readLock.unlock();

		if (trackerToSave != null)
			trackerToSave.change(key, new EnergyChanger(valueToSave, timestampToSave));
	}
	
	/**
	 * Does nothing once the saver has been collected.
	 */
	static class RescheduleRunnable implements Runnable {
		WeakReference <EnergySaver> ref;
		
		public RescheduleRunnable(EnergySaver saver) {
			ref = new WeakReference <EnergySaver> (saver); 
		}
		
		public void run() {
			EnergySaver saver = ref.get();
			if (saver != null)
				saver.rescheduleEnergyNotification(true);
		}
	}
	private Runnable runBeforeResume;

	@SuppressWarnings("unused")
	void timeUpdated(Notification notification) {
		// A new best-guess time changes the computed value, so listeners are told with the
		// timeChanged reason.
		NotificationCenter.getDefaultCenter().postNotification(ENERGY_CHANGED_NOTIFICATION, this, Collections.singletonMap(ENERGY_CHANGED_REASON_KEY, ENERGY_CHANGED_REASON_TIME_CHANGED));
	}
}
