package com.welronix.ui.gl;

import com.welronix.system.ResourceLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a helper class for automatically detecting the best texture format to use based only on the filename.
 * If it can't find "thing.png" but finds "thing.ctx", it will use that.
 */
public class AutomaticTextureDataProvider {
	static List<String> EXTENSIONS = new ArrayList<String>();

	static {
		// The order of these is important; that's the order in which automaticName tries extensions.
		EXTENSIONS.add("ctx");
		EXTENSIONS.add("png");
		EXTENSIONS.add("jpg");
		EXTENSIONS.add("jpeg");
	}

	/**
	 * Creates a TextureDataProvider for the file found by {@link #automaticName(String)}, choosing
	 * {@link CompressedTextureDataProvider}, {@link JPEGTextureDataProvider} or {@link BitmapTextureDataProvider}
	 * based on its extension.
	 * 
	 * @param name the name of a file, with or without an extension.
	 * @param format The format to pass to the {@link BitmapTextureDataProvider#createWithName(String, BitmapTextureDataProvider.Format)} method.
	 * @return a TextureDataProvider, if there is a file that matches one of the supported extensions, or null if not.
	 */
	public static TextureDataProvider createWithName(String name, BitmapTextureDataProvider.Format format) {
		return createFromExtension(automaticName(name), format);
	}

	/**
	 * Figure out which filename to use for the given name.
	 * 
	 * @param name the name of a file, with or without an extension. If the named resource exists, this returns name.
	 * @return a file name that exists locally or remotely, or null if no matching file can be found.
	 */
	public static String automaticName(String name) {
		if (name == null) {
			return null;
		}
		ResourceLoader resourceLoader = ResourceLoader.getInstance();
		// A remote resource, or a local resource that exists, is returned unchanged without any
		// extension probing.
		if (resourceLoader.isRemoteResource(name) || resourceLoader.localResourceExists(name)) {
			return name;
		}

		int lastDot = name.lastIndexOf('.');
		String extension, baseName;
		// With no dot, an empty extension is not in the list, so probing starts at "ctx". For
		// example, "thing" tries thing.ctx, thing.png, thing.jpg and thing.jpeg.
		if (lastDot == -1) {
			baseName = name + ".";
			extension = "";
		} else {
			// The extension is lowercased for the lookup, but the base name keeps its case.
			// "a.PNG" resolves to "png" at index 1.
			extension = name.substring(lastDot + 1).toLowerCase();
			baseName = name.substring(0, lastDot + 1);
		}

		int extensionIndex = EXTENSIONS.indexOf(extension);
		int startIndex = extensionIndex < 0 ? 0 : extensionIndex;
		int maxTry = EXTENSIONS.size();
		// start after the given extension and wrap around back to it
		int tryIndex = (extensionIndex + 1) % maxTry;

		boolean isFirst = true;
		while (isFirst || tryIndex != startIndex) {
			name = baseName + EXTENSIONS.get(tryIndex);
			// Existence here is decided by fileNameForResourceNamed, not by the isRemoteResource
			// and localResourceExists checks used above.
			if (ResourceLoader.getInstance().fileNameForResourceNamed(name) != null) {
				return name;
			}
			tryIndex = (tryIndex + 1) % maxTry;
			isFirst = false;
		}
		return null;
	}

	private static TextureDataProvider createFromExtension(String name, BitmapTextureDataProvider.Format format) {
		if (name == null) {
			return null;
		}
		String lowercaseName = name.toLowerCase();
		if (lowercaseName.endsWith(".ctx")) {
			return CompressedTextureDataProvider.createWithName(name);
		}
		if (lowercaseName.endsWith(".jpg") || lowercaseName.endsWith(".jpeg")) {
			return JPEGTextureDataProvider.createWithName(name);
		}
		// Any name that isn't ctx or jpg/jpeg, including png and unknown extensions, goes to the
		// bitmap provider.
		return BitmapTextureDataProvider.createWithName(name, format);
	}
}
