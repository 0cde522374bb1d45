/*
 * Holds the key frames of one named sequence of an animation and plays them onto live views. The
 * constructor reads a sequence dictionary into per-view, per-property frame lists that insert
 * keeps sorted by time. The getters turn those lists into values at a given time, interpolating
 * floats and holding the last frame for the other kinds. AnimationViewContext drives one View from
 * those getters: setTime or update moves its clock, apply pushes the values in a fixed order, and
 * each action frame runs once until reset. Editing methods change the lists or the view list and
 * post a notification through the default NotificationCenter, carrying this sequence and the
 * affected view, or null for all views.
 */
package com.welronix.ui.animation;

import com.welronix.ui.Font;
import com.welronix.ui.View;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Label;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Dictionary;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * A named timeline of an {@link Animation}: the views it shows, in drawing order, each with a static config and key
 * frames per {@link Property}. Float properties are interpolated between key frames; int, string and action
 * properties hold the value of the last key frame at or before the time. Before the first key frame the first
 * frame's value holds, after the last the last one's.
 */
public class AnimationSequence {
	/**
	 * The map of a linear key frame: progress taken as is.
	 */
	public static final float[] LINEAR_MAP = { 0, 1 };

	/**
	 * Notification names passed to post; every post carries this sequence as sender and a map from
	 * VIEW_KEY to the view concerned.
	 */
	static final String KEYFRAMES_CHANGED = "CSAnimationSequenceKeyframesChanged";
	static final String VIEWS_CHANGED = "CSAnimationSequenceViewsChanged";
	static final String STATIC_CONFIG_CHANGED = "CSAnimationSequenceStaticConfigChanged";
	static final String VIEW_KEY = "CSAnimationSequenceView";

	/**
	 * One key frame. The frame's type and map shape the way the value moves from this frame to the next one.
	 */
	public static class KeyFrame {
		public static enum Type {
			/** The value moves at an even pace to the next frame. */
			LINEAR,
			/**
			 * The progress towards the next frame goes through the map: samples of the mapped progress at evenly
			 * spaced points from 0 to 1, joined linearly.
			 */
			CURVE
		}

		public float value;
		public Type type = Type.LINEAR;
		/**
		 * A shared default array. A frame read from data gets its own array, while the copy
		 * constructor shares the source's array rather than cloning it.
		 */
		public float[] map = LINEAR_MAP;
		/**
		 * Set only by the copy constructor or while reading data, before insert places the frame;
		 * insert orders and replaces frames by this value.
		 */
		float time;
		/** The value of string and action frames. */
		Object object;

		public KeyFrame(float value) {
			this.value = value;
		}

		/**
		 * Copies a frame to a new time; addKeyFrame stores such a copy, so later changes to the
		 * caller's frame do not reach the sequence.
		 */
		KeyFrame(float time, KeyFrame source) {
			this.time = time;
			value = source.value;
			type = source.type;
			map = source.map;
			object = source.object;
		}

		/**
		 * Maps the fraction of the way from this frame to the next, 0 to 1. Example: map {0, 0.25,
		 * 1} at progress 0.75 gives position 1.5, index 1, and 0.25 + 0.75 * 0.5 = 0.625. At
		 * progress 1 the index is capped at length - 2, so the last sample is read without going
		 * past the array. A map of fewer than two samples acts as linear.
		 */
		float progress(float progress) {
			if (type == Type.LINEAR || map.length < 2) {
				return progress;
			}
			float position = progress * (map.length - 1);
			int index = Math.min((int) position, map.length - 2);
			return map[index] + (map[index + 1] - map[index]) * (position - index);
		}
	}

