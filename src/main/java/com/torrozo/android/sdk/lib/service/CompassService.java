/*
 * Wraps the orientation sensor. The constructor looks up the SensorManager and its default
 * TYPE_ORIENTATION sensor, and start() registers this object for updates at normal rate. Each
 * reading's first value is rounded to whole degrees and passed to the CompassListener, and stop()
 * unregisters.
 */
package com.torrozo.android.sdk.lib.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class CompassService implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor sensor;
    private CompassListener listener;

    public CompassService(Context context) {
        // Any failure is swallowed and leaves the fields null, so start() then returns false.
        try {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

            if (sensorManager != null && sensor == null) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean start() {
        // Returns false if there is no sensor or registration fails; otherwise returns true.
        if (sensorManager != null && sensor != null)
            return sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        else
            return false;
    }

    public void stop() {
        if (sensorManager == null) {
            return;
        }
        sensorManager.unregisterListener(this);
    }

    public void setListener(CompassListener l) {
        listener = l;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized(this) {
            // Rounds to the nearest degree. For example, 359.6 becomes 360 rather than wrapping to
            // 0.
            int degree = Math.round(event.values[0]);
            if (listener != null) {
                listener.onNewDegree(degree);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Callers set this with setListener. If none is set, readings are dropped.
     */
    public interface CompassListener {
        public void onNewDegree(int degree);
    }
}
