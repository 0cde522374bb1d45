package com.welronix.util;

/**
 * This class represents a color. The components of the color (red, green,
 * blue, and alpha) are floating-point numbers from 0 to 1. Many methods and
 * constructors have an <code>RGBAColor</code> object as a parameter in order
 * to give a color to shapes, particle effects, etc.
 * 
 */
public class RGBAColor {
	/**
	 * The red component of the color.
	 */
	public float r;

	/**
	 * The green component of the color.
	 */
	public float g;

	/**
	 * The blue component of the color.
	 */
	public float b;

	/**
	 * The alpha (opacity) of the color (0 is transparent, 1 is opaque).
	 */
	public float a;

	/**
	 * Create a new <code>RGBAColor</code>.
	 */
	public RGBAColor() {

	}

	/**
	 * Create a new RGBAColor from a packed color (alpha in the highest byte,
	 * followed by red, green and blue).
	 * @param color the packed color
	 */
	public RGBAColor(int color) {
		// Unpacks ARGB. For example, 0x80FF0000 gives r = 1, g = 0, b = 0 and a about 0.502.
		this((0xff & (color >> 16)) / 255f, (0xff & (color >> 8)) / 255f, (0xff & (color >> 0)) / 255f, (0xff & (color >> 24)) / 255f);
	}
	/**
	 * Create a new <code>RGBAColor</code> with the specified color
	 * components.
	 * 
	 * @param r The red (0-1) component of the color.
	 * @param g The green (0-1) component of the color.
	 * @param b The blue (0-1) component of the color.
	 * @param a The alpha (opacity; 0 is transparent, 1 is opaque) of the color.
	 */
	public RGBAColor(float r, float g, float b, float a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}

	/**
	 * Create a new RGBAColor that has the same color components as the specified color.
	 * @param source The color to copy.
	 */
	public RGBAColor(RGBAColor source) {
		this.r = source.r;
		this.g = source.g;
		this.b = source.b;
		this.a = source.a;
	}
	
	/**
	 * Constructs a new <code>RGBAColor</code> from the given HSV values.
	 * 
	 * @param hue The color hue. Any number will do, but 0-360 is easiest.
	 * @param saturation The color saturation. (0-1)
	 * @param value The color value. This is a range from black (0) to pure
	 *            (1).
	 * @param alpha The alpha (opacity) of the color (0 is transparent, 1 is
	 *            opaque) of the color.
	 */
	public static RGBAColor createRGBAColorFromHSV(float hue, float saturation, float value, float alpha) {
		float red, blue, green;
		// Wraps hue into 0 to 360. Each channel is a ramp that peaks 120 degrees apart and is then
		// clamped to 1.
		while (hue < 0)
			hue += 360;
		while (hue > 360)
			hue -= 360;
		if (hue < 120) {
			red = ((120 - hue) / 60);
			green = (hue / 60);
			blue = 0;
		}
		else if (hue < 240) {
			red = 0;
			green = ((240 - hue) / 60);
			blue = ((hue - 120) / 60);
		}
		else {
			red = ((hue - 240) / 60);
			green = 0;
			blue = ((360 - hue) / 60);
		}
		if (red > 1)
			red = 1;
		if (green > 1)
			green = 1;
		if (blue > 1)
			blue = 1;

		// Blends toward white by (1 - saturation), then value scales toward black.
		red = (red * saturation) + (1 - saturation);
		green = (green * saturation) + (1 - saturation);
		blue = (blue * saturation) + (1 - saturation);

		return new RGBAColor(red * value, green * value, blue * value, alpha);
	}

	/**
	 * Gets the packed version of this color. This combines the different
	 * color components into an <code>int</code> (alpha in the highest byte,
	 * followed by red, green and blue).
	 * 
	 * @return The packed color.
	 */
	public int getPackedColor() {
		// Truncates rather than rounds. Components outside 0 to 1 spill into neighbouring bytes.
		return ((int) (a * 255) << 24) | ((int) (r * 255) << 16) | ((int) (g * 255) << 8) | ((int) (b * 255));
	}

	/**
	 * Get this color as a <code>float</code> array. The first three
	 * components are the red, green, and blue components.
	 * 
	 * @return The color as an array.
	 */
	public float[] toFloatArray(boolean includeAlpha) {
		if (includeAlpha)
			return new float[] { r, g, b, a };
		else
			return new float[] { r, g, b };
	}
	
	/**
	 * Writes this color information into a given <code>float []</code>.
	 * @param array the array to receive the information. It must hold at least <code>offset+3</code> or <code>offset+4</code> values, based on whether the alpha component is included.
	 * @param offset the place to begin writing color information
	 * @param includeAlpha <code>true</code> if the alpha component should be included
	 * @return the array given
	 */
	public float [] toFloatArray(float [] array, int offset, boolean includeAlpha){
		array[offset] = r;
		array[offset+1] = g;
		array[offset+2] = b;
		if(includeAlpha){
			array[offset+3] = a;
		}
		return array;
	}
	
	/**
	 * Gets a float array from an arbitrary number of colors
	 * @param includeAlpha should the alpha component be included
	 * @param colors the RGBAColors to be concatenated into the array
	 * @return array A new float array that holds information for all given colors RGB(A)
	 */
	public static float [] toFloatArray(boolean includeAlpha, RGBAColor ... colors){
		// The array holds 3 or 4 floats per color, packed one after another.
		float [] array = new float[(includeAlpha ? 4 : 3)*colors.length];
		
		return toFloatArray(array, 0, includeAlpha, colors);
	}
	
	/**
	 * Gets a float array from an arbitrary number of colors
	 * @param array the float array to be filled
	 * @param offset the offset into the array to begin formating the data
	 * @param includeAlpha should the alpha component be included 
	 * @param colors the colors to be concatenated into the array
	 * @return array the same float array that was given as a parameter
	 */
	public static float [] toFloatArray(float[] array, int offset, boolean includeAlpha, RGBAColor ... colors){
		for(RGBAColor color: colors){
			color.toFloatArray(array, offset, includeAlpha);
			// Advances by the per-color stride so the colors do not overlap.
			offset += includeAlpha ? 4 : 3;
		}
		return array;
	}

	public boolean equals(Object o){
		if(o != null && o instanceof RGBAColor){
			RGBAColor color = (RGBAColor)o;
			return (color.r == r && color.g == g && color.b == b && color.a == a);
		}
		return false;
	}
	
	/** Set the contents of this RGBAColor to the contents of a given RGBAColor
	 * @param other the other color to be copied
	 * @return this RGBAColor
	 */
	public RGBAColor set(RGBAColor other){
		r = other.r;
		g = other.g;
		b = other.b;
		a = other.a;
		return this;
	}
	
	/** set the contents of this RGBAColor
	 * @param r red component
	 * @param g green component
	 * @param b blue component
	 * @param a alpha component
	 * @return this RGBAColor
	 */
	public RGBAColor set(float r, float g, float b, float a){
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
		return this;
	}

	public int hashCode(){
		// Uses different multipliers so that swapping components usually changes the hash.
		return Float.floatToIntBits(r) +
			Float.floatToIntBits(g)*47 +
			Float.floatToIntBits(b)*29 +
			Float.floatToIntBits(a)*173;
	}
	
	public String toString(){
		return super.toString() + " {r = " + r + "; g = " + g + "; b = " + b + "; a = " + a + "}";
	}
}