	/**
	 * Each property carries its value kind and the float returned when a view has no key frames
	 * for it; int properties truncate both that default and their frame values.
	 */
	public static enum Property {
		POSITION_X(Type.FLOAT, 0),
		POSITION_Y(Type.FLOAT, 0),
		SIZE_X(Type.FLOAT, 0),
		SIZE_Y(Type.FLOAT, 0),
		SCALE_X(Type.FLOAT, 1),
		SCALE_Y(Type.FLOAT, 1),
		/** In radians. */
		ROTATION(Type.FLOAT, 0),
		COLOR_RED(Type.FLOAT, 1),
		COLOR_GREEN(Type.FLOAT, 1),
		COLOR_BLUE(Type.FLOAT, 1),
		COLOR_ALPHA(Type.FLOAT, 1),
		/** Fraction of the size, as {@link View#setAnchorPoint(float, float)}. */
		ANCHOR_X(Type.FLOAT, 0),
		ANCHOR_Y(Type.FLOAT, 0),
		IMAGE_NAME(Type.STRING, 0),
		/** Ordinal of {@link ImageView.DrawMode}. */
		IMAGE_DISPLAY_MODE(Type.INT, 0),
		EDGE_INSETS_TOP(Type.FLOAT, 0),
		EDGE_INSETS_LEFT(Type.FLOAT, 0),
		EDGE_INSETS_BOTTOM(Type.FLOAT, 0),
		EDGE_INSETS_RIGHT(Type.FLOAT, 0),
		/** A font file name, as {@link Animation#getFontNamed(String)}. */
		FONT_NAME(Type.STRING, 0),
		TRACKING(Type.FLOAT, 0),
		/** Value of {@link AnchorAlignment#getAlignment(int)}. */
		ALIGNMENT(Type.INT, 0),
		/** Non-zero wraps. */
		WRAPPING(Type.INT, 0),
		TEXT(Type.STRING, 0),
		/** The sequence a nested animation view plays. */
		SEQUENCE_NAME(Type.STRING, 0),
		/** Non-zero clips. */
		CLIPPING(Type.INT, 0),
		/** {@link AnimationSequenceAction}s, run as playback reaches their time. */
		ACTIONS(Type.ACTION, 0);

		public static enum Type {
			FLOAT,
			INT,
			STRING,
			ACTION
		}

		private final Type type;
		private final float defaultValue;

		private Property(Type type, float defaultValue) {
			this.type = type;
			this.defaultValue = defaultValue;
		}

		public Type getType() {
			return type;
		}
	}

	/**
	 * The value of an {@link Property#ACTIONS} key frame.
	 */
	public static interface AnimationSequenceAction {
		public void run(AnimationSequence sequence, AnimatedViewInfo view, View animatedView);
	}

	/**
	 * Plays one view of a sequence: applies the sequence's values at its time to the view and runs the action key
	 * frames that playback reaches.
	 */
	public static class AnimationViewContext {
		final AnimatedViewInfo animatedView;
		final View csView;
		private final AnimationSequence sequence;
		/**
		 * A reused view still carries the values of the sequence it showed before, so on its first application the
		 * properties this sequence does not key are put back to their defaults.
		 */
		private boolean resetUnkeyed;
		/**
		 * The clock of this view in sequence time; update adds to it and apply reads every value
		 * at it.
		 */
		private float time;
		/**
		 * Action frames already run since the last setTime or reset. They are compared by
		 * identity, since KeyFrame does not override equals, so a frame rewritten by an edit is a
		 * new object and counts as not yet run.
		 */
		private final HashSet<KeyFrame> actionsDone = new HashSet<KeyFrame>();
		/**
		 * The last string or int value handed to the view, indexed by property ordinal, so that
		 * setters such as setImageName or setText are called only on change; all slots start null.
		 */
		private final Object[] applied = new Object[Property.values().length];

		/**
		 * With isNew false, the first apply writes defaults for unkeyed anchor, scale, rotation,
		 * color and position.
		 */
		public AnimationViewContext(AnimatedViewInfo animatedView, View csView, AnimationSequence sequence, boolean isNew) {
			this.animatedView = animatedView;
			this.csView = csView;
			this.sequence = sequence;
			resetUnkeyed = !isNew;
		}

		/**
		 * Jumps to the time. Action frames before it are skipped; frames at or after it run as playback reaches them.
		 */
		public void setTime(float newTime) {
			time = newTime;
			actionsDone.clear();
			List<KeyFrame> actions = sequence.getFrames(animatedView, Property.ACTIONS);
			if (actions != null) {
				for (KeyFrame frame : actions) {
					// A frame exactly at the new time stays pending, so it runs on the next
					// update.
					if (frame.time < newTime) {
						actionsDone.add(frame);
					}
				}
			}
			// Applies values but runs no action; actions run only from update.
			apply();
		}

		/**
		 * Advances by dt, then runs every action frame at or before the new time that has not run yet.
		 */
		public void update(float dt) {
			time += dt;
			// Values are applied before actions run, so an action sees the view already at the new
			// time.
			apply();
			List<KeyFrame> actions = sequence.getFrames(animatedView, Property.ACTIONS);
			if (actions != null) {
				// A copy, because an action may change the sequence's frames.
				for (KeyFrame frame : new ArrayList<KeyFrame>(actions)) {
					// add returns false for a frame already run, so each frame runs once per loop.
					// A large dt runs every frame it passes, in time order.
					if (frame.time <= time && actionsDone.add(frame)) {
						((AnimationSequenceAction) frame.object).run(sequence, animatedView, csView);
					}
				}
			}
		}

