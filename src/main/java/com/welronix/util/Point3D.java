/*
 * Holds a mutable three-component float vector and does vector arithmetic on it. Most operations
 * change this instance's components in place and return this, so calls can be chained. The
 * two-argument add and subtract write into a caller-supplied output and leave this unchanged. The
 * static toFloatArray overloads pack several points into one array as consecutive x, y, z triples.
 */
package com.welronix.util;

/**
 * Represents a point in three dimensional space.
 */
  public class Point3D
{
  public float x, y, z;

  public Point3D() {
  }
  
  public Point3D(float x, float y, float z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public Point3D(Point3D p) {
    x = p.x;
    y = p.y;
    z = p.z;
  }

  public Point3D set(float x, float y, float z) {
    this.x = x;
    this.y = y;
    this.z = z;
    return this;    
  }

  public Point3D set(Point3D p) {
    this.x = p.x;
    this.y = p.y;
    this.z = p.z;
    return this;
  }

  public Point3D normalize() {
    return this.setMagnitude(1f);
  }

  /**
   * Scales by mag divided by the current length, so (3,4,0) with length 5 and mag 10 is scaled by
   * 2 to (6,8,0); a zero vector gives non-finite components because the divisor is zero.
   */
  public Point3D setMagnitude(float mag) {
    return this.scale(mag / this.getMagnitude());
  }

  public float getMagnitude() {
    return (float)Math.sqrt(x * x + y * y + z * z);
  }
  
  public Point3D scale(float scalar) {
    x *= scalar;
    y *= scalar;
    z *= scalar;
    return this;
  }
  
  /**
   * Multiplies component by component rather than by a single factor.
   */
  public Point3D scale(Point3D p) {
    this.x *= p.x;
    this.y *= p.y;
    this.z *= p.z;
    return this;
  }
  
  public Point3D subtract(Point3D p) {
    x -= p.x;
    y -= p.y;
    z -= p.z;
    return this;
  }
  
  /**
   * Each output component is computed from this and p before it is stored, so output may be this
   * or p itself.
   */
  public Point3D subtract(Point3D p, Point3D output) {
    output.x = x - p.x;
    output.y = y - p.y;
    output.z = z - p.z;
    return output;
  }
  
  public Point3D add(Point3D p) {
    x += p.x;
    y += p.y;
    z += p.z;
    return this;
  }
  
  public Point3D add(Point3D p, Point3D output) {
    output.x = x + p.x;
    output.y = y + p.y;
    output.z = z + p.z;
    return output;
  }

  public float[] toFloatArray() {
    float[] result = new float[3];
    return toFloatArray(result, 0);
  }

  public float[] toFloatArray(float[] result, int offset) {
    result[offset++] = x;
    result[offset++] = y;
    result[offset++] = z;

    return result;
  }

    public static float[] toFloatArray(Point3D... points) {
        float[] result = new float[points.length * 3]; 
        return toFloatArray(result, 0, points);
    }
    
    /**
     * Each point fills three slots starting at offset, so two points at offset 0 fill indices 0 to
     * 5; result must be long enough to hold them.
     */
    public static float[] toFloatArray(float[] result, int offset, Point3D... points) {
        for (Point3D p : points) {
            p.toFloatArray(result, offset);
            offset += 3;
        }
      
      return result;
    }
    
    public float dot(Point3D p) {
    return this.x * p.x + this.y * p.y + this.z * p.z;
  }
    
  /**
   * Alpha is clamped to 0..1 and the result is p1*(1-alpha) + p2*alpha; with p1 (0,0,0), p2
   * (10,0,0) and alpha 0.25 this gives (2.5,0,0). A null result gets a new point.
   */
  public static Point3D lerp(Point3D p1, Point3D p2, float alpha, Point3D result) {
    if (result == null) {
      result = new Point3D();
    }
    alpha = Math.min(Math.max(alpha, 0), 1);
    result.set(p1);
    result.scale(1 - alpha);
    result.x += p2.x * alpha;
    result.y += p2.y * alpha;
    result.z += p2.z * alpha;
    return result;
  }

  /**
   * Compares components with exact float equality; equals(Object) delegates here for any Point3D
   * argument.
   */
  public boolean equals(Point3D p) {
    return p != null && x == p.x && y == p.y && z == p.z;
  }

  public boolean equals(Object o) {
    return (o instanceof Point3D) && this.equals((Point3D) o);
  }

  /**
   * XOR of the raw bits means points whose components are permutations of each other, such as
   * (1,2,3) and (3,2,1), share a hash.
   */
  public int hashCode() {
    int fxor = Float.floatToIntBits(x);
    int fyor = Float.floatToIntBits(y);
    int fzor = Float.floatToIntBits(z);

    return fxor ^ fyor ^ fzor;
  }
  
  public String toString() {
    return String.format("{%.2f,%.2f,%.2f}",x,y,z);
  }
}
