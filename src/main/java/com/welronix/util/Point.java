/*
 * subtract stores the difference in this point, so (5,3) minus (2,1) leaves it at (3,2). The copy
 * constructor gives an independent point.
 */
package com.welronix.util;

/**
 * A 2D point. Public and mutable, like {@link Point3D}: the setters change this point and
 * return it for chaining.
 */
public class Point {
	public float x, y;

	public Point() {
	}

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public Point(Point p) {
		this(p.x, p.y);
	}

	public Point set(float x, float y) {
		this.x = x;
		this.y = y;
		return this;
	}

	public Point set(Point p) {
		return set(p.x, p.y);
	}

	public Point subtract(Point p) {
		return set(x - p.x, y - p.y);
	}
}