		/**
		 * Back to the start for another loop; every action frame runs again.
		 */
		public void reset() {
			// Applies nothing; the next update or setTime applies values at the new time.
			time = 0;
			actionsDone.clear();
		}

		private boolean keyed(Property property) {
			// A missing list and an emptied one both count as unkeyed.
			return sequence.getCountOfKeyFrames(animatedView, property) > 0;
		}

		private boolean keyed(Property first, Property second) {
			// Also true while resetUnkeyed is set, so the pair is written once with defaults even
			// when unkeyed; the single-property keyed form does not do this.
			return resetUnkeyed || keyed(first) || keyed(second);
		}

		private float get(Property property) {
			return sequence.getFloatProperty(animatedView, property, time);
		}

		/**
		 * Tells whether a string or int value differs from the one last applied, and records it.
		 */
		private boolean changed(Property property, Object value) {
			Object old = applied[property.ordinal()];
			applied[property.ordinal()] = value;
			// The first call for a property returns true for any non-null value, because the slot
			// starts null; null after null reports no change.
			return value == null ? old != null : !value.equals(old);
		}

		private void apply() {
			View view = csView;
			// The anchor goes first: setting it keeps the view in place by moving its position, which the
			// position below then overrides.
			if (keyed(Property.ANCHOR_X, Property.ANCHOR_Y)) {
				view.setAnchorPoint(get(Property.ANCHOR_X), get(Property.ANCHOR_Y));
			}
			if (keyed(Property.SCALE_X, Property.SCALE_Y)) {
				view.setScale(get(Property.SCALE_X), get(Property.SCALE_Y));
			}
			if (resetUnkeyed || keyed(Property.ROTATION)) {
				view.setRotation(get(Property.ROTATION));
			}
			if (keyed(Property.COLOR_RED, Property.COLOR_GREEN) || keyed(Property.COLOR_BLUE, Property.COLOR_ALPHA)) {
				view.setColor(get(Property.COLOR_RED), get(Property.COLOR_GREEN), get(Property.COLOR_BLUE), get(Property.COLOR_ALPHA));
			}
			// The image goes before the size: setting an image resizes a view that crops to it.
			if (view instanceof ImageView) {
				applyImage((ImageView) view);
			}
			// A sprite is always sized, so with no size keyed it takes the image's size from
			// getFloatProperty. Other views keep their current width and height when only position
			// is keyed.
			boolean sized = keyed(Property.SIZE_X) || keyed(Property.SIZE_Y) || animatedView.getType() == AnimatedViewInfo.Type.SPRITE;
			if (sized || keyed(Property.POSITION_X, Property.POSITION_Y)) {
				view.setPositionAndSize(get(Property.POSITION_X), get(Property.POSITION_Y),
						sized ? get(Property.SIZE_X) : view.getWidth(), sized ? get(Property.SIZE_Y) : view.getHeight());
			}
			// Clipping, display mode and the label settings stay as they are when unkeyed, even on
			// a reused view.
			if (keyed(Property.CLIPPING)) {
				view.setClippingEnabled(sequence.getIntProperty(animatedView, Property.CLIPPING, time) != 0);
			}
			if (view instanceof Label) {
				applyLabel((Label) view);
			} else if (view instanceof AnimationView && keyed(Property.SEQUENCE_NAME)) {
				applySequenceName((AnimationView) view);
			}
			// Cleared after the first pass, so later passes write only keyed properties.
			resetUnkeyed = false;
		}

		private void applyImage(ImageView imageView) {
			CharSequence imageName = sequence.getStringProperty(animatedView, Property.IMAGE_NAME, time);
			// A null name means no image frames, and the view keeps its current image.
			if (imageName != null && changed(Property.IMAGE_NAME, imageName.toString())) {
				imageView.setImageName(imageName.toString());
			}
			if (keyed(Property.IMAGE_DISPLAY_MODE)) {
				int mode = sequence.getIntProperty(animatedView, Property.IMAGE_DISPLAY_MODE, time);
				if (changed(Property.IMAGE_DISPLAY_MODE, mode)) {
					imageView.setDrawMode(ImageView.DrawMode.values()[mode]);
				}
			}
			if (keyed(Property.EDGE_INSETS_TOP) || keyed(Property.EDGE_INSETS_LEFT) || keyed(Property.EDGE_INSETS_BOTTOM) || keyed(Property.EDGE_INSETS_RIGHT)) {
				imageView.setEdgeInsets(get(Property.EDGE_INSETS_TOP), get(Property.EDGE_INSETS_LEFT), get(Property.EDGE_INSETS_BOTTOM), get(Property.EDGE_INSETS_RIGHT));
			}
		}

