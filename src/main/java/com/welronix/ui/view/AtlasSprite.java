/*
 * Wraps a native sprite handle drawn from a texture atlas sub-image, forwarding position, scale,
 * rotation, anchor, color and size calls to native methods keyed by that handle. Each constructor
 * allocates the native object and registers a destruction reference that frees it through
 * destroySprite once the Java object is reclaimed. The sub-image is looked up by name in the
 * parent AtlasSpriteGroup's atlas; with no group yet, the name is kept and setImageDeferred raised
 * so finishSetImage can apply it later. saveState writes position, anchor, image name, rotation
 * and color, and the loading constructor reads those keys back.
 */
package com.welronix.ui.view;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Image;
import com.welronix.ui.Node;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.interfaces.Animatable;
import com.welronix.ui.interfaces.Colorable;
import com.welronix.ui.interfaces.Fadable;
import com.welronix.ui.interfaces.Transformable;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;
import com.welronix.util.Size;

/**
 * A sprite that is drawn from a {@link TextureAtlas}. Note: You must have a
 * {@link AtlasSpriteGroup} to draw this.
 */
public class AtlasSprite extends Node implements Animatable, Colorable, Fadable, Transformable {
	/**
	 * Static, so the callback captures no sprite instance and cannot keep one reachable after it
	 * should be reclaimed.
	 */
	private static final NativeObjectDestroyer DESTROYER_OF_SPRITES = new NativeObjectDestroyer() {
		public void destroy(long reference) {
			destroySprite(reference);
		}
	};

	/**
	 * Scratch buffers shared by every instance; each getter that uses them overwrites them, so a
	 * value read from them must be copied out before the next such call.
	 */
	private static final Point tempPoint = new Point();
	private static final Size tempSize = new Size();
	private static final RGBAColor tempColor = new RGBAColor();

	/**
	 * Native handle passed to every native call; it is freed through DESTROYER_OF_SPRITES rather
	 * than by any method here.
	 */
	long sprite;
	private String spriteName;
	/**
	 * True while an image name is known but has not yet been applied for lack of a group.
	 */
	boolean setImageDeferred;

	/**
	 * This constructor registers a destruction reference, so its native sprite is freed once
	 * this sprite is reclaimed.
	 */
	public AtlasSprite() {
		this.sprite = allocateAndInitializeNativeObject();
		// Registering right after allocation ties the native sprite's lifetime to this object.
		new NativeObjectDestructionReference(this, sprite, DESTROYER_OF_SPRITES);
	}

	/**
	 * An unknown name throws before the sprite is added to the group; a null group only records
	 * the name and defers the lookup.
	 */
	public AtlasSprite(String spriteName, AtlasSpriteGroup group) {
		this.sprite = allocateAndInitializeNativeObject();
		new NativeObjectDestructionReference(this, sprite, DESTROYER_OF_SPRITES);
		this.spriteName = spriteName;

		if (group != null) {
			TextureAtlas.SubtextureInfo info = group.getAtlas().getInfoForSprite(spriteName);
			if (info == null)
				throw new IllegalArgumentException("Image Not found in atlas: " + spriteName);
			// Copies the sub-image's pixel size and texture-coordinate bounds into the native
			// sprite.
			setSubtextureInfo(sprite, info.width, info.height, info.texMinX, info.texMaxX, info.texMinY, info.texMaxY);
			group.addSprite(this);
		} else {
			setImageDeferred = true;
		}
	}

	/**
	 * Missing anchor and position default to (0, 0); with no saved imageName the sprite keeps no
	 * sub-image.
	 */
	public AtlasSprite(PLStateLoader loader) {
		super(loader);
		this.sprite = allocateAndInitializeNativeObject();
		new NativeObjectDestructionReference(this, sprite, DESTROYER_OF_SPRITES);

		setAnchorPoint(loader.getPoint("anchorPoint", 0, 0));
		setPosition(loader.getPoint("position", 0, 0));
		String imageName = loader.getString("imageName");
		if (imageName != null) {
			// If no parent group is attached yet, this only records the name and sets
			// setImageDeferred.
			setImageName(imageName);
		}

		setRotation(sprite, loader.getFloat("rotation"));
		RGBAColor color = loader.getColor("color");
		// With no saved color the native default color is left in place.
		if (color != null) {
			setColor(sprite, color.r, color.g, color.b, color.a);
		}
	}

	@Override
	public void saveState(PLStateSaver stateSaver) throws StateSaverException {
		super.saveState(stateSaver);
		stateSaver.putPoint("position", getPosition(tempPoint));
		stateSaver.putPoint("anchorPoint", getAnchorPoint(tempPoint));
		if (spriteName != null)
			stateSaver.putString("imageName", spriteName);
		stateSaver.putFloat("rotation", getRotation());
		getColor(tempColor);
		stateSaver.putColor("color", tempColor.r, tempColor.g, tempColor.b, tempColor.a);
	}

