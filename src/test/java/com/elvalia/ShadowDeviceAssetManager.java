package com.elvalia;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.TreeSet;

/**
 * Robolectric's AssetManager.list names the files of sub-folders ("dog/mask.json") instead of the
 * sub-folders ("dog") as a device does. This lists as a device does.
 */
@Implements(value = AssetManager.class, minSdk = 35)
public class ShadowDeviceAssetManager extends ShadowArscAssetManager14 {
    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] names = ShadowArscAssetManager14.nativeList(ptr, path);
        if (names == null) {
            return null;
        }
        TreeSet<String> own = new TreeSet<>();
        for (String name : names) {
            own.add(name.split("/")[0]);
        }
        return own.toArray(new String[0]);
    }
}