		private void applyLabel(Label label) {
			CharSequence fontName = sequence.getStringProperty(animatedView, Property.FONT_NAME, time);
			if (fontName != null && changed(Property.FONT_NAME, fontName.toString())) {
				// The name is recorded before the lookup, so an unknown font is not looked up
				// again until the name changes.
				Font font = sequence.getAnimation().getFontNamed(fontName.toString());
				if (font != null) {
					label.setFont(font);
				}
			}
			// The boxed tracking value is compared with equals, so an unchanged float skips
			// setTracking.
			if (keyed(Property.TRACKING) && changed(Property.TRACKING, get(Property.TRACKING))) {
				label.setTracking(get(Property.TRACKING));
			}
			if (keyed(Property.ALIGNMENT)) {
				int alignment = sequence.getIntProperty(animatedView, Property.ALIGNMENT, time);
				if (changed(Property.ALIGNMENT, alignment)) {
					label.setAlignment(AnchorAlignment.getAlignment(alignment));
				}
			}
			if (keyed(Property.WRAPPING)) {
				label.setWraps(sequence.getIntProperty(animatedView, Property.WRAPPING, time) != 0);
			}
			// With no text frames the label keeps the text it already shows.
			CharSequence text = sequence.getStringProperty(animatedView, Property.TEXT, time);
			if (text != null && changed(Property.TEXT, text)) {
				label.setText(text);
			}
		}

		/**
		 * A nested view of this animation plays a sequence of this animation; any other animation view plays one of
		 * the animation it already shows, and waits until it shows one. A null name (RewardView keys one) empties it; a
		 * key frame written anew restarts it, even with the name it shows (RewardView plays "levelUp" twice in a row).
		 */
		private void applySequenceName(AnimationView animationView) {
			Animation animation;
			if (animatedView.getType() == AnimatedViewInfo.Type.ANIMATION_VIEW) {
				animation = sequence.getAnimation();
			} else {
				animation = animationView.getSequence() == null ? null : animationView.getSequence().getAnimation();
			}
			CharSequence name = sequence.getStringProperty(animatedView, Property.SEQUENCE_NAME, time);
			// Before the first key time this is the first frame, so the recorded pair names the
			// frame whose value is showing.
			KeyFrame frame = sequence.frameAtOrBefore(animatedView, Property.SEQUENCE_NAME, time);
			// With no animation found, changed is never evaluated and nothing is recorded, so the
			// next apply tries again. The list compares the frame by identity, which is how a
			// rewritten frame counts as a change.
			if (animation != null && changed(Property.SEQUENCE_NAME, Arrays.asList(frame, name == null ? null : name.toString()))) {
				AnimationSequence next = name == null ? null : animation.getSequence(name.toString());
				// The same sequence is rewound rather than set again.
				if (next != null && next == animationView.getSequence()) {
					animationView.setCurrentTime(0);
				} else if (next != null || name == null) {
					animationView.setSequence(next);
				}
			}
		}
	}

	private final Animation animation;
	private String name;
	private float width;
	private float height;
	private final float duration;
	private final boolean loops;
	/**
	 * Drawing order, changed by addView, copyView, moveView and removeView.
	 */
	private final ArrayList<AnimatedViewInfo> views = new ArrayList<AnimatedViewInfo>();
	/**
	 * May hold null after copyView from a view without config or after setStaticConfig with null.
	 */
	private final HashMap<AnimatedViewInfo, Dictionary> staticConfigs = new HashMap<AnimatedViewInfo, Dictionary>();
	/**
	 * Per view and property, key frames sorted by ascending time with at most one frame per time.
	 * insert keeps this, and getFloatProperty relies on it for a nonzero time gap between
	 * neighbouring frames.
	 */
	private final HashMap<AnimatedViewInfo, EnumMap<Property, ArrayList<KeyFrame>>> frames = new HashMap<AnimatedViewInfo, EnumMap<Property, ArrayList<KeyFrame>>>();

