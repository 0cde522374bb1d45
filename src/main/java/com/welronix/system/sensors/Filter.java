package com.welronix.system.sensors;

/**
 * Turns accelerometer samples, in units of g, into filtered x, y and z values. timeDelta is in
 * seconds.
 */
public interface Filter {
    
    /**
     * Consume raw data.
     * @param x the swingX of the accelerometer
     * @param y the swingY of the accelerometer
     * @param z the swingZ of the accelerometer
     * @param timeDelta the time between the previous data and this data.
     */
    public void processData(float x, float y, float z, float timeDelta);
    
    /**
     * Read the filtered swingX value.
     * @return the x value
     */
    public float getX();
    
    /**
     * Read the filtered swingY value.
     * @return the y value
     */
    public float getY();
    
    /**
     * Read the filtered swingZ value.
     * @return the z value
     */
    public float getZ();
    
    /**
     * Read the filtered values into an array of 3 floats.
     * @param ret the destination for the data.
     */
    public void getData(float[] ret);
    
    /**
     * Get an array of 3 filtered values.
     * @return an array containing the filtered values.
     */
    public float[] getData();
    
    /**
     * Reset the internal filter state, if applicable.
     */
    public void reset();
    
    /**
     * Supplies the array getters from getX, getY and getZ; the array must hold at least 3
     * elements.
     */
    public static abstract class Adapter implements Filter {
        
        public void getData(float[] ret) {
            ret[0] = getX();
            ret[1] = getY();
            ret[2] = getZ();
        }
        
        public float[] getData() {
            float[] ret = new float[3];
            getData(ret);
            return ret;
        }
    }
}