	/**
	 * Clears the flag first; setImage raises it again if the sprite still has no parent group.
	 */
	void finishSetImage() {
		setImageDeferred = false;
		setImageName(spriteName);
	}

	/* AtlasSprite Methods */
	public Size getSize() {
		// Allocates a fresh Size per call; pass one to getSize(Size) to reuse it.
		Size s = new Size();
		return getSize(s);
	}

	public Size getSize(Size s) {
		if (s == null) {
			s = new Size();
		}
		// The native call fills s in place, so the returned object is the one passed in, or a new
		// one if null was given.
		getSize(sprite, s);
		return s;
	}

	public float getWidth() {
		// Goes through the shared tempSize, so only the returned float is stable.
		getSize(sprite, tempSize);
		return tempSize.width;
	}

	public float getHeight() {
		getSize(sprite, tempSize);
		return tempSize.height;
	}

	public Rect getBoundingBox() {
		Rect r = new Rect();
		return getBoundingBox(r);
	}

	public Rect getBoundingBox(Rect r) {
		if (r == null) {
			r = new Rect();
		}

		// Native code writes the bounds into r in place.
		getBoundingBox(sprite, r);
		return r;
	}

	public void setPositionScalingAndRotation(float x, float y, float scaleX, float scaleY, float rads) {
		// Sets all five values in one native call instead of separate setters.
		setPositionScalingAndRotation(sprite, x, y, scaleX, scaleY, rads);
	}

	public void setAnchorPoint(float x, float y) {
		setAnchorPoint(sprite, x, y);
	}

	public void setAnchorPoint(Point p) {
		// A null point throws NullPointerException.
		setAnchorPoint(sprite, p.x, p.y);
	}

	public Point getAnchorPoint(Point p) {
		if (p == null) {
			p = new Point();
		}

		getAnchorPoint(sprite, p);
		return p;
	}

	public float getAnchorX() {
		// Both anchor getters read the full anchor into tempPoint and return one component.
		getAnchorPoint(sprite, tempPoint);
		return tempPoint.x;
	}

	public float getAnchorY() {
		getAnchorPoint(sprite, tempPoint);
		return tempPoint.y;
	}

	public void setSubtextureInfo(TextureAtlas.SubtextureInfo info) {
		// Unlike setImage this leaves spriteName unchanged, so saveState still writes the previous
		// image name.
		setSubtextureInfo(sprite, info.width, info.height, info.texMinX, info.texMaxX, info.texMinY, info.texMaxY);
	}

	private native void setSubtextureInfo(long imageInfo, int width, int height, float texMinX, float texMaxX,
			float texMinY, float texMaxY);

	/* Transformable Methods */
	@Override
	public void setPosition(Point point) {
		setPosition(sprite, point.x, point.y);
	}

	@Override
	public void setPosition(float x, float y) {
		setPosition(sprite, x, y);
	}

	@Override
	public void setX(float x) {
		// Reads the current position first so y is kept; setY below does the same for x.
		getPosition(sprite, tempPoint);
		setPosition(sprite, x, tempPoint.y);

	}

	@Override
	public void setY(float y) {
		getPosition(sprite, tempPoint);
		setPosition(sprite, tempPoint.x, y);
	}

	@Override
	public float getX() {
		getPosition(sprite, tempPoint);
		return tempPoint.x;
	}

	@Override
	public float getY() {
		getPosition(sprite, tempPoint);
		return tempPoint.y;
	}

	@Override
	public Point getPosition() {
		return getPosition(new Point());
	}

	@Override
	public Point getPosition(Point pos) {
		if (pos == null) {
			pos = new Point();
		}

		getPosition(sprite, pos);
		return pos;
	}

	@Override
	public void setScale(float scale) {
		// Uniform scale: for example setScale(2) stretches both axes by two.
		setScale(sprite, scale, scale);
	}

	@Override
	public void setScale(float x, float y) {
		setScale(sprite, x, y);
	}

	@Override
	public void setScaleX(float scaleX) {
		setScaleX(sprite, scaleX);
	}

	@Override
	public void setScaleY(float scaleY) {
		setScaleY(sprite, scaleY);
	}

	@Override
	public float getScaleX() {
		return getScaleX(sprite);
	}

	@Override
	public float getScaleY() {
		return getScaleY(sprite);
	}

	/* Colorable Methods */
	@Override
	public float getOpacity() {
		return getOpacity(sprite);
	}

	@Override
	public void setOpacity(float opacity) {
		setOpacity(sprite, opacity);
	}

	@Override
	public float getBlue() {
		return getBlue(sprite);
	}

	@Override
	public float getGreen() {
		return getGreen(sprite);
	}

	@Override
	public float getRed() {
		return getRed(sprite);
	}

