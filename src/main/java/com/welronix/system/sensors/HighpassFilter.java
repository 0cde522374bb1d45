/*
 * Keeps only the changes in the accelerometer signal on each axis, using a first-order high-pass
 * recurrence over the previous input.
 */
package com.welronix.system.sensors;

public class HighpassFilter extends Filter.Adapter {
    private float RC;
    
    private float lastX, lastY, lastZ;
    private float x, y, z;
    
    /**
     * After a reset, the next sample only seeds lastX, lastY and lastZ, and the output stays 0.
     */
    private boolean reset = true;
    
    /**
     * Create a new HighpassFilter.
     * @param cutFrequency The frequency to cut off.
     */
    public HighpassFilter(float cutFrequency) {
        this.RC = 1f/cutFrequency;
    }
    
    public float getX() {
        return x;
    }
    
    public float getY() {
        return y;
    }
    
    public float getZ() {
        return z;
    }
    
    public void reset() {
        x=y=z=0;
        reset = true;
    }
    
    public void processData(float x, float y, float z, float timeDelta) {
        if (reset) {
            reset = false;
        } else {
            // For a cut frequency of 10, RC is 0.1; with a step of 0.02, alpha is 0.1/0.12 ≈
            // 0.833. A step of 0 gives alpha 1.
            float alpha = RC / (RC+timeDelta);
            
            this.x = alpha * (this.x + x - lastX);
            this.y = alpha * (this.y + y - lastY);
            this.z = alpha * (this.z + z - lastZ);
        }
        
        lastX = x;
        lastY = y;
        lastZ = z;
    }
}
