// Stand-in for the face-AR engine's native mats (the engine is not rebuilt): a handle a decoded image.
// Deleting a mat that is not live fails, as freeing native memory twice would.
package com.elvalia.facearlib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class FaceARLibJNI {
    static final AtomicLong nextMat = new AtomicLong(1);
    static final Map<Long, Bitmap> mats = new ConcurrentHashMap<>();
    static final Set<Long> live = ConcurrentHashMap.newKeySet();

    public static long createMat() {
        long mat = nextMat.getAndIncrement();
        live.add(mat);
        return mat;
    }

    /** Decodes the PNG at path into mat and writes its width and height into size. */
    public static boolean initMat(String path, long mat, int[] size) {
        Bitmap image = BitmapFactory.decodeFile(path);
        if (image == null) {
            return false;
        }
        mats.put(mat, image);
        size[0] = image.getWidth();
        size[1] = image.getHeight();
        return true;
    }

    public static void deleteMat(long mat) {
        if (!live.remove(mat)) {
            throw new IllegalStateException("mat " + mat + " is not live");
        }
        mats.remove(mat);
    }

    /** The image decoded into mat, or null. */
    public static Bitmap getMat(long mat) {
        return mats.get(mat);
    }
}
