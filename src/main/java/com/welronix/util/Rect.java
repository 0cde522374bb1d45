package com.welronix.util;

/**
 * Represents a rectangle.
 *
 */
public class Rect {
	/**
	 * The horizontal component of the position.
	 */
	public float x;

	/**
	 * The vertical component of the position.
	 */
	public float y;

	/**
	 * The width of the rectangle.
	 */
	public float width;
	
	/**
	 * The height of the rectangle.
	 */
	public float height;

	/**
	 * Create a <code>Rect</code> from 4 floats.
	 * 
	 * @param x the horizontal component of the position.
	 * @param y the vertical component of the position.
	 * @param width the width of the rectangle.
	 * @param height the height of the rectangle.
	 */
	public Rect(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Create a <code>Rect</code> from a position for the upper-left corner
	 * and a size.
	 * 
	 * @param position The upper-left corner of the rectangle.
	 * @param size The size of the rectangle.
	 */
	public Rect(Point position, Size size) {
		this.x = position.x;
		this.y = position.y;
		this.width = size.width;
		this.height = size.height;
	}
	
	/**
	 * Create a new <code>Rect</code> which covers the same region as the a given
	 * one (copy constructor)
	 * 
	 * @param rect The rectangle to copy
	 */
	public Rect(Rect rect) {
		this.x = rect.x;
		this.y = rect.y;
		this.width = rect.width;
		this.height = rect.height;
	}
	
	/** 
	 * Takes an array of floats which contains a sequence of x, y coordinates to be
	 * incorporated to this rectangle.
	 * 
	 * @param locationArray The array of locations -- <code>[x1, y1, x2, y2, ...]</code>
	 * @return This rectangle after its been fitting the coordinates
	 */
	public Rect set(float[] locationArray){
		// Rejects arrays of odd length because each point needs both an x and a y.
		if((locationArray.length & 0x01) != 0){
			throw new IllegalArgumentException("Must contain an even number of values (got " + locationArray.length + ")");
		}
		if(locationArray.length == 0){
			// An empty array gives a zero rectangle at the origin.
			return this.set(0,0,0,0);
		}
		float minX = locationArray[0];
		float maxX = minX;
		float minY = locationArray[1];
		float maxY = minY;
		int numPoints = locationArray.length/2;
		int xIndex = 2;
		int yIndex = 3;
		// Starts at the second point because the first one seeded the minimum and maximum. The
		// else-if is safe because a value below the minimum can never also be above the maximum.
		for(int i=1; i<numPoints; i++){
			if(locationArray[xIndex] < minX){
				minX = locationArray[xIndex];
			} else if(locationArray[xIndex] > maxX){
				maxX = locationArray[xIndex];
			}
			if(locationArray[yIndex] < minY){
				minY = locationArray[yIndex];
			} else if(locationArray[yIndex] > maxY){
				maxY = locationArray[yIndex];
			}
			xIndex += 2;
			yIndex += 2;
		}
		return this.set(minX, minY, maxX-minX, maxY-minY);
	}
	
	/**
	 * Creates an empty, invalid <code>Rect</code> set to all zeros.
	 */
	public Rect() {
	}
	
	/**
	 * Determine if this rectangle overlaps another.
	 * @param other Rectangle to test against.
	 * @return true iff this rectangle and <code>other</code> overlap.
	 */
	public boolean doesIntersect(Rect other) {
		return other.rightEdge() > x && other.x < rightEdge() && other.bottomEdge() > y && other.y < bottomEdge();
	}
	
	/**
	 * Determine if this rectangle overlaps a rectangle with the given parameters.
	 * @param x the horizontal location
	 * @param y the vertical location
	 * @param width the width
	 * @param height the height
	 * @return true iff this rectangle and the given rectangle overlap.
	 */
	public boolean doesIntersect(float x, float y, float width, float height) {
		return (x + width > this.x) && (x < this.rightEdge()) && (y + height > this.y) && (y < this.bottomEdge());
	}

	/**
	 * Set this rectangle to the intersection between it and another rectangle. 
	 * @param r Rectangle to intersect with
	 * @return This rectangle.
	 */
	public Rect intersect(Rect r) {
		// The far edge is computed before x moves, because rightEdge() reads the current x.
		float newRight = Math.min(rightEdge(), r.rightEdge());
		x = Math.max(x, r.x);
		width = newRight - x;
		// Rectangles that do not overlap end with zero width instead of a negative one.
		if (width < 0) {
			width = 0;
		}
		float newBottom = Math.min(bottomEdge(), r.bottomEdge());
		y = Math.max(y, r.y);
		height = newBottom - y;
		if (height < 0) {
			height = 0;
		}
		return this;
	}

	/**
	 * Set this rectangle to the convex hull of itself and another rectangle. In other words,
	 * this makes <code>this</code> the smallest rectangle that completely 
	 * contains <code>this</code> and <code>other</code>.
	 * @param r Rectangle to union with.
	 * @return This rectangle.
	 */
	public Rect union(Rect r) {
		// As in intersect, the far edges are taken before x and y change.
		float newRight = Math.max(rightEdge(), r.rightEdge());
		if (x > r.x)
			x = r.x;
		x = Math.min(x, r.x);
		width = newRight - x;

		float newBottom = Math.max(bottomEdge(), r.bottomEdge());
		if (y > r.y)
			y = r.y;
		height = newBottom - y;
		return this;
	}
	
	/**
	 * Check if this rectangle is equal to another
	 * 
	 * @param rect The rectangle to compare to
	 * @return Whether or not the rectangle is equal to this one
	 */
	public boolean equals(Rect rect){
		return rect != null && x == rect.x && y == rect.y && width == rect.width && height == rect.height;
	}
	
	/**
	 * Check if this rectangle is equal to another
	 * 
	 * @param rect The rectangle to compare to
	 * @return Whether or not the rectangle is equal to this one
	 */
	public boolean equals(Object rect){
		if(rect instanceof Rect){
			return equals((Rect)rect);
		}
		return false;
	}
	
	/**
	 * Returns a hash code of this object.
	 * 
	 * @return A hash code.
	 */
	public int hashCode() {
		// XOR means swapping equal component values gives the same hash.
		return Float.floatToIntBits(x) ^ Float.floatToIntBits(y) ^ Float.floatToIntBits(width) ^ Float.floatToIntBits(height);
	}
	
	/**
	 * Get a string representation of this <code>Rect</code>. The string is
	 * of the form <code>"{x: 18.00; y: 15.00; w: 4.00; h: 7.00}"</code>, with the 
	 * coordinates and size to 2 decimal points.
	 * 
	 * @return The <code>String</code> representation of this <code>Rect</code>.
	 */
	public String toString() {
		return String.format("{x: %.2f; y: %.2f; w: %.2f; h: %.2f}", x, y, width, height);
	}
	
	/**
	 * Gets the position of this rectangle
	 */
	public Point getPosition(){
		return new Point(x,y);
	}
	
	/**
	 * Sets the position of this rectangle
	 * @param point The new position
	 * @return This rectangle
	 */
	public Rect setPosition(Point point){
		this.x = point.x;
		this.y = point.y;
		return this;
	}

	/**
	 * Sets the position of this rectangle
	 * @param x The new x value
	 * @param y The new y value
	 * @return This rectangle
	 */
	public Rect setPosition(float x, float y){
		this.x = x;
		this.y = y;
		return this;
	}
	
	/**
	 * Gets the size of this rectangle
	 */
	public Size getSize(){
		return new Size(width, height);
	}

	/**
	 * Sets the size of this rectangle
	 * @param size The new size
	 * @return This rectangle
	 */
	public Rect setSize(Size size){
		this.width = size.width;
		this.height = size.height;
		return this;
	}

	/**
	 * Sets the size of this rectangle
	 * @param width The new width
	 * @param height The new height
	 * @return This rectangle
	 */
	public Rect setSize(float width, float height){
		this.width = width;
		this.height = height;
		return this;
	}
	
	/**
	 * Set this rectangle to the given values.
	 * 
	 * @param x Horizontal component of the position.
	 * @param y Vertical component of the position.
	 * @param width Width of the rectangle.
	 * @param height Height of the rectangle.
	 * @return This <code>Rect</code>.
	 */
	public Rect set(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		return this;
	}

	/**
	 * Copy the values from another rectangle into this one.
	 * 
	 * @param src <code>Rect</code> to copy into this one.
	 * @return This <code>Rect</code>.
	 */
	public Rect set(Rect src) {
		x = src.x;
		y = src.y;
		width = src.width;
		height = src.height;
		return this;
	}

	/**
	 * Offset the rectangle by the given x and y values (don't alter the size
	 * at all).
	 * 
	 * @param dx The amount to adjust the horizontal position.
	 * @param dy The amount to adjust the vertical position.
	 * @return This <code>Rect</code>.
	 */
	public Rect offset(float dx, float dy) {
		x += dx;
		y += dy;
		return this;
	}
	
	/**
	 * Offset the rectangle by the given point (don't alter the size
	 * at all).
	 * 
	 * @param point A point to add to the rectangle position
	 * @return This <code>Rect</code>.
	 */
	public Rect offset(Point point) {
		x += point.x;
		y += point.y;
		return this;		
	}

	/**
	 * Adjust the size of this rectangle by the given width and height,
	 * keeping the upper-left corner the same.
	 * 
	 * @param dWidth Amount to change the width.
	 * @param dHeight Amount to change the height.
	 * @return This <code>Rect</code>.
	 */
	public Rect addSize(float dWidth, float dHeight) {
		width += dWidth;
		height += dHeight;

		return this;
	}

	/**
	 * Adjust the size of this rectangle by the given size,
	 * keeping the upper-left corner the same. In other words, adds the width of the given 
	 * size to this <code>Rect</code>'s width, and the height of the given size
	 * to this <code>Rect</code>'s height.
	 * 
	 * @param dSize Amount to change the size, in width, and height.
	 * @return This <code>Rect</code>.
	 */
	public Rect addSize(Size dSize) {
		width += dSize.width;
		height += dSize.height;

		return this;
	}
	
	/**
	 * Scales this <code>Rect</code> about the origin.
	 * @param scaleX horizontal scale value
	 * @param scaleY vertical scale value
	 * @return This <code>Rect</code>.
	 */
	public Rect scale(float scaleX, float scaleY) {
		// Only the size is scaled. The position is left unchanged.
		width *= scaleX;
		height *= scaleY;
		return this;
	}
	
	/**
	 * Grows or shrinks the <code>Rect</code> to be inset by the given amounts.
	 * @param insets the amount to inset
	 * @return This <code>Rect</code>.
	 */
	public Rect inset(Insets insets){
		x += insets.left;
		width -= insets.left+insets.right;
		y += insets.top;
		height -= insets.top+insets.bottom;
		return this;
	}

	/**
	 * Grows or shrinks the <code>Rect</code> to be inset by the given amounts.
	 * @param top the amount to inset from the top
	 * @param left the amount to inset from the left
	 * @param bottom the amount to inset from the bottom
	 * @param right the amount to inset from the right
	 * @return This <code>Rect</code>.
	 */
	public Rect inset(float top, float left, float bottom, float right){
		x += left;
		width -= left+right;
		y += top;
		height -= top+bottom;
		return this;
	}

	/**
	 * Grows or shrinks the <code>Rect</code> to be outset by the given amounts.
	 * @param insets the amount to outset
	 * @return This <code>Rect</code>.
	 */
	public Rect outset(Insets insets){
		x -= insets.left;
		width += insets.left+insets.right;
		y -= insets.top;
		height += insets.top+insets.bottom;
		return this;
	}

	/**
	 * Determine if the given position is contained in the rectangle.
	 * 
	 * @param x X coordinate of the position.
	 * @param y Y coordinate of the position.
	 * @return True if the position is inside this rectangle.
	 */
	public boolean contains(float x, float y) {
		// Edges are inclusive, so a point exactly on the right or bottom edge counts as inside.
		return x >= this.x && x <= rightEdge() && y >= this.y && y <= bottomEdge();
	}

	/**
	 * Determine if the given rectangle is completely contained in this one.
	 * 
	 * @param x X coordinate of the position of the rectangle to test.
	 * @param y Y coordinate of the position of the rectangle to test.
	 * @param width Width of the rectangle to test against.
	 * @param height Height of the rectangle to test against.
	 * @return True if the given rectangle is completely contained within this.
	 */
	public boolean contains(float x, float y, float width, float height) {
		// Checks only the two opposite corners. This is enough for rectangles with non-negative
		// size.
		return contains(x, y) && contains(x + width, y + height);
	}
	
	/**
	 * Determine if the given position is contained in the rectangle.
	 * 
	 * @param p The point to test for in the rectangle
	 * @return True if the position is inside this rectangle.
	 */
	public boolean contains(Point p){
		return contains(p.x, p.y);
	}

	/**
	 * Determine if the given rectangle is completely contained in this one.
	 * 
	 * @param rect The rectangle to test against.
	 * @return True if the given rectangle is completely contained within this.
	 */
	public boolean contains(Rect rect){
		return contains(rect.x, rect.y, rect.width, rect.height);
	}
	
	/**
	 * The distance from the origin on the x axis that this <code>Rect</code>
	 * would extend to if placed at 0. This is the right edge, as regular 
	 * <code>x</code> coordinates are parallel to the left edge.
	 * @return the edge distance
	 */
	public float rightEdge(){
		return x+width;
	}
	
	/**
	 * The distance from the origin on the y axis that this <code>Rect</code>
	 * would extend to if placed at 0. This is the bottom edge, as regular 
	 * <code>y</code> coordinates are parallel to the top edge.
	 * @return the edge distance
	 */
	public float bottomEdge(){
		return y+height;
	}
}
