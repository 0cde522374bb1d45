/*
 * Holds one animation's views and sequences, built from a property list resource and edited
 * through its methods. The constructor reads the file scale and image sizes, then hands each
 * sequence dictionary, this animation and the scale ratio to AnimationSequence. Views and
 * sequences live in insertion-ordered maps keyed by identifier and by name. Those keys must
 * therefore change only through changeViewIdentifier and renameSequence, which keep the maps and
 * every sequence in step.
 */
package com.welronix.ui.animation;

import com.welronix.system.ResourceLoader;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Font;
import com.welronix.util.Dictionary;
import com.welronix.util.PropertyList;
import com.welronix.util.Size;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A set of views and the named {@link AnimationSequence}s that play them, read from a {@code *.animation} resource.
 * <p>
 * The file is a binary property list whose root dictionary holds:
 * <ul>
 * <li>"scale" (real, default 1): the image scale the file was made at.</li>
 * <li>"images" (dictionary, optional): image name to {"w": real, "h": real}, the size a sprite showing that image
 * takes when its sequence keys no size.</li>
 * <li>"sequences" (array of dictionaries), each with "name" (string), "width" and "height" (reals), "duration"
 * (real, default the time of its last key frame), "loops" (boolean, default false) and "views": an array, in drawing
 * order, of dictionaries with "id" (string), "type" (string: SPRITE, ANIMATION_VIEW, LABEL or CUSTOM, read where the
 * id first appears), "config" (dictionary, optional: the static config) and "frames" (dictionary, optional): a
 * {@link AnimationSequence.Property} name to an array of key frames in time order, each {"time": real, "value": real,
 * integer or string, "map": array of reals (optional; makes the frame a curve, see
 * {@link AnimationSequence.KeyFrame.Type#CURVE})}.</li>
 * </ul>
 * Loading with smart scaling multiplies positions, sizes and image sizes by the requested scale over the file's scale.
 */
public class Animation {
	/**
	 * The requested scale under smart scaling, otherwise the file's own scale.
	 */
	private final float scale;
	/**
	 * Insertion order is kept so views and sequences come back in file order.
	 */
	private final LinkedHashMap<String, AnimatedViewInfo> views = new LinkedHashMap<String, AnimatedViewInfo>();
	private final LinkedHashMap<String, AnimationSequence> sequences = new LinkedHashMap<String, AnimationSequence>();
	private final HashMap<String, Size> imageSizes = new HashMap<String, Size>();

	private Animation(Dictionary root, boolean loadUsingSmartScaling, float scaleFactor) {
		float fileScale = root.getFloat("scale", 1);
		scale = loadUsingSmartScaling ? scaleFactor : fileScale;
		// Example: a file at scale 2 loaded with smart scaling at 1 gives a ratio of 0.5, so a
		// 100x40 image size is stored as 50x20; without smart scaling the ratio is 1.
		float ratio = scale / fileScale;
		Dictionary images = root.getDictionary("images", false);
		if (images != null) {
			for (String imageName : images.keySet()) {
				Size size = images.getSize(imageName);
				imageSizes.put(imageName, new Size(size.width * ratio, size.height * ratio));
			}
		}
		List<Dictionary> sequenceList = root.getList("sequences");
		if (sequenceList != null) {
			for (Dictionary sequenceData : sequenceList) {
				AnimationSequence sequence = new AnimationSequence(this, sequenceData, ratio);
				// Sequences with the same name replace each other and the later one wins, but it
				// keeps the first one's place in the order.
				sequences.put(sequence.getName(), sequence);
			}
		}
	}

	/**
	 * Loads the resource as the file gives it, without scaling.
	 */
	public static Animation load(String resourceName) {
		return load(resourceName, false);
	}

	public static Animation load(String resourceName, boolean loadUsingSmartScaling) {
		// Smart scaling targets the layout's default image scale.
		return load(resourceName, loadUsingSmartScaling, Layout.DEFAULT_IMAGE_SCALE);
	}

	/**
	 * Loads the named resource through the {@link ResourceLoader}, or returns null when there is no such resource.
	 */
	public static Animation load(String resourceName, boolean loadUsingSmartScaling, float scaleFactor) {
		InputStream input = ResourceLoader.getInstance().loadResourceNamed(resourceName);
		if (input == null) {
			return null;
		}
		try {
			return read(input, loadUsingSmartScaling, scaleFactor);
		} catch (IOException e) {
			throw new RuntimeException("Unable to read animation " + resourceName, e);
		}
	}

	static Animation read(InputStream input, boolean loadUsingSmartScaling, float scaleFactor) throws IOException {
		// The root must be a dictionary; anything else fails the cast.
		return new Animation((Dictionary) new PropertyList(input).getRootObject(), loadUsingSmartScaling, scaleFactor);
	}

	/**
	 * The image scale the positions and sizes are at.
	 */
	public float getScale() {
		return scale;
	}

	public AnimationSequence getSequence(String name) {
		return sequences.get(name);
	}

	/**
	 * The sequences in file order.
	 */
	public Collection<AnimationSequence> getSequences() {
		return Collections.unmodifiableCollection(sequences.values());
	}

	public void removeSequence(AnimationSequence sequence) {
		// Removes whatever sequence is stored under that name, even if it is a different object.
		sequences.remove(sequence.getName());
	}

	/**
	 * Gives the sequence a new name, replacing any sequence that had that name.
	 */
	public void renameSequence(AnimationSequence sequence, String name) {
		// Removed under the old name before renaming, since the key comes from getName; the
		// sequence moves to the end of the order.
		sequences.remove(sequence.getName());
		sequence.setName(name);
		sequences.put(name, sequence);
	}

	public AnimatedViewInfo getView(String identifier) {
		return views.get(identifier);
	}

	public Collection<AnimatedViewInfo> getViews() {
		return Collections.unmodifiableCollection(views.values());
	}

	/**
	 * Registers the view with the animation; false when the animation already has a view with its identifier. This
	 * adds it to no sequence.
	 */
	public boolean addView(AnimatedViewInfo view) {
		// Identifiers are unique, and a duplicate leaves the existing view in place.
		if (views.containsKey(view.getIdentifier())) {
			return false;
		}
		views.put(view.getIdentifier(), view);
		return true;
	}

	/**
	 * Takes the view out of the animation and every sequence. A null view is ignored.
	 */
	public void removeView(AnimatedViewInfo view) {
		if (view != null) {
			views.remove(view.getIdentifier());
			for (AnimationSequence sequence : sequences.values()) {
				sequence.removeView(view);
			}
		}
	}

	/**
	 * The new identifier is checked before anything changes, so a clash leaves the view and the
	 * map as they were; renaming a view to its current identifier also counts as a clash. Every
	 * sequence then gets viewChanged.
	 */
	void changeViewIdentifier(AnimatedViewInfo view, String newIdentifier) {
		if (views.containsKey(newIdentifier)) {
			throw new IllegalArgumentException("Duplicate identifier: " + newIdentifier);
		}
		views.remove(view.getIdentifier());
		view.setPrimitiveIdentifier(newIdentifier);
		views.put(newIdentifier, view);
		for (AnimationSequence sequence : sequences.values()) {
			sequence.viewChanged(view);
		}
	}

	void changeTypeOfView(AnimatedViewInfo view, AnimatedViewInfo.Type type) {
		// Every sequence gets viewChanged after the type is set, as with identifiers.
		view.setPrimitiveType(type);
		for (AnimationSequence sequence : sequences.values()) {
			sequence.viewChanged(view);
		}
	}

	public boolean hasImageSize(String imageName) {
		return imageSizes.containsKey(imageName);
	}

	/**
	 * The size recorded for the image, or null.
	 */
	public Size getImageSize(String imageName) {
		return imageSizes.get(imageName);
	}

	/**
	 * Records a copy of the size for the image; a null size forgets it.
	 */
	public void setImageSize(Size size, String imageName) {
		if (size == null) {
			imageSizes.remove(imageName);
		} else {
			// Stores a copy so later changes to the caller's Size do not alter the record.
			imageSizes.put(imageName, new Size(size.width, size.height));
		}
	}

	/**
	 * The font of a layout font file name, "font_&lt;face&gt;_&lt;size&gt;.bfnt", or null when the layout has no such
	 * font.
	 */
	public Font getFontNamed(String fontName) {
		// Example: "font_Sans_12.bfnt" loses ".bfnt", the last underscore splits off size 12, and
		// the "font_" prefix is dropped to give face "Sans". A size part that is not a number
		// returns null before any lookup, and a name without an underscore returns null.
		String name = fontName.endsWith(".bfnt") ? fontName.substring(0, fontName.length() - 5) : fontName;
		int underscore = name.lastIndexOf('_');
		float size;
		try {
			size = Float.parseFloat(name.substring(underscore + 1));
		} catch (NumberFormatException e) {
			return null;
		}
		// The prefix is dropped only when a face follows it, so "font_12" keeps "font" as the
		// face.
		return underscore < 0 ? null : Font.getFont(name.substring(name.startsWith("font_") && underscore > 5 ? 5 : 0, underscore), size, false);
	}

	/**
	 * Stretches every sequence by the deltas, as {@link AnimationSequence} describes for each view.
	 */
	public void stretchAnimation(float deltaWidth, float deltaHeight) {
		// Each sequence stretches itself, and the animation keeps no record of the deltas.
		for (AnimationSequence sequence : sequences.values()) {
			sequence.stretch(deltaWidth, deltaHeight);
		}
	}
}
