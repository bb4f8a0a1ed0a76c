/*
 * Binds to the store's in-app billing service when built. Once connected, it reads the owned
 * items; if the pro item is among them, it marks the app pro and tells the listener to remove the
 * ads. The purchase runs in the store's own screen, started for a result under REQUEST_PURCHASE.
 * mHelper.handleActivityResult takes that result and, on success, rereads the owned items rather
 * than parsing the returned data. Both service calls first check mService, which is null before
 * connecting and after a disconnect.
 */
package com.elvalia.nocrop;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.elvalia.common_libs.CommonLibrary;

import java.util.ArrayList;

/**
 * The pro upgrade through the store's billing service: reads the items owned once connected, starts
 * the purchase and takes its result. An owned pro item is stored and removes the ads.
 */
public class BillingHelper {
    private static final String TAG = "BillingHelper";
    /**
     * The product id looked for among the owned items and asked for in the buy intent.
     */
    static final String SKU_PRO = "com.elvalia.nocrop.pro";
    /**
     * Lets handleActivityResult tell the purchase's result from those of other requests.
     */
    static final int REQUEST_PURCHASE = 10001;
    static final int API_VERSION = 3;

    public interface RemoveAdsListener {
        void onRemoveAds();
    }

    private final Context context;
    private final Activity activity;
    private final RemoveAdsListener listener;
    IInAppBillingService mService;
    public final IabHelper mHelper = new IabHelper();

    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            readOwnedItems();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    public BillingHelper(Context context, Activity activity, RemoveAdsListener listener) {
        this.context = context;
        this.activity = activity;
        this.listener = listener;
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the store's package makes the intent explicit, which bindService requires on
        // newer Android releases.
        serviceIntent.setPackage("com.android.vending");
        context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    void readOwnedItems() {
        if (mService == null) {
            return;
        }
        try {
            Bundle owned = mService.getPurchases(API_VERSION, context.getPackageName(), "inapp", null);
            ArrayList<String> items = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            // Pro is set only on an OK response that lists the pro item; an item missing from the
            // list does not undo pro.
            if (owned.getInt("RESPONSE_CODE") == IInAppBillingService.BILLING_RESPONSE_RESULT_OK && items != null && items.contains(SKU_PRO)) {
                CommonLibrary.setAppPro(context);
                listener.onRemoveAds();
            }
        } catch (Exception e) {
            Log.e(TAG, "getPurchases", e);
        }
    }

    /** Starts the store's purchase of the pro item; without a service or on a refusal, says so. */
    public void onUpgradeAppButtonClicked() {
        try {
            Bundle buy = mService == null ? null : mService.getBuyIntent(API_VERSION, context.getPackageName(), SKU_PRO, "inapp", "");
            if (buy != null && buy.getInt("RESPONSE_CODE") == IInAppBillingService.BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_PURCHASE, new Intent(), 0, 0, 0);
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "getBuyIntent", e);
        }
        // Reached when the service is missing, the response is not OK, or any exception is thrown.
        Toast.makeText(context, R.string.purchase_unavailable, Toast.LENGTH_SHORT).show();
    }

    public class IabHelper {
        /** True for the purchase's request code; a completed purchase is confirmed with the service. */
        public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_PURCHASE) {
                return false;
            }
            // A cancelled purchase still returns true, since the request code is this helper's,
            // but it changes nothing.
            if (resultCode == Activity.RESULT_OK) {
                readOwnedItems();
            }
            return true;
        }
    }
}
