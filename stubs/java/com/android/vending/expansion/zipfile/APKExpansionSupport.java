// Stand-in for the APK expansion zip library: finds the app's expansion files (main and patch) in
// its obb folder.
package com.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public final class APKExpansionSupport
{
	private APKExpansionSupport()
	{
	}

	/**
	 * Null when neither file exists. A version of 0 or less means there is no such file.
	 */
	public static ZipResourceFile getAPKExpansionZipFile(Context context, int mainVersion, int patchVersion) throws IOException
	{
		ArrayList<File> files = new ArrayList<File>();
		addFile(files, context, "main", mainVersion);
		addFile(files, context, "patch", patchVersion);
		if (files.isEmpty())
			return null;
		return new ZipResourceFile(files);
	}

	private static void addFile(ArrayList<File> files, Context context, String kind, int version)
	{
		if (version <= 0)
			return;
		// The library looks under external storage's Android/obb/<package> folder; this stub asks
		// getObbDir instead.
		File file = new File(context.getObbDir(), kind + "." + version + "." + context.getPackageName() + ".obb");
		if (file.isFile())
			files.add(file);
	}
}
