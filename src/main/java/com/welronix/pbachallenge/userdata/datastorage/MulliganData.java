package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;

import java.util.Date;

public class MulliganData extends ReflectionPLSavable {
	public Date lastBadThrowMulliganDate;

	public MulliganData() {
		super((PLStateLoader)null);
		// Date(0) keeps the field non-null for callers that read it.
		this.lastBadThrowMulliganDate = new Date(0); // placeholder so it is never null
	}

	public MulliganData(PLStateLoader loader) {
		super(loader);
		// Older saves may lack this field, so it falls back to the same placeholder.
		if (lastBadThrowMulliganDate == null){
			lastBadThrowMulliganDate = new Date(0); // placeholder so it is never null
		}
	}

}
