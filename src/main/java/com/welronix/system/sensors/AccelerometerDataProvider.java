/*
 * The contract shared by accelerometer sources: open starts readings, the getters report the
 * latest x, y and z, and close stops them; getFilteredDataProvider chains a filter on top.
 */
package com.welronix.system.sensors;

/**
 * Accelerometer readings in units of g, from {@link Accelerometer}. Readings arrive only while the
 * provider is open; close it when done so the sensor can be released.
 */
public interface AccelerometerDataProvider {
	public float getX();
	public float getY();
	public float getZ();

	/**
	 * The three axes as a new array {x, y, z}.
	 */
	public float[] getData();

	/**
	 * Writes x, y and z into the first three entries of writeTo.
	 */
	public void getData(float[] writeTo);

	/**
	 * Readings flow only between open and close, and isOpen reports which of the two states the
	 * provider is in.
	 */
	public void open();
	public void close();
	public boolean isOpen();

	/**
	 * A provider whose readings are this provider's readings passed through filter.
	 */
	public AccelerometerDataProvider getFilteredDataProvider(Filter filter);
}
