// Stand-in for the Bugsnag crash reporter: a service, not rebuilt; it sends nothing anywhere.
package com.bugsnag.android;

import android.content.Context;
import android.util.Log;

public class Bugsnag {
    public static void init(Context context) {
        Log.d("Bugsnag", "crash reporting stand-in: nothing is sent");
    }
}
