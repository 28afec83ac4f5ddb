/*
 * Watches the device's default proximity sensor and reports short "near" episodes: when the sensor
 * goes near and then far again within 1500 ms, the listener gets the episode's length. The
 * AppPreferences wave-gesture flag gates registration: startListening registers only while it is
 * set and otherwise calls stopListening. The sensor callback and stopListening share the episode
 * state nearStartTime and nearEndTime, where 0 means no episode is open.
 */
package com.lanvino.Utils.proximity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Utils.preferences.AppPreferences;

public class ProximitySensor {

    public interface ProximityListener {
        void onNearDuration(long millis);
        void onError(String error);
    }

    private static ProximitySensor instance;

    private final SensorManager sensorManager;
    private Sensor proximitySensor;
    private ProximityListener listener;
    private boolean isNear = false;
    private long nearStartTime = 0, nearEndTime = 0;
    private long lastEventTimestamp = 0;
    private SensorEventListener sensorListener;

    public static synchronized ProximitySensor getInstance() {
        if (instance == null)
            instance = new ProximitySensor();

        return instance;
    }

    private ProximitySensor() {
        sensorManager = (SensorManager) OneTalkApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // Without a sensor, sensorListener stays null, and startListening and stopListening report
        // NO_SENSOR_AVAILABLE instead.
        if (proximitySensor != null) {
            sensorListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent sensorEvent) {
                    // Events that repeat the previous event's timestamp are ignored.
                    if (lastEventTimestamp != sensorEvent.timestamp) {

                        // values[0] is the distance in centimetres, and anything below 4 counts as
                        // near.
                        isNear = sensorEvent.values[0] < 4;
                        if (isNear && nearStartTime == 0) {
                            nearStartTime = System.currentTimeMillis();
                        } else if (nearStartTime != 0) {
                            nearEndTime = System.currentTimeMillis();
                        }

                        if (!isNear && nearStartTime != 0) {
                            // For example, near at 0 ms and far at 900 ms reports 900; far at 2000
                            // ms reports nothing, but the episode is still reset.
                            if (nearEndTime - nearStartTime < 1500)
                                listener.onNearDuration(nearEndTime - nearStartTime);
                            nearStartTime = 0;
                            nearEndTime = 0;
                        }
                    }

                    lastEventTimestamp = sensorEvent.timestamp;
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int i) {
                }
            };
        }
    }

    public void startListening(ProximityListener listener) {
        if (isSensorEnabled()) {

            // The listener is only stored while the preference is enabled.
            this.listener = listener;

            if (proximitySensor != null && sensorListener != null) {
                sensorManager.registerListener(sensorListener, proximitySensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
            } else {
                if (this.listener != null)
                    this.listener.onError(SensorErrors.SensorError.NO_SENSOR_AVAILABLE.name());
            }
        } else {
            // With the preference off, this unregisters, or reports NO_SENSOR_AVAILABLE to any
            // listener stored earlier.
            stopListening();
        }
    }

    public void stopListening() {
        if (proximitySensor != null && sensorListener != null) {
            sensorManager.unregisterListener(sensorListener, proximitySensor);
        } else {
            if (listener != null)
                this.listener.onError(SensorErrors.SensorError.NO_SENSOR_AVAILABLE.name());
        }

        // Clears any open episode so it cannot carry over into the next registration.
        nearStartTime = 0;
        nearEndTime = 0;
    }

    public void setSensorEnabled(boolean enabled) {
        // Only persists the flag; it takes effect on the next startListening call.
        AppPreferences.getInstance().setWaveGestureSend(enabled);
    }

    public boolean isSensorEnabled() {
        return AppPreferences.getInstance().isWaveGestureSend();
    }
}