	/**
	 * Reads one entry of the file's "sequences" (see {@link Animation}). Position and size values are multiplied by
	 * scale.
	 */
	AnimationSequence(Animation animation, Dictionary data, float scale) {
		this.animation = animation;
		name = data.getString("name");
		// Width and height are scaled here, as are the geometry frames below; anchors, scales and
		// other values are not.
		width = data.getFloat("width") * scale;
		height = data.getFloat("height") * scale;
		loops = data.getBoolean("loops");
		float lastTime = 0;
		List<Dictionary> viewList = data.getList("views");
		if (viewList != null) {
			for (Dictionary viewData : viewList) {
				String identifier = viewData.getString("id");
				// A view the animation already knows by this identifier is shared; otherwise a new
				// one is made from the type name, and Type.valueOf throws on a name it does not
				// know.
				AnimatedViewInfo view = animation.getView(identifier);
				if (view == null) {
					view = new AnimatedViewInfo(animation, identifier, AnimatedViewInfo.Type.valueOf(viewData.getString("type")));
				}
				views.add(view);
				Dictionary config = viewData.getDictionary("config", false);
				// Every listed view gets a config, which is empty when the data has none.
				staticConfigs.put(view, config != null ? config : new Dictionary());
				Dictionary frameData = viewData.getDictionary("frames", false);
				if (frameData == null) {
					continue;
				}
				for (String propertyName : frameData.keySet()) {
					// valueOf throws IllegalArgumentException for a name not in the enum, which
					// fails the whole read.
					Property property = Property.valueOf(propertyName);
					boolean geometry = property == Property.POSITION_X || property == Property.POSITION_Y || property == Property.SIZE_X || property == Property.SIZE_Y;
					List<Dictionary> frameList = frameData.getList(propertyName);
					for (Dictionary entry : frameList) {
						Object value = entry.get("value");
						// Every frame gets a float value, 0 when the value does not convert;
						// string frames also keep the text in object.
						KeyFrame frame = new KeyFrame(PropertyListFetcher.convertToFloat(value, 0) * (geometry ? scale : 1));
						frame.time = entry.getFloat("time");
						if (property.getType() == Property.Type.STRING) {
							frame.object = PropertyListFetcher.convertToString(value, null);
						}
						List<Object> map = entry.getList("map");
						// Any map makes the frame a curve; progress still treats a map of under
						// two samples as linear.
						if (map != null) {
							frame.type = KeyFrame.Type.CURVE;
							frame.map = new float[map.size()];
							for (int i = 0; i < map.size(); i++) {
								frame.map[i] = PropertyListFetcher.convertToFloat(map.get(i), 0);
							}
						}
						// insert sorts frames as they arrive, so the data need not list them in
						// time order; a later entry at the same time replaces an earlier one.
						insert(view, property, frame);
						lastTime = Math.max(lastTime, frame.time);
					}
				}
			}
		}
		// Without an explicit duration, the sequence lasts until its latest key frame, or 0 when
		// there is none.
		duration = data.getFloat("duration", lastTime);
	}

	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	public Animation getAnimation() {
		return animation;
	}

	public float getDuration() {
		return duration;
	}

