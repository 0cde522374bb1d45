/*
 * Describes a save: the app version that wrote it, the lowest version allowed to read it, the save
 * time and the device model. The no-argument constructor fills these for a save made now. toData
 * writes them as a property-list dictionary, and the byte constructor reads them back.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import android.os.Build;

import com.welronix.util.Dictionary;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

public class Metadata {
	public static final int CURRENT_APP_VERSION = 30000;
	public static final int MIN_APP_VERSION = 30000;

	public int appVersion;
	public int minAppVersion;

	public Date saveDate;
	public String savingDeviceName;

	public Metadata() {
		appVersion = CURRENT_APP_VERSION;
		minAppVersion = MIN_APP_VERSION;
		saveDate = new Date();
		savingDeviceName = Build.MODEL;
	}

	/**
	 * Data without a saveDate is rejected with IOException; a missing device name becomes unknown.
	 */
	public Metadata(byte[] metaData) throws IOException {
		PropertyList metaPL = new PropertyList(metaData);
		Dictionary metaDictionary = (Dictionary) metaPL.getRootObject();
		saveDate = metaDictionary.getDate("saveDate");
		if (saveDate == null) {
			throw new IOException("Invalid save data missing saveDate");
		}
		savingDeviceName = metaDictionary.getString("savingDeviceName",
				"unknown");
		appVersion = metaDictionary.getInt("appVersion");
		minAppVersion = metaDictionary.getInt("minAppVersion");
	}

	public byte[] toData() {
		Dictionary dict = new Dictionary();

		dict.put("saveDate", saveDate);
		dict.put("savingDeviceName", savingDeviceName);
		dict.put("appVersion", appVersion);
		dict.put("minAppVersion", minAppVersion);

		PropertyListWriter writer = new PropertyListWriter(dict);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			writer.writeToStream(baos);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return baos.toByteArray();

	}

}
