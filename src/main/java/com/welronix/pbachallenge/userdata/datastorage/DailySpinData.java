/*
 * Holds the daily spin progress as fields that the reflection-based base class saves and loads,
 * with the fields marked OptionalField allowed to be absent. hasNontrivialData reports whether any
 * field it checks has left its default, differsFrom compares all seven fields pairwise, and
 * validate only rejects negative counters.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.SecureValue;
import com.welronix.pbachallenge.userdata.saving.OptionalField;
import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.util.ObjectUtil;

import java.util.Date;

public class DailySpinData extends ReflectionPLSavable {

	public SecureValue spinCount;
	public boolean canSpinAgain;
	@OptionalField
	public Date lastSpunDay;
	public SecureValue consecutiveSpunDays;
	
	@OptionalField
	public boolean unlockedFourthLight;
	@OptionalField
	public Date unlockedFourthLightDate;
	@OptionalField
	public int daysThatAllAdsWereViewed;
	
	/**
	 * Only the two SecureValue counters need objects here; the other fields keep Java defaults of
	 * false, null and zero, which hasNontrivialData treats as trivial.
	 */
	public DailySpinData() {
		super((PLStateLoader)null);
		spinCount = new SecureValue();
		consecutiveSpunDays = new SecureValue();
	}
	
	public DailySpinData(PLStateLoader stateLoader) {
		super(stateLoader);
	}
	
	@Override
	public boolean hasNontrivialData() {
		return spinCount.get() > 0 || canSpinAgain || lastSpunDay != null 
		    || consecutiveSpunDays.get() > 0 || unlockedFourthLight || daysThatAllAdsWereViewed > 0;
	}
	
	public boolean differsFrom(DailySpinData other) {
		// The dates start as null, so they go through ObjectUtil.isEqual rather than calling
		// equals on them.
		return !spinCount.equals(other.spinCount) || canSpinAgain != other.canSpinAgain
				|| !ObjectUtil.isEqual(lastSpunDay, other.lastSpunDay) 
				|| !consecutiveSpunDays.equals(other.consecutiveSpunDays) 
				|| unlockedFourthLight != other.unlockedFourthLight 
				|| daysThatAllAdsWereViewed != other.daysThatAllAdsWereViewed
				|| !ObjectUtil.isEqual(unlockedFourthLightDate, other.unlockedFourthLightDate);
	}
	
	@Override
	public boolean validate() {
		// Booleans, dates and the ad-view day count are not checked; only the two counters must be
		// zero or more.
		return spinCount.get() >= 0 && consecutiveSpunDays.get() >= 0;
	}
}