	@Override
	public RGBAColor getColor() {
		// Built from four separate native reads, with opacity as the alpha component.
		return new RGBAColor(getRed(), getGreen(), getBlue(), getOpacity());
	}

	@Override
	public RGBAColor getColor(RGBAColor color) {
		if (color == null)
			color = new RGBAColor();
		// Fills and returns the given color, or a new one when null is passed.
		return color.set(getRed(), getGreen(), getBlue(), getOpacity());
	}

	@Override
	public void setBlue(float blue) {
		setBlue(sprite, blue);

	}

	@Override
	public void setColor(float r, float g, float b, float a) {
		setColor(sprite, r, g, b, a);
	}

	@Override
	public void setColor(RGBAColor color) {
		// A null color resets the sprite to opaque white.
		if (color != null)
			setColor(color.r, color.g, color.b, color.a);
		else
			setColor(1f, 1f, 1f, 1f);
	}

	@Override
	public void setGreen(float green) {
		setGreen(sprite, green);
	}

	@Override
	public void setRed(float red) {
		setRed(sprite, red);
	}

	/* Animatable Methods */
	@Override
	public void setRotation(float rads) {
		setRotation(sprite, rads);
	}

	@Override
	public float getRotation() {
		return getRotation(sprite);
	}

	/* Image Methods */
	/**
	 * @param imageName
	 *            The name of the image to be drawn, the group must have a
	 *            texture atlas containing this sprite that is then parented to
	 *            a scene.
	 */
	public void setImage(String imageName) {
		this.spriteName = imageName;
		// A parent of any other node type throws ClassCastException here; a null parent passes the
		// cast.
		AtlasSpriteGroup parent = (AtlasSpriteGroup) getParentNode();
		if (parent != null) {
			// An unknown name throws, leaving spriteName already changed to the new value.
			TextureAtlas.SubtextureInfo info = parent.atlas.getInfoForSprite(imageName);
			if (info == null)
				throw new IllegalArgumentException("Image not found in atlas: " + imageName);
			setSubtextureInfo(sprite, info.width, info.height, info.texMinX, info.texMaxX, info.texMinY, info.texMaxY);
		} else {
			// Without a parent only the name is stored; finishSetImage applies it later.
			setImageDeferred = true;
		}
	}

	@Override
	public void setImageName(String imageName) {
		// Delegates to setImage, so the same lookup and deferral rules apply.
		setImage(imageName);
	}

	@Override
	public void setImage(Image image) {
		// Sprites draw only from atlas sub-images, never from standalone images.
		throw new UnsupportedOperationException("setImage(Image) not supported by AtlasSprite");
	}

	/* Parent Node Related Methods */
	@Override
	public void removeFromParent() {
		// Only an AtlasSpriteGroup parent detaches the sprite; any other parent is left untouched,
		// and Node's own removal is not called.
		if (parent instanceof AtlasSpriteGroup)
			((AtlasSpriteGroup) parent).removeSprite(this);
	}

	public AtlasSpriteGroup getGroup() {
		// Returns null with no parent and throws ClassCastException if the parent is another node
		// type.
		return (AtlasSpriteGroup) parent;
	}

	/* Native Methods */
	private native long allocateAndInitializeNativeObject();

	/**
	 * Static so DESTROYER_OF_SPRITES can call it with only the handle, after the sprite object
	 * itself is gone.
	 */
	private static native void destroySprite(long sprite);

	private native void setPosition(long sprite, float x, float y);

	private native float getRotation(long sprite);

	private native void setRotation(long sprite, float rads);

	private native float getOpacity(long sprite);

	private native void setOpacity(long sprite, float opacity);

	private native void setAnchorPoint(long sprite, float x, float y);

	/**
	 * Out-parameter style: the native code writes the anchor into p.
	 */
	private native void getAnchorPoint(long sprite, Point p);

	private native void setColor(long sprite, float red, float green, float blue, float alpha);

	private native float getRed(long sprite);

	private native float getGreen(long sprite);

	private native float getBlue(long sprite);

	private native void setRed(long sprite, float red);

	private native void setGreen(long sprite, float green);

	private native void setBlue(long sprite, float blue);

	/**
	 * Native counterpart that applies position, scale and rotation together.
	 */
	private native void setPositionScalingAndRotation(long sprite, float x, float y, float scaleX, float scaleY,
			float rads);

	/**
	 * The native code writes the position into pos.
	 */
	private native void getPosition(long sprite, Point pos);

	private native void setScale(long sprite, float x, float y);

	private native void setScaleX(long sprite, float scaleX);

	private native void setScaleY(long sprite, float scaleY);

	private native float getScaleX(long sprite);

	private native float getScaleY(long sprite);

	/**
	 * The native code writes width and height into s.
	 */
	private native void getSize(long sprite, Size s);

	/**
	 * The native code writes the bounding box into r.
	 */
	private native void getBoundingBox(long sprite, Rect r);
}
