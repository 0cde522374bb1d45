/*
 * Values are stored unchecked, so a negative or NaN width or height stays as given. The
 * no-argument constructor starts at 0 by 0.
 */
package com.welronix.util;

/**
 * A 2D size. Public and mutable, like {@link Rect}: the setters change this size and return
 * it for chaining.
 */
public class Size {
	public float width, height;

	public Size() {
	}

	public Size(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public Size set(float width, float height) {
		this.width = width;
		this.height = height;
		return this;
	}

	public Size set(Size size) {
		return set(size.width, size.height);
	}
}
