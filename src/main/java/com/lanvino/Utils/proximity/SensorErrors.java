/*
 * Holds the error codes ProximitySensor reports; onError receives the value's name as a string.
 */
package com.lanvino.Utils.proximity;

public class SensorErrors {
    public enum SensorError {
        NO_SENSOR_AVAILABLE
    }

}
