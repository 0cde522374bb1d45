/*
 * Tracks an energy meter that refills over time: only the stored energy and the time it was last
 * set are saved, and the current value is computed on each read from the elapsed time. The max and
 * the regeneration rate are NonSerialized and start at 1.0 in every instance. Each setter posts
 * ENERGY_CHANGED_NOTIFICATION on the default NotificationCenter with this object.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.saving.NonSerialized;
import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.util.NotificationCenter;

public class EnergyData extends ReflectionPLSavable {
	public static final String ENERGY_CHANGED_NOTIFICATION = "EnergyDataChanged";
	
	@NonSerialized
	private float maxEnergy = 1.0f;
	@NonSerialized
	private float energyPerSecond = 1.0f/1.0f;
	
	private float energy;
	private long timestamp;
	
	public EnergyData() {
		super((PLStateLoader)null);
	}
	
	public EnergyData(PLStateLoader stateLoader) {
		super(stateLoader);
	}
	
	private float getEnergyWithRegeneration() {
		long now = TimeUtils.bestGuessCurrentTimestamp();
		float ret = energy;
		// The elapsed time is scaled by .001 to get seconds from milliseconds; e.g. energy 0.2,
		// rate 0.01 per second and 30000 elapsed gives 0.2 + 0.01 * 30000 * .001 = 0.5, then
		// clamped to the range 0 to maxEnergy.
		ret += energyPerSecond * (now-timestamp)*.001f;
		return clamp(ret);
	}
	private float clamp(float value)
	{
		if (value < 0) {
			value = 0;
		} else if (value > maxEnergy) {
			value = maxEnergy;
		}
		return value;
	}
	
	public float getEnergy() {
		return getEnergyWithRegeneration();
	}
	
	public void setEnergy(float newValue)
	{
		// Setting the timestamp together with the value restarts regeneration from now, so any
		// regeneration earned before this call is dropped unless the caller passes it in.
		energy = clamp(newValue);
		timestamp = TimeUtils.bestGuessCurrentTimestamp();
		NotificationCenter.getDefaultCenter().postNotification(ENERGY_CHANGED_NOTIFICATION, this);
	}
	
	public void setMaxEnergy(float newMax)
	{
		// The stored energy is not reclamped here; a lower max only takes effect through clamp on
		// the next read.
		maxEnergy = newMax;
		NotificationCenter.getDefaultCenter().postNotification(ENERGY_CHANGED_NOTIFICATION, this);
	}
	public float getMaxEnergy()
	{
		return maxEnergy;
	}
	
	public void setEnergyRegenerationRate(float newRate) {
		energyPerSecond = newRate;
		NotificationCenter.getDefaultCenter().postNotification(ENERGY_CHANGED_NOTIFICATION, this);
	}
	public float getEnergyRegenerationRate()
	{
		return energyPerSecond;
	}
	public boolean differsFrom(EnergyData other) {
		// Only the saved pair is compared; max and rate are left out.
		return timestamp != other.timestamp || energy != other.energy;
	}
	@Override
	public boolean hasNontrivialData() {
		// A timestamp of zero means setEnergy was never called on this data.
		return timestamp != 0;
	}
	@Override
	public boolean validate() {
		return true;
	}
	
	
}
