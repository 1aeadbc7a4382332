/*
 * Listens to the rotation-vector sensor only between onResume and onPause. Each reading becomes a
 * rotation matrix and then three orientation angles, which are converted to degrees and handed to
 * the subclass through onRotationChanged. The sensor manager is fetched in onCreate, so onResume
 * relies on onCreate having run first.
 */
package com.obnebex.fly.streaming.fragments;

import android.app.Fragment;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

/**
 * A fragment told of the device's rotation while it is resumed.
 */
public abstract class RotationAwareFragment extends Fragment implements SensorEventListener {

    private static final int SENSOR_TYPE = Sensor.TYPE_ROTATION_VECTOR;

    private SensorManager mSensorManager;
    /**
     * Both buffers are reused for every event so no arrays are allocated per reading; the
     * 9-element size selects the 3x3 form of getRotationMatrixFromVector.
     */
    private final float[] mRotationMatrix = new float[9];
    private final float[] mOrientation = new float[3];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fastest delay makes onSensorChanged, and so onRotationChanged, fire as often as the
        // sensor allows.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(SENSOR_TYPE),
                SensorManager.SENSOR_DELAY_FASTEST);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Without unregistering here, readings would keep arriving while the fragment is paused.
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
        SensorManager.getOrientation(mRotationMatrix, mOrientation);
        // For example, an orientation value of π/2 rad reaches the subclass as 90.0 degrees.
        onRotationChanged(Math.toDegrees(mOrientation[0]), Math.toDegrees(mOrientation[1]),
                Math.toDegrees(mOrientation[2]));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Angles in degrees, in the order getOrientation gives them: azimuth, pitch, roll.
     */
    protected abstract void onRotationChanged(double azimuth, double pitch, double roll);
}
