/*
 * Remembers which promo codes were used, by hash value, in a list that may be absent from saved
 * data.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.saving.OptionalField;
import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

public class PromoCodesData extends ReflectionPLSavable {
	/**
	 * @uml.property  name="usedCodes"
	 */
	@OptionalField
	private List<Integer> usedCodes;

	public PromoCodesData() {
		super((PLStateLoader)null);
		usedCodes = new ArrayList<Integer>();
	}
	
	public PromoCodesData(PLStateLoader loader) {
		super(loader);
	}
	
	/**
	 * Linear search of the list. AddCode does not check for duplicates, so the same hash can
	 * appear more than once.
	 */
	public Boolean CheckIfCodeHasBeenUsed(int codeHashValue) {
		return (usedCodes.indexOf(codeHashValue) > -1);
	}
	
	public void AddCode(int codeHashValue) {
		usedCodes.add(codeHashValue);
	}

	/**
	 * Null-safe, unlike the check and add methods, which need the list that validate checks for.
	 */
	public boolean hasNontrivialData() {
		return usedCodes != null && usedCodes.size() > 0;
	}

	public boolean differsFrom(PromoCodesData other) {
		if (!ObjectUtil.isEqual(usedCodes, other.usedCodes)) {
			return true;
		} else {
			return false;
		}
	
	}

	public boolean validate() {
		return usedCodes != null;
	}
}
