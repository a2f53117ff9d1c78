/*
 * Registers itself with the accelerometer when the first callback arrives and unregisters when the
 * last one leaves, so callbacks is both the audience and the sensor's on/off switch. Each reading
 * is mapped to one of four rotations, and only a change is broadcast.
 */
package ru.torritra.torritra.camera.streaming

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.abs

/**
 * Tells its callbacks the device rotation (0, 90, 180 or 270 degrees) from the accelerometer,
 * once per change. The sensor is listened to while at least one callback is registered.
 */
class OrientationListener(private val sensorManager: SensorManager) : SensorEventListener {
    interface OrientationCallback {
        fun onRotationChanged(rotation: Int)
    }

    private val callbacks = LinkedHashSet<OrientationCallback>()
    /**
     * Starts at 0, so a first upright reading sends nothing.
     */
    private var rotation = 0

    fun register(callback: OrientationCallback) {
        if (callbacks.isEmpty()) {
            // Without an accelerometer, callbacks are still stored but never called.
            sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
                sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
            }
        }
        callbacks.add(callback)
    }

    fun unregister(callback: OrientationCallback) {
        callbacks.remove(callback)
        if (callbacks.isEmpty()) sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        val x = event.values[0]
        val y = event.values[1]
        // Gravity along y means upright or upside down, along x a side down; near flat keeps the last.
        if (abs(x) < 3f && abs(y) < 3f) return
        // Example: x 6, y -8 lets y win because it is larger, and y is negative, so the rotation
        // is 180.
        val newRotation = if (abs(y) >= abs(x)) {
            if (y > 0) 0 else 180
        } else {
            if (x > 0) 90 else 270
        }
        if (newRotation != rotation) {
            rotation = newRotation
            // Iterates a copy, so a callback may register or unregister without breaking the loop.
            callbacks.toList().forEach { it.onRotationChanged(newRotation) }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}
