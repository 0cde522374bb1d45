/*
 * Smooths each accelerometer axis by moving the output part of the way toward each new sample.
 */
package com.welronix.system.sensors;

public class LowpassFilter extends Filter.Adapter {
    private float RC;
    private float x, y, z;
    
    public LowpassFilter(float cutFrequency) {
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
    }
    
    public void processData(float x, float y, float z, float timeDelta) {
        // For a cut frequency of 10, RC is 0.1; with a step of 0.02, alpha is 0.02/0.12 ≈ 0.167,
        // so the output moves a sixth of the way toward the input. A step of 0 leaves the output
        // unchanged.
        float alpha = timeDelta/(RC+timeDelta);
        
        this.x += alpha*(x-this.x);
        this.y += alpha*(y-this.y);
        this.z += alpha*(z-this.z);
    }
}
