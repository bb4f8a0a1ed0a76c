// Stand-in for the maker's square editor library (not in this repository): bitmap sizes that fit
// in the memory this app has.
package com.elvalia.instasquare.lib;

import android.content.Context;
import android.util.Log;

public class Utility {
    /** The longest side that count ARGB bitmaps may have in a quarter of the free heap, at most upper. */
    public static int maxSizeForDimension(Context context, int count, float upper) {
        double side = Math.sqrt(freeMemory() / 4.0 / 4.0 / count);
        return (int) Math.min(side, upper);
    }

    static long freeMemory() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    public static void logFreeMemory(Context context) {
        Log.d("Utility", "free memory " + freeMemory() / 1024 + " KB");
    }
}
