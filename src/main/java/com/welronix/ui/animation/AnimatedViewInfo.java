/*
 * Describes one animated view by identifier and type, and registers itself with its Animation on
 * creation. The public setters delegate to the animation rather than writing fields, while the
 * package-private setPrimitive methods write the fields directly.
 */
package com.welronix.ui.animation;

/**
 * Represents metadata for a View being animated.
 */
public class AnimatedViewInfo {
	
	private String identifier;
	private Animation animation;
	private Type type;
	
	public static enum Type {
		SPRITE,
		ANIMATION_VIEW,
		LABEL,
		CUSTOM
	};
	
	public AnimatedViewInfo(Animation animation, String identifier, Type type) {
		this.animation = animation;
		this.identifier = identifier;
		// Registration happens before setType, so the animation sees this view while its type
		// field is still null.
		if (!this.animation.addView(this)) throw new IllegalArgumentException("Duplicate identifier: " + identifier);
		setType(type);
	}
	
	/**
	 * Throws the duplicate-identifier exception if anim already holds a view with this identifier.
	 */
	AnimatedViewInfo copyForAnimation(Animation anim) {
		return new AnimatedViewInfo(anim, this.identifier, this.type);
	}
	
	void setPrimitiveIdentifier(String identifier) {
		this.identifier = identifier;
	}

	void setPrimitiveType(Type type) {
		this.type = type;
	}
	
	public Animation getAnimation() {
		return animation;
	}
	
	public String getIdentifier() {
		return identifier;
	}
	
	public void setIdentifier(String newIdentifier) {
		animation.changeViewIdentifier(this, newIdentifier);
	}

	public void setType(Type type) {
		animation.changeTypeOfView(this, type);
	}
	
	public Type getType() {
		return type;
	}
	
	@Override
	public String toString() {
		return super.toString() + "\nCSAnimatedView: {"+
			"identifier: " + identifier + ", " +
			"type: " + type + ", " +
			"animation: " + animation.hashCode() + "}";
	}
}