	public boolean getLoops() {
		return loops;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public Size getSize(Size sizeToReuse) {
		// Fills and returns sizeToReuse when given, avoiding an allocation.
		Size size = sizeToReuse != null ? sizeToReuse : new Size();
		size.width = width;
		size.height = height;
		return size;
	}

	public void setSize(Size size) {
		// Posts nothing and moves no frames; stretch is the method that also moves views.
		width = size.width;
		height = size.height;
	}

	/**
	 * The views in drawing order.
	 */
	public List<AnimatedViewInfo> getViews() {
		// A read-only view of the live list, so it reflects later changes.
		return Collections.unmodifiableList(views);
	}

	/**
	 * The animation's view with this identifier, or null when this sequence does not show it.
	 */
	public AnimatedViewInfo getView(String identifier) {
		AnimatedViewInfo view = animation.getView(identifier);
		// Both checks matter, since the animation may know views this sequence does not show.
		return view != null && views.contains(view) ? view : null;
	}

	/**
	 * Adds a view of the animation on top of the others.
	 */
	public void addView(AnimatedViewInfo view) {
		// A view already shown is not moved, and nothing is posted.
		if (!views.contains(view)) {
			views.add(view);
			post(VIEWS_CHANGED, view);
		}
	}

	/**
	 * Takes the view, its key frames and its static config out of this sequence. A view it does not show is ignored.
	 */
	public void removeView(AnimatedViewInfo view) {
		if (views.remove(view)) {
			frames.remove(view);
			staticConfigs.remove(view);
			post(VIEWS_CHANGED, view);
		}
	}

	/**
	 * Gives the view "to" copies of the key frames and static config of "from", adding it on top when this sequence
	 * does not show it yet.
	 */
	public void copyView(AnimatedViewInfo from, AnimatedViewInfo to) {
		if (!views.contains(to)) {
			// Unlike addView, a view already shown stays where it is, but its frames and config
			// are replaced.
			views.add(to);
		}
		EnumMap<Property, ArrayList<KeyFrame>> copies = new EnumMap<Property, ArrayList<KeyFrame>>(Property.class);
		EnumMap<Property, ArrayList<KeyFrame>> originals = frames.get(from);
		if (originals != null) {
			for (Map.Entry<Property, ArrayList<KeyFrame>> entry : originals.entrySet()) {
				ArrayList<KeyFrame> list = new ArrayList<KeyFrame>();
				for (KeyFrame frame : entry.getValue()) {
					// Each frame is copied, so editing one view's frames leaves the other's alone;
					// map arrays stay shared.
					list.add(new KeyFrame(frame.time, frame));
				}
				copies.put(entry.getKey(), list);
			}
		}
		frames.put(to, copies);
		Dictionary config = staticConfigs.get(from);
		// A missing config stays null rather than becoming empty.
		staticConfigs.put(to, config != null ? new Dictionary(config) : null);
		post(VIEWS_CHANGED, to);
	}

	/**
	 * Moves the view at index "from" of the drawing order to index "to".
	 */
	public void moveView(int from, int to) {
		// Removal happens first, so "to" indexes the shortened list: [a, b, c] with moveView(0, 2)
		// becomes [b, c] and then [b, c, a]. An index out of range throws from ArrayList.
		views.add(to, views.remove(from));
		post(VIEWS_CHANGED, null);
	}

	/**
	 * The view's static config in this sequence, or null when it has none. The dictionary itself is returned;
	 * changes to it reach views only through {@link #setStaticConfig(Dictionary, AnimatedViewInfo)}.
	 */
	public Dictionary getStaticConfig(AnimatedViewInfo view) {
		return staticConfigs.get(view);
	}

	public void setStaticConfig(Dictionary config, AnimatedViewInfo view) {
		staticConfigs.put(view, config);
		post(STATIC_CONFIG_CHANGED, view);
	}

	/**
	 * Adds a copy of the frame at the time, replacing any frame already there.
	 */
	public void addKeyFrame(AnimatedViewInfo view, Property property, float time, KeyFrame frame) {
		// The copy takes its time from the argument, not from the frame passed in.
		insert(view, property, new KeyFrame(time, frame));
		post(KEYFRAMES_CHANGED, view);
	}

	public void addKeyFrame(AnimatedViewInfo view, Property property, float time, int value) {
		addKeyFrame(view, property, time, new KeyFrame(value));
	}

	public void addKeyFrame(AnimatedViewInfo view, Property property, float time, CharSequence value) {
		addObjectFrame(view, property, time, value);
	}

	public void addKeyFrame(AnimatedViewInfo view, Property property, float time, AnimationSequenceAction action) {
		addObjectFrame(view, property, time, action);
	}

	private void addObjectFrame(AnimatedViewInfo view, Property property, float time, Object value) {
		// String and action frames keep a value of 0; only object carries their content.
		KeyFrame frame = new KeyFrame(0);
		frame.object = value;
		addKeyFrame(view, property, time, frame);
	}

	/**
	 * Changes the value of the frame at the time, keeping its type and map, or adds a linear frame when there is none.
	 */
	public void setProperty(AnimatedViewInfo view, Property property, float time, float value) {
		// frameAt matches times exactly, so a time that differs by rounding adds a new frame
		// beside the old one.
		KeyFrame frame = frameAt(view, property, time);
		if (frame == null) {
			addKeyFrame(view, property, time, new KeyFrame(value));
		} else {
			frame.value = value;
			post(KEYFRAMES_CHANGED, view);
		}
	}

	public void setProperty(AnimatedViewInfo view, Property property, float time, int value) {
		// Int values are stored as floats and truncated back by getIntProperty.
		setProperty(view, property, time, (float) value);
	}

	public void setProperty(AnimatedViewInfo view, Property property, float time, CharSequence value) {
		setObject(view, property, time, value);
	}

	public void setProperty(AnimatedViewInfo view, Property property, float time, AnimationSequenceAction value) {
		setObject(view, property, time, value);
	}

	private void setObject(AnimatedViewInfo view, Property property, float time, Object value) {
		KeyFrame frame = frameAt(view, property, time);
		if (frame == null) {
			addObjectFrame(view, property, time, value);
		} else {
			frame.object = value;
			post(KEYFRAMES_CHANGED, view);
		}
	}

	public void removeKeyFrame(AnimatedViewInfo view, Property property, float time) {
		KeyFrame frame = frameAt(view, property, time);
		if (frame != null) {
			// The emptied list stays in the map; getCountOfKeyFrames then gives 0, and the view
			// counts as unkeyed.
			getFrames(view, property).remove(frame);
			post(KEYFRAMES_CHANGED, view);
		}
	}

	/**
	 * Fills frame with the value, type and map of the key frame at the time. Without one there, the value is the
	 * property's value at that time and the type linear.
	 */
	public void getKeyFrame(AnimatedViewInfo view, Property property, float time, KeyFrame frame) {
		KeyFrame found = frameAt(view, property, time);
		if (found != null) {
			frame.value = found.value;
			frame.type = found.type;
			frame.map = found.map;
		} else {
			// Neither the time nor the object of frame is touched in either branch.
			frame.value = getFloatProperty(view, property, time);
			frame.type = KeyFrame.Type.LINEAR;
			frame.map = LINEAR_MAP;
		}
	}

	/**
	 * The time of the first key frame after the time, or positive infinity when there is none.
	 */
	public float getNextKeyFrame(AnimatedViewInfo view, Property property, float time) {
		// Relies on the ascending order: the first later frame is the next one.
		List<KeyFrame> list = getFrames(view, property);
		if (list != null) {
			for (KeyFrame frame : list) {
				if (frame.time > time) {
					return frame.time;
				}
			}
		}
		return Float.POSITIVE_INFINITY;
	}

	public int getCountOfKeyFrames(AnimatedViewInfo view, Property property) {
		List<KeyFrame> list = getFrames(view, property);
		return list == null ? 0 : list.size();
	}

	/**
	 * The value at the time, interpolated between the key frames around it. Without key frames it is the property's
	 * default: 1 for scales and colors, 0 otherwise, except that a sprite's size is the animation's size for the
	 * image it shows.
	 */
	public float getFloatProperty(AnimatedViewInfo view, Property property, float time) {
		List<KeyFrame> list = getFrames(view, property);
		if (list == null || list.isEmpty()) {
			if ((property == Property.SIZE_X || property == Property.SIZE_Y) && view.getType() == AnimatedViewInfo.Type.SPRITE) {
				// The size follows the image keyed at this time, so a change of image changes the
				// size; an image with no known size falls back to 0.
				CharSequence imageName = getStringProperty(view, Property.IMAGE_NAME, time);
				Size size = imageName == null ? null : animation.getImageSize(imageName.toString());
				if (size != null) {
					return property == Property.SIZE_X ? size.width : size.height;
				}
			}
			return property.defaultValue;
		}
		KeyFrame first = list.get(0);
		// At or before the first frame its value holds; there is no extrapolation.
		if (time <= first.time) {
			return first.value;
		}
		// Example: linear frames at time 0 with 10 and at 2 with 30; time 0.5 finds next at 2,
		// progress 0.25, and value 10 + 20 * 0.25 = 15. The earlier frame's map shapes the
		// stretch.
		for (int i = 1; i < list.size(); i++) {
			KeyFrame next = list.get(i);
			if (time < next.time) {
				KeyFrame previous = list.get(i - 1);
				float progress = previous.progress((time - previous.time) / (next.time - previous.time));
				return previous.value + (next.value - previous.value) * progress;
			}
		}
		// At or after the last frame, its value holds.
		return list.get(list.size() - 1).value;
	}

	public int getIntProperty(AnimatedViewInfo view, Property property, float time) {
		KeyFrame frame = frameAtOrBefore(view, property, time);
		// A stored 2.7 reads as 2, because the cast truncates.
		return frame == null ? (int) property.defaultValue : (int) frame.value;
	}

	/**
	 * The value of the last key frame at or before the time, or null when there are no key frames.
	 */
	public CharSequence getStringProperty(AnimatedViewInfo view, Property property, float time) {
		KeyFrame frame = frameAtOrBefore(view, property, time);
		return frame == null ? null : (CharSequence) frame.object;
	}

	public AnimationSequenceAction getActionProperty(AnimatedViewInfo view, Property property, float time) {
		KeyFrame frame = frameAtOrBefore(view, property, time);
		return frame == null ? null : (AnimationSequenceAction) frame.object;
	}

	/**
	 * Stretches the sequence by the deltas. Along each axis a view is placed by its unscaled extent at time 0 against
	 * the middle of the sequence: a view before the middle stays, a view after it moves by the delta, and a view
	 * across it grows by the delta, keeping its start edge.
	 */
	void stretch(float deltaWidth, float deltaHeight) {
		// Views are classified by their values at time 0 only, but shift moves every key frame by
		// the same amount.
		for (AnimatedViewInfo view : views) {
			stretchAxis(view, Property.POSITION_X, Property.SIZE_X, Property.ANCHOR_X, width, deltaWidth);
			stretchAxis(view, Property.POSITION_Y, Property.SIZE_Y, Property.ANCHOR_Y, height, deltaHeight);
		}
		width += deltaWidth;
		height += deltaHeight;
		post(KEYFRAMES_CHANGED, null);
	}

	private void stretchAxis(AnimatedViewInfo view, Property position, Property size, Property anchor, float length, float delta) {
		if (delta == 0) {
			return;
		}
		// Example: length 100, delta 20, size 40, anchor 0.5. At position 80 the start is 60, past
		// the middle at 50, so position moves by 20. At position 50 the start is 30 and the end 70
		// crosses the middle, so size becomes 60 and position moves by 10, leaving the start at 60
		// - 30 = 30.
		float extent = getFloatProperty(view, size, 0);
		float anchorFraction = getFloatProperty(view, anchor, 0);
		float start = getFloatProperty(view, position, 0) - anchorFraction * extent;
		if (start >= length / 2) {
			shift(view, position, delta);
		} else if (start + extent > length / 2) {
			shift(view, size, delta);
			shift(view, position, anchorFraction * delta);
		}
	}

	private void shift(AnimatedViewInfo view, Property property, float delta) {
		List<KeyFrame> list = getFrames(view, property);
		if (list == null || list.isEmpty()) {
			// With no frames, a frame at time 0 holding the current value plus delta is added,
			// which makes the property keyed from then on; for a sprite's size this fixes the
			// image size of that moment.
			insert(view, property, new KeyFrame(0, new KeyFrame(getFloatProperty(view, property, 0) + delta)));
		} else {
			for (KeyFrame frame : list) {
				frame.value += delta;
			}
		}
	}

	void viewChanged(AnimatedViewInfo view) {
		// Posts only for views this sequence shows.
		if (views.contains(view)) {
			post(VIEWS_CHANGED, view);
		}
	}

	List<KeyFrame> getFrames(AnimatedViewInfo view, Property property) {
		EnumMap<Property, ArrayList<KeyFrame>> viewFrames = frames.get(view);
		return viewFrames == null ? null : viewFrames.get(property);
	}

	private KeyFrame frameAt(AnimatedViewInfo view, Property property, float time) {
		List<KeyFrame> list = getFrames(view, property);
		if (list != null) {
			for (KeyFrame frame : list) {
				// Exact float equality with no tolerance.
				if (frame.time == time) {
					return frame;
				}
			}
		}
		return null;
	}

	/**
	 * The last frame at or before the time; before the first frame, the first one.
	 */
	private KeyFrame frameAtOrBefore(AnimatedViewInfo view, Property property, float time) {
		List<KeyFrame> list = getFrames(view, property);
		if (list == null || list.isEmpty()) {
			return null;
		}
		// Starting from the first frame makes times before it read the first frame; thanks to the
		// sort, the loop stops at the first later frame.
		KeyFrame result = list.get(0);
		for (KeyFrame frame : list) {
			if (frame.time > time) {
				break;
			}
			result = frame;
		}
		return result;
	}

	/**
	 * Puts the frame in time order, replacing a frame at the same time.
	 */
	private void insert(AnimatedViewInfo view, Property property, KeyFrame frame) {
		EnumMap<Property, ArrayList<KeyFrame>> viewFrames = frames.get(view);
		if (viewFrames == null) {
			viewFrames = new EnumMap<Property, ArrayList<KeyFrame>>(Property.class);
			frames.put(view, viewFrames);
		}
		ArrayList<KeyFrame> list = viewFrames.get(property);
		if (list == null) {
			list = new ArrayList<KeyFrame>();
			viewFrames.put(property, list);
		}
		int index = 0;
		// Linear scan to the first frame not earlier than the new one; an equal time is replaced,
		// which keeps at most one frame per time.
		while (index < list.size() && list.get(index).time < frame.time) {
			index++;
		}
		if (index < list.size() && list.get(index).time == frame.time) {
			list.set(index, frame);
		} else {
			list.add(index, frame);
		}
	}

	private void post(String notification, AnimatedViewInfo view) {
		// singletonMap accepts a null view, which moveView and stretch use for changes to all
		// views.
		NotificationCenter.getDefaultCenter().postNotification(notification, this, Collections.singletonMap(VIEW_KEY, view));
	}
}
