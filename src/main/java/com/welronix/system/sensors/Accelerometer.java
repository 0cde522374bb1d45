/*
 * Shares one accelerometer listener among a tree of data providers. The static root provider
 * registers with SensorManager, turns each sensor event into units of g plus a time step, and
 * pushes the values to its child FilteredDataProviders. Each child runs its Filter and pushes the
 * filtered values on to its own children. Each provider from getRawDataProvider hangs under the
 * root through a SlowDataFilter, whose interval sets the sensor rate, and getFilteredDataProvider
 * adds one more level under that. A child joins its parent's list only when opened, which opens
 * the parent if needed; when the last child leaves, a parent that was not opened directly closes
 * too.
 */
package com.welronix.system.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.welronix.system.ConcreteApplication;
import com.welronix.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Accelerometer {    
    /**
     * Set by initialize from whether SensorManager lists any accelerometer, and read through
     * isSupported.
     */
    private static boolean supported;
    private static boolean initialized;
    private static RootDataProvider root;
    /**
     * Set by RootDataProvider.openImplicit when registering the listener took over 300 ms. From
     * then on the root ignores close() and accepts only lower intervals.
     */
    private static boolean keepRootOpen;
    
    private static void initialize() {
        SensorManager mgr = (SensorManager)ConcreteApplication.getConcreteApplication().getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = mgr.getSensorList(Sensor.TYPE_ACCELEROMETER);
        supported = sensors.size()>0;
    }
    
    /**
     * Sees if there is an accelerometer on the device.
     * @return whether there is an accelerometer on the device.
     */
    public static boolean isSupported() {
    	if(!initialized){
    		initialize();
    	}
        return supported;
    }
    
    /**
     * Obtains an object to collect raw data from the accelerometer.  See AccelerometerDataProvider
     * for details.
     * @param maxUpdateInterval the maximum time that you want to go between updates.
     * @return an AccelerometerDataProvider to collect raw data.
     * @throws UnsupportedOperationException if the device does not have an accelerometer.
     */
    public static AccelerometerDataProvider getRawDataProvider(float maxUpdateInterval) throws UnsupportedOperationException {
        // The root is created once, with the first caller's interval, and shared by every later
        // provider; later intervals reach it through getFilteredDataProvider below.
        if (root == null) {
            root = new RootDataProvider(maxUpdateInterval);
        }
        
        // Each caller gets its own SlowDataFilter, which passes values through unchanged and whose
        // interval the root uses to pick the sensor rate. The returned provider is not yet in the
        // root's list and receives nothing until it is opened.
        SlowDataFilter filter = new SlowDataFilter(maxUpdateInterval);
        AccelerometerDataProvider toReturn = root.getFilteredDataProvider(filter);
        
        return toReturn;
    }
    
    /**
     * Obtains an object to provide accelerometer data, filtered by whatever filter you want.
     * See AccelerometerDataProvider for details.
     * @param maxUpdateInterval the maximum time that you want to go between updates.
     * @param filter the filter to use.
     * @return an AccelerometerDataProvider using the filter you specify.
     * @throws UnsupportedOperationException if the device does not have an accelerometer.
     */
    public static AccelerometerDataProvider getFilteredDataProvider(float maxUpdateInterval, Filter filter) throws UnsupportedOperationException {
        // Builds the chain root, then a pass-through provider carrying the interval, then the
        // caller's filter, so the filter sees data at the root's chosen rate.
        AccelerometerDataProvider root = getRawDataProvider(maxUpdateInterval);
        return root.getFilteredDataProvider(filter);
    }
    
    /**
     * A filter that just allows you to get the raw data, limiting frequency of updates for
     * better performance.
     */
    private static class SlowDataFilter extends Filter.Adapter {        
        private float x, y, z;
        private float maxUpdateInterval;
        
        public SlowDataFilter(float maxUpdateInterval) {
            this.maxUpdateInterval = maxUpdateInterval;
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
        
        public void processData(float x, float y, float z, float timeDelta) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
        
        public void reset() {
            x = y = z = 0;
        }
    }
    
    private abstract static class DataProvider extends AbstractAccelerometerDataProvider implements SensorEventListener {
        protected float updateInterval;
        private Sensor sensor;
        
        /*package*/ float x, y, z;
        
        /**
         * True after open(). It stops closeImplicit from closing the sensor when the last child
         * leaves, and doClose clears it.
         */
        private boolean explicitlyOpened;
        /**
         * Timestamp of the previous sensor event; zero until the first event, and not cleared on
         * close.
         */
        long lastTimestamp;
        private boolean justOpened;
        
        // Sensor values are divided by this to convert m/s^2 into units of g
        protected static final float ACCELERATION_DUE_TO_GRAVITY = -9.80665f;
        
        public DataProvider(float updateInterval) {
            this.updateInterval = updateInterval;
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
        
        @Override
        public void open() {
            openImplicit();
            explicitlyOpened = true;
        }
        
        @Override
        protected void closeImplicit() {
            // Closes only when nobody opened this provider directly and no child remains in its
            // list.
            if (!explicitlyOpened && filteredProviders.size()==0) {
                close();
            }
        }
        
        protected void processRawData(float x, float y, float z, float timeDelta) {
            this.x = x;
            this.y = y;
            this.z = z;
            // The first event after openImplicit is stored but not passed on. Because
            // lastTimestamp survives a close, that event's delta would span the whole time the
            // sensor was off.
            if (!justOpened) {
                processChildren(x, y, z, timeDelta);
            } else {
                justOpened = false;
            }
        }
        
        public void doClose() {
            // A null sensor means the provider is already closed, so repeated closes do nothing.
            if (sensor!=null) {
                Log.tagI("Accelerometer", "Closing accelerometer");
                SensorManager mgr = (SensorManager)ConcreteApplication.getConcreteApplication().getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
                mgr.unregisterListener(this, sensor);
                sensor = null;
                explicitlyOpened = false;
            }
        }
        
        @Override
        public void close() {
            doClose();
        }
        
        @Override
        protected void openImplicit() {
            if (sensor==null) {
                Log.tagI("Accelerometer", "Opening accelerometer");
                justOpened = true;
                
                SensorManager mgr = (SensorManager)ConcreteApplication.getConcreteApplication().getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
                List<Sensor> sensors = mgr.getSensorList(Sensor.TYPE_ACCELEROMETER);
                // Reached when a provider is opened on a device with no accelerometer; creating
                // providers does not check this.
                if (sensors.size()==0) {
                    throw new UnsupportedOperationException("This device does not have an accelerometer");
                }
                sensor = (Sensor)sensors.get(0);
                
                mgr.registerListener(this, sensor, getRate());
            }
        }
        
        /**
         * Maps the interval onto the four SensorManager delay constants by thresholds. For
         * example, 0.5 gives SENSOR_DELAY_UI, 0.05 gives SENSOR_DELAY_GAME and 0.01 gives
         * SENSOR_DELAY_FASTEST.
         */
        private int getRate() {
            return updateInterval>=1 ? SensorManager.SENSOR_DELAY_NORMAL : updateInterval >= 0.3f ? SensorManager.SENSOR_DELAY_UI : updateInterval >= 0.03f ? SensorManager.SENSOR_DELAY_GAME : SensorManager.SENSOR_DELAY_FASTEST;
        }

        // ---------------------------------------------------------------------------------------------
        // SensorEventListener interface
        
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            long newTimestamp = event.timestamp;
            float delta = 0;
            // event.timestamp is in nanoseconds, so the step is scaled to seconds; events
            // 20,000,000 ns apart give 0.02. The first event, or one whose timestamp does not
            // increase, gets a step of 0.
            if(lastTimestamp != 0 && lastTimestamp < newTimestamp){
                delta = (newTimestamp - lastTimestamp) * (1f / 1000000000f);
            }
            // Dividing by the negative constant converts to g and also flips the sign, so a
            // reading of 9.80665 becomes -1.
            processRawData(event.values[0]/ACCELERATION_DUE_TO_GRAVITY, event.values[1]/ACCELERATION_DUE_TO_GRAVITY, event.values[2]/ACCELERATION_DUE_TO_GRAVITY, delta);
            lastTimestamp = newTimestamp;
        }

        @Override
        public boolean isOpen() {
            return sensor!=null;
        }
    }
    
    private static class RootDataProvider extends DataProvider {
        public RootDataProvider(float updateInterval) {
            super(updateInterval);
        }
        
        private void resetInterval() {
            // Takes the smallest interval asked for by any SlowDataFilter child. With no such
            // child, min stays Float.MAX_VALUE.
            float min = Float.MAX_VALUE;
            synchronized(filteredProviders){
            
	            for (int i=0, length = filteredProviders.size(); i<length; i++) {
	                Filter filter = ((FilteredDataProvider)filteredProviders.get(i)).filter;
	                if (filter instanceof SlowDataFilter) {
	                    min = Math.min(((SlowDataFilter)filter).maxUpdateInterval, min);
	                }
	            }
            }
            
            // Applies the new interval when it differs, except that once keepRootOpen is set only
            // a lower one is taken. Example: with children at 0.5 and 0.1, removing the 0.1 child
            // moves the interval from 0.1 to 0.5. The sensor is closed and reopened so that
            // registerListener uses the new rate.
            if (min != updateInterval && (!keepRootOpen || min < updateInterval)) {
                updateInterval = min;
                if (isOpen()) {
                    close();
                    openImplicit();
                }
            }
        }
        
        @Override
        public AccelerometerDataProvider getFilteredDataProvider(Filter filter) {
            // The filter must be a SlowDataFilter, as getRawDataProvider always passes. The
            // interval is only lowered here; it rises again in resetInterval once children leave.
            float maxUI = ((SlowDataFilter)filter).maxUpdateInterval;
            float min = Math.min(maxUI, updateInterval);
            if (min < updateInterval) {
                updateInterval = min;
                if (isOpen()) {
                    close();
                    openImplicit();
                }
            }
            
            return super.getFilteredDataProvider(filter);
        }
        
        @Override
        public void closeImplicit() {
            // If the provider stayed open, the remaining children may allow a slower rate. If it
            // closed, the interval goes to Float.MAX_VALUE so the next request sets it outright.
            super.closeImplicit();
            if (isOpen()) {
                resetInterval();
            } else {
                updateInterval = Float.MAX_VALUE;
            }
        }
        
        @Override
        public void close() {
            // Once keepRootOpen is set, the listener stays registered for the life of the process.
            if (!keepRootOpen) {
                super.close();
            }
        }
        
        @Override
        public void addFilteredProvider(FilteredDataProvider provider) {
        	// Recomputes the interval after adding, so an opened child with a lower interval
        	// speeds up the sensor.
        	synchronized(filteredProviders){
        		filteredProviders.add(provider);
        	}
            resetInterval();
        }
        
        @Override
        public void openImplicit() {
            // Times the registration, because a slow open switches the root into never closing.
            long start = SystemClock.elapsedRealtime();
            super.openImplicit();
            long end = SystemClock.elapsedRealtime();
            if ((end-start) > 300) {
                Log.tagW("Accelerometer", "Openning the accelerometer took absurdly long (" + (end-start) + " ms). " +
                        "Activating hack to never close it!");
                keepRootOpen = true;
            }
        }
    }
    
    private static class FilteredDataProvider extends AbstractAccelerometerDataProvider {
        private Filter filter;
        private boolean open;
        private boolean explicitlyOpened;
        AbstractAccelerometerDataProvider parent;
        
        public FilteredDataProvider(Filter filter, AbstractAccelerometerDataProvider parent) {
            this.filter = filter;
            this.parent = parent;
        }
        
        public float getX() {
            return filter.getX();
        }
        
        public float getY() {
            return filter.getY();
        }
        
        public float getZ() {
            return filter.getZ();
        }
        
        public void doClose() {
        	// Leaving the parent's list stops data to this provider; the parent may then close,
        	// and the filter is cleared for a later reopen.
        	synchronized(parent.filteredProviders){
        		parent.filteredProviders.remove(this);
        	}
            parent.closeImplicit();
            open = false;
            filter.reset();
        }

        @Override
        public void close() {
            explicitlyOpened = false;
            // Stays open while it has children of its own; the last child's closeImplicit then
            // calls doClose.
            if (filteredProviders==null || filteredProviders.size()==0) {
                doClose();
            }
        }

        @Override
        public void open() {
            explicitlyOpened = true;
            openImplicit();
        }
        
        @Override
        protected void openImplicit() {
            // Joining the parent happens here rather than at construction, so only opened
            // providers receive data. The parent is opened on demand, which can recurse up to the
            // root.
            if (!open) {
                parent.addFilteredProvider(this);
                if (!parent.isOpen()) {
                    parent.openImplicit();
                }
                open = true;
            }
        }
        
        @Override
        protected void closeImplicit() {
            if (!explicitlyOpened && filteredProviders.size()==0) {
                doClose();
            }
        }
        
        @Override
        protected void processRawData(float x, float y, float z, float timeDelta) {
            filter.processData(x, y, z, timeDelta);
            processChildren(filter.getX(), filter.getY(), filter.getZ(), timeDelta);
        }

        @Override
        public boolean isOpen() {
            // Reports open only while the whole chain up to the root is open.
            return open && parent.isOpen();
        }
    }
    
    private abstract static class AbstractAccelerometerDataProvider implements AccelerometerDataProvider {
        protected List<AbstractAccelerometerDataProvider> filteredProviders;
        
        public float[] getData() {
            float[] ret = new float[3];
            getData(ret);
            return ret;
        }
        
        public void getData(float[] writeTo) {
            writeTo[0] = getX();
            writeTo[1] = getY();
            writeTo[2] = getZ();
        }
        
        public AccelerometerDataProvider getFilteredDataProvider(Filter filter) {
            FilteredDataProvider provider = new FilteredDataProvider(filter, this);
            // Creates this provider's child list on first use; the new child is added to it only
            // when opened.
            if (filteredProviders==null) {
                filteredProviders = new ArrayList<AbstractAccelerometerDataProvider>();
            }
            return provider;
        }

        protected void processChildren(float x, float y, float z, float timeDelta) {
            if (filteredProviders==null) {
                return;
            }
            
            // Adding, removing and this iteration all lock the list itself, so the list does not
            // change while events are being passed on.
            synchronized(filteredProviders) {
	            for (int i=0, length=filteredProviders.size(); i<length; i++) {
	                ((AbstractAccelerometerDataProvider)filteredProviders.get(i)).processRawData(x, y, z, timeDelta);
	            }
            }
        }
        
        public void addFilteredProvider(FilteredDataProvider provider) {
        	synchronized(filteredProviders){
        		filteredProviders.add(provider);
        	}
        }
        
        protected abstract void closeImplicit();
        
        protected abstract void openImplicit();
        
        protected abstract void processRawData(float x, float y, float z, float timeDelta);
    }
}
