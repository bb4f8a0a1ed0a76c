// Stand-in for the face-AR engine's face tracker (not rebuilt): it has no face detector, so it
// tracks no face until a test or a try hands it landmarks with setShape.
package com.elvalia.facearlib.gl;

import android.graphics.RectF;

import com.elvalia.facearlib.UlsFaceAR;

public class UlsMultiTracker {
    public static final int MAX_TRACKERS = 5;
    final float[][] shapes = new float[MAX_TRACKERS][];
    final float[] scales = new float[MAX_TRACKERS];
    String key;
    boolean deviceSupportsFaceDetection, faceDetectionOn;
    int rotation;
    RectF faceRect;

    public void setKey(String key) {
        this.key = key;
    }

    /** Landmarks as x,y pairs in camera frame pixels, or null when face k is not tracked. */
    public synchronized float[] getShape(int k) {
        return shapes[k];
    }

    public synchronized float getScaleInImage(int k) {
        return scales[k];
    }

    public void setShape(int k, float[] shape, float scale) {
        boolean wasTracked;
        synchronized (this) {
            wasTracked = shapes[k] != null;
            shapes[k] = shape;
            scales[k] = shape == null ? 0 : scale;
        }
        if (wasTracked != (shape != null)) {
            UlsFaceAR.faceTracked(shape != null);
        }
    }

    /** A camera frame; with no detector nothing in it is found. */
    public void update(byte[] nv21, int width, int height) {
    }

    public void setDeviceSupportsFaceDetection(boolean supported) {
        deviceSupportsFaceDetection = supported;
    }

    public void updateConfig(int rotation, boolean faceDetectionOn) {
        this.rotation = rotation;
        this.faceDetectionOn = faceDetectionOn;
    }

    public void reset(int rotation, RectF faceRect) {
        this.rotation = rotation;
        this.faceRect = faceRect;
    }
}
