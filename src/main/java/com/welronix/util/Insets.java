/*
 * Holds four mutable float margins of a rectangle, with setters that return this for chaining.
 * Constructors and set take the order top, left, bottom, right, while the field declaration,
 * toString and equality list left, right, top, bottom.
 */
package com.welronix.util;

public class Insets
{
   public float left, right, top, bottom;
   
   public Insets(float top, float left, float bottom, float right)
   {
      this.left = left;
      this.right = right;
      this.top = top;
      this.bottom = bottom;
   }
   
   public Insets(Insets insets)
   {
      this.left = insets.left;
      this.right = insets.right;
      this.top = insets.top;
      this.bottom = insets.bottom;
   }
      
   public Insets()
   {
   }
   
   /**
    * Measures the gap between an inner rectangle and the outer one around it; for example outer x
    * 0 width 100 and inner x 10 width 70 give left 10 and right 20, and a side where inner reaches
    * past outer comes out negative.
    */
   public Insets(Rect outer, Rect inner)
   {
      top = inner.y - outer.y;
      left = inner.x - outer.x;
      bottom = (outer.y + outer.height) - (inner.y + inner.height);
      right = (outer.x + outer.width) - (inner.x + inner.width);
   }
   
   public Insets set(float top, float left, float bottom, float right)
   {
      this.left = left;
      this.right = right;
      this.top = top;
      this.bottom = bottom;
      return this;
   }
   
   public Insets set(Insets insets)
   {
      this.left = insets.left;
      this.right = insets.right;
      this.top = insets.top;
      this.bottom = insets.bottom;
      return this;
   }
   
   public boolean equals(Insets insets)
   {
      return insets != null
            && left == insets.left
            && right == insets.right
            && top == insets.top
            && bottom == insets.bottom;
   }
   
   @Override
   public boolean equals(Object insets)
   {
      return (insets instanceof Insets) && equals((Insets) insets);
   }
   
   @Override
   public int hashCode()
   {
      // XOR of the four bit patterns, so insets holding the same values on different sides share a
      // hash.
      return Float.floatToIntBits(left) ^
      Float.floatToIntBits(right) ^
      Float.floatToIntBits(top) ^
      Float.floatToIntBits(bottom);
   }

   @Override
   public String toString()
   {
      return String.format("{Left: %.2f; Right: %.2f; Top: %.2f; Bottom: %.2f}", left, right, top, bottom);
   }
}
