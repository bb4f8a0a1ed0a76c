// Stand-in for the face-AR engine's GL renderer (not rebuilt): the camera frame size, the tracker,
// and the overlays drawn on a composed frame with a Canvas.
package com.elvalia.facearlib.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.elvalia.facearlib.FaceARLibJNI;
import com.elvalia.facearlib.UlsFaceAR;

public class UlsRenderer {
    public static int mCameraWidth = 640;
    public static int mCameraHeight = 480;
    public static UlsMultiTracker mULSTracker = new UlsMultiTracker();

    /** Each overlay's image: a face sticker centred on its landmark of each tracked face, scaled; a scene at its coordinates. */
    public static void drawOverlays(Canvas canvas) {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (UlsFaceAR.AnimationObject object : UlsFaceAR.getAnimationObjects()) {
            Bitmap image = FaceARLibJNI.getMat(object.mat);
            if (image == null) {
                continue;
            }
            if (object.isScene) {
                canvas.drawBitmap(image, null, new RectF(object.x, object.y, object.x + image.getWidth() * object.scale,
                        object.y + image.getHeight() * object.scale), paint);
                continue;
            }
            for (int k = 0; k < UlsMultiTracker.MAX_TRACKERS; k++) {
                float[] shape = mULSTracker.getShape(k);
                if (shape == null || shape.length <= object.pointIndex * 2 + 1) {
                    continue;
                }
                float scale = object.scale * mULSTracker.getScaleInImage(k);
                float x = shape[object.pointIndex * 2], y = shape[object.pointIndex * 2 + 1];
                float halfW = image.getWidth() * scale / 2, halfH = image.getHeight() * scale / 2;
                canvas.drawBitmap(image, null, new RectF(x - halfW, y - halfH, x + halfW, y + halfH), paint);
            }
        }
    }
}
