// Stand-in for the face-AR engine (native code, not rebuilt): keeps what the app sets, the overlays
// that the renderer stand-in draws, and calls the app's camera and face callbacks.
package com.elvalia.facearlib;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class UlsFaceAR {
    public interface CameraCallback {
        void onCameraOpen();

        void onCameraClose();
    }

    public interface FaceDetectionCallback {
        void onNewlyFaceDeteced();

        void onFaceLost();
    }

    /** An overlay: a face sticker anchored at a landmark, or a scene at its coordinates. */
    public static class AnimationObject {
        public String path;
        public long mat;
        public int width, height;
        public boolean isScene;
        public int pointIndex, x, y;
        public boolean isRotationNeeded;
        public float scale;
    }

    static CameraCallback cameraCallback;
    static FaceDetectionCallback faceDetectionCallback;
    static boolean beautify;
    static float eyeSize;
    static String mask;
    static boolean watermarkWhileRecording = true;
    static final TreeMap<Integer, AnimationObject> animationObjects = new TreeMap<>();

    public static void enableBeautifyFilters(boolean enable) {
        beautify = enable;
    }

    public static void adjustEyeSize(float size) {
        eyeSize = size;
    }

    public static void setMask(String path) {
        mask = path;
    }

    public static void insertAnimationObjectAtIndex(int index, String path, long mat, int[] size, int pointIndex, boolean isRotationNeeded, float scale) {
        AnimationObject object = object(path, mat, size, isRotationNeeded, scale);
        object.pointIndex = pointIndex;
        put(index, object);
    }

    public static void insertAnimationObjectAtIndex(int index, String path, long mat, int[] size, int x, int y, boolean isRotationNeeded, float scale) {
        AnimationObject object = object(path, mat, size, isRotationNeeded, scale);
        object.isScene = true;
        object.x = x;
        object.y = y;
        put(index, object);
    }

    static AnimationObject object(String path, long mat, int[] size, boolean isRotationNeeded, float scale) {
        AnimationObject object = new AnimationObject();
        object.path = path;
        object.mat = mat;
        object.width = size[0];
        object.height = size[1];
        object.isRotationNeeded = isRotationNeeded;
        object.scale = scale;
        return object;
    }

    static synchronized void put(int index, AnimationObject object) {
        animationObjects.put(index, object);
    }

    public static synchronized void cleanAnimationObjectAtIndex(int index) {
        animationObjects.remove(index);
    }

    public static synchronized void cleanAllAnimationObjects() {
        animationObjects.clear();
    }

    /** The overlays in index order. */
    public static synchronized List<AnimationObject> getAnimationObjects() {
        return new ArrayList<>(animationObjects.values());
    }

    public static void cleanWatermarkWhileRecording() {
        watermarkWhileRecording = false;
    }

    public static void setCameraCallback(CameraCallback callback) {
        cameraCallback = callback;
    }

    public static void setFaceDetectionCallback(FaceDetectionCallback callback) {
        faceDetectionCallback = callback;
    }

    public static void cameraOpened(boolean open) {
        CameraCallback callback = cameraCallback;
        if (callback != null) {
            if (open) callback.onCameraOpen();
            else callback.onCameraClose();
        }
    }

    public static void faceTracked(boolean found) {
        FaceDetectionCallback callback = faceDetectionCallback;
        if (callback != null) {
            if (found) callback.onNewlyFaceDeteced();
            else callback.onFaceLost();
        }
    }
}
