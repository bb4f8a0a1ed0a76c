// Stand-in for the maker's ads library (not in this repository): asks the ad stand-in for a native
// ad for its container and tells the listener the outcome.
package com.elvalia.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;

public class AdmobNativeAdvancedHelper {
    AdmobNativeAdvancedAdLoadListener listener;

    public interface AdmobNativeAdvancedAdLoadListener {
        void onAdLoaded();

        void onAdFailed();
    }

    public AdmobNativeAdvancedHelper(Activity activity, int containerId, int adUnitId, boolean isSmall, int[] adCategoryArray,
                                     int[] adCategoryRetryCountArray, int appInstallLayoutId, int contentLayoutId, boolean isFront) {
        load();
    }

    public AdmobNativeAdvancedHelper(Activity activity, int adUnitId, int containerId, int appInstallLayoutId,
                                     int contentLayoutId, boolean isSmall, int backgroundColor) {
        load();
    }

    void load() {
        new AdLoader.Builder().withAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (listener != null) listener.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (listener != null) listener.onAdFailed();
            }
        }).build().loadAd(new AdRequest.Builder().build());
    }

    public void setAdmobNativeAdvancedAdLoadListener(AdmobNativeAdvancedAdLoadListener listener) {
        this.listener = listener;
    }
}
