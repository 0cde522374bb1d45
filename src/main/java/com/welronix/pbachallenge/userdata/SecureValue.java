/*
 * Stores an int as 0x7F minus the value and converts it back on read, so saveState writes, and
 * equals and hashCode compare, only the stored form.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

public class SecureValue implements PLSavable {
	private Integer raw;

	/**
	 * For example, set(10) stores 117, and get() returns 127 minus 117, which gives 10 again.
	 */
	public int get() {
		return 0x7F - raw;
	}

	public void set(int value) {
		raw = 0x7F - value;
	}

	public SecureValue() {
		set(0);
	}

	public SecureValue(int value) {
		set(value);
	}

	/**
	 * Reads the stored form directly, with no conversion, matching what saveState writes.
	 */
	public SecureValue(PLStateLoader loader) {
		raw = loader.getInt("raw");
	}

	public void saveState(PLStateSaver saver) throws StateSaverException {
		saver.put("raw", raw);
	}

	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof SecureValue ? raw.equals(((SecureValue) other).raw) : false;
	}

	@Override
	public int hashCode() {
		return raw.hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(get());
	}
	
	public void add(int modifier) {
		set(get() + modifier);
	}

}
