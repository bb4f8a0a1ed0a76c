/*
 * Runs the app's start screen on top of PhotoActivity, wiring the gallery, camera, collage, blur,
 * rate and promo buttons to their actions. It shows a two-page pager whose second page holds a
 * native ad, and it offers an ad-removal purchase. onCreate binds the in-app billing service and,
 * only when the network is up, builds a BillingHelper whose callback runs removeAds. While ads are
 * not purchased, a loaded native ad flips the pager to page 1. removeAds flips it back to page 0,
 * tears down the banner layout and hides the pro menu item. Purchase results reach the billing
 * helper first in onActivityResult.
 */
package com.elvalia.nocrop;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.elvalia.ads.AdmobNativeAdvancedHelper;
import com.elvalia.ads.CustomPagerAdapter;
import com.elvalia.ads.MyViewPager;
import com.elvalia.common_libs.CommonLibrary;
import com.elvalia.facearlib.Splash;
import com.elvalia.imagesavelib.SelectCamGalleryAnimHelper;
import com.elvalia.instasquare.lib.SquareActivity;
import com.elvalia.instasquare.lib.Utility;
import com.elvalia.photoactivity.PhotoActivity;
import com.elvalia.promodialog.ButtonPromoEntity;
import com.elvalia.promodialog.PromoButtonHelper;

public class SelectImageActivity extends PhotoActivity {

    private static final String TAG = "SelectImageActivity";
    ButtonPromoEntity buttonPromoEntity;

    SelectCamGalleryAnimHelper selectCamGalleryAnimHelper;

    /**
     * Image resources handed to the base class through getShowCaseImageArray for the showcase
     * view.
     */
    int[] showImageResArray = new int[]{
            R.drawable.show_0,
            R.drawable.show_1,
            R.drawable.show_2
    };
    View selectContainer;
    MyViewPager viewPagerTop;
    /**
     * Pager page ids in order: index 0 is the showcase container and index 1 the native ad
     * container. This is why onAdLoaded selects item 1 and removeAds selects item 0.
     */
    int[] resArr = new int[]{R.id.colmir_show_case_container, R.id.nativeAdContainer};
    static final String promoFolder = "/no_crop/";
    /**
     * Must stay above localPromoEntities. Instance fields initialize in declaration order, so if
     * this moved below, the array would read it as 0 and pick entry 0 instead of entry 20.
     */
    int buttonPromoDefaultIndex = 20;
    ButtonPromoEntity[] localPromoEntities = new ButtonPromoEntity[]{
            ButtonPromoEntity.BUTTON_PROMO_ENTITIES[21],
            ButtonPromoEntity.BUTTON_PROMO_ENTITIES[19],
            ButtonPromoEntity.BUTTON_PROMO_ENTITIES[buttonPromoDefaultIndex]
    };
    BillingHelper inAppHelper;
    IInAppBillingService mService;
    /**
     * mService is non-null only between onServiceConnected and onServiceDisconnected, and
     * onDestroy unbinds only while it is non-null.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };
    private Menu mOptionsMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initSelectCamGal();

        // initPromoButton on the next line reads promoEntities, so it has to be assigned first.
        // The promo button click later indexes the same array with promoIndex.
        promoEntities = localPromoEntities;

        buttonPromoEntity = PromoButtonHelper.initPromoButton(getApplicationContext(), promoFolder, promoEntities, buttonPromoDefaultIndex);

        viewPagerTop = findViewById(R.id.view_pager);

        viewPagerTop.setAdapter(new CustomPagerAdapter(this, resArr));

        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage makes the intent explicit, which newer Android releases require for
        // bindService. Without it the bind call throws instead of reaching the Play Store app.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);

        // The billing helper exists only when a network was available at creation.
        // onOptionsItemSelected and onActivityResult check it for null and fall back to a toast or
        // to the base class.
        if (InAppUtil.isNetworkAvailable(this)) {
            inAppHelper = new BillingHelper(context, activity, new BillingHelper.RemoveAdsListener() {
                @Override
                public void onRemoveAds() {
                    Log.e(TAG, "BillingHelper remove ads called");
                    removeAds();
                }
            });
        }

        // When already purchased, only the pro menu item is hidden and no native ad is requested.
        // Otherwise the ad helper loads into nativeAdContainer with empty category and retry
        // arrays.
        if (CommonLibrary.purchased) {
            changeRemoveAdsButton();
        } else {

            int[] adCategoryArray = new int[]{};
            int[] adCategoryRetryCountArray = new int[]{};

            AdmobNativeAdvancedHelper admobNativeAdvancedHelper = new AdmobNativeAdvancedHelper(
                    this,
                    R.id.nativeAdContainer,
                    R.string.admob_native_advanced_ad_id_yellow,
                    false,
                    adCategoryArray,
                    adCategoryRetryCountArray,
                    R.layout.admob_native_ad_app_install_front,
                    R.layout.admob_native_ad_content_front,
                    false
            );

            admobNativeAdvancedHelper.setAdmobNativeAdvancedAdLoadListener(new AdmobNativeAdvancedHelper.AdmobNativeAdvancedAdLoadListener() {
                @Override
                public void onAdLoaded() {
                    Log.e(TAG, "ad loaded");
                    // On a successful load the pager moves to page 1, the ad container, so the ad
                    // becomes visible. A failure leaves the showcase page showing.
                    if (viewPagerTop != null) {
                        viewPagerTop.setCurrentItem(1);
                    }
                }

                @Override
                public void onAdFailed() {

                }
            });
        }
        initPromoSwitcher(R.style.promo_switcher_style, R.id.promo_button_text, R.id.promo_button_image, 5, null);
    }

    public boolean onCreateOptionsMenu(Menu m) {
        super.onCreateOptionsMenu(m);

        // Kept so changeRemoveAdsButton can hide the pro item later. Until this runs, that method
        // does nothing.
        mOptionsMenu = m;
        // if purchased, forbid to show pro button
        if (!CommonLibrary.purchased) {
            MenuItem proButton = m.findItem(R.id.action_pro);
            proButton.setVisible(true);
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
          // The pro item is consumed (returns true) even when already purchased. If there was no
          // network at creation, inAppHelper is null and a no-network toast replaces the purchase
          // flow.
          if (item.getItemId() == R.id.action_pro) {
            if (!CommonLibrary.purchased) {
                if (inAppHelper != null) {
                    inAppHelper.onUpgradeAppButtonClicked();
                } else {
                    Toast.makeText(this, R.string.pip_lib_no_network, Toast.LENGTH_SHORT).show();
                }
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean checkPremium() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mService is set only once the connection is established, so unbinding is skipped if the
        // service never connected or has since disconnected.
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

    void initSelectCamGal() {
        selectCamGalleryAnimHelper = new SelectCamGalleryAnimHelper(this);
    }

    /**
     * Looks up the select container if the caller passed null, then runs the helper in open or
     * click mode. The lookup only updates the parameter, so the field selectContainer keeps its
     * value.
     */
    void callCamGalleryHelper(View selectContainer, View pressedView, int viewId, int mode) {

        if (selectContainer == null) {
            selectContainer = findViewById(R.id.select_image_container);
        }

        if (selectCamGalleryAnimHelper == null) {
            initSelectCamGal();
        }

        if (selectCamGalleryAnimHelper != null) {
            // A mode other than MODE_CLICK or MODE_OPEN does nothing.
            if (mode == SelectCamGalleryAnimHelper.MODE_CLICK)
                selectCamGalleryAnimHelper.onClickListener(selectContainer, pressedView, viewId);

            if (mode == SelectCamGalleryAnimHelper.MODE_OPEN)
                selectCamGalleryAnimHelper.openCamGal(selectContainer);
        }
    }

    @Override
    protected int getToolbarId() {
        return R.id.my_awesome_toolbar;
    }


    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_select_image;
    }

    @Override
    protected int getAdViewId() {
        return R.id.nocrop_main_ad_id;
    }

    @Override
    public void onResume() {
        super.onResume();

        putHouseAdBadgeInParent(
                R.id.promo_button_image,
                R.id.im_ad_badge_house
        );
    }

    @Override
    protected void startShaderActivity() {
        Log.e(TAG, "startShaderActivity");

        // The size limit is computed here and passed to SquareActivity under MAX_SIZE along with
        // the chosen image path. The result returns through onActivityResult with request code 45.
        final int maxSizeInPixelsForForegroundImage = Utility.maxSizeForDimension(context, 1, 1500.0F);

        final Intent intent = new Intent(getApplicationContext(), SquareActivity.class);
        intent.putExtra("selectedImagePath", imageLoader.selectedImagePath);
        intent.putExtra("isSession", false);
        intent.putExtra("MAX_SIZE", maxSizeInPixelsForForegroundImage);
        Utility.logFreeMemory(context);
        startActivityForResult(intent, 45);
    }

    @Override
    protected int galleryFragmentContainerId() {
        return R.id.nocrop_gallery_fragment_container;
    }

    @Override
    protected boolean isShowCaseActive() {
        return true;
    }

    @Override
    protected int getShowCaseImageViewId() {
        return R.id.nocrop_show_case;
    }

    @Override
    protected int[] getShowCaseImageArray() {
        return showImageResArray;
    }

    @Override
    public String getAdMessage() {
        return "NO_CROP_ON_RESULT_AFTER_EDIT";
    }

    @Override
    public void onBackPressed() {
        // Unlike callCamGalleryHelper, this stores the found container in the field, so later
        // clicks pass it on instead of null.
        if (selectContainer == null) {
            selectContainer = findViewById(R.id.select_image_container);
        }

        if (selectCamGalleryAnimHelper == null) {
            initSelectCamGal();
        }

        // When the helper reports that it handled the back press, the base behaviour is skipped.
        if (!selectCamGalleryAnimHelper.onBackButton(selectContainer)) {
            super.onBackPressed();
        }
    }

    @Override
    public void myClickHandler(View view) {
        // Dispatches on the view id; an id matching no branch is ignored.
        int viewId = view.getId();

        // gallery open icon
        if (viewId == R.id.nocrop_gallery) {
            callCamGalleryHelper(selectContainer, view, viewId, SelectCamGalleryAnimHelper.MODE_OPEN);

        }
        // open gallery
        else if (viewId == R.id.select_dialog_button_gallery) {

            callCamGalleryHelper(selectContainer, view, viewId, SelectCamGalleryAnimHelper.MODE_CLICK);

            openGallery(102);
        }

        // open camera
        else if (viewId == R.id.select_dialog_button_camera) {

            // The selector animates first. Then Splash opens on KitKat and later, while older
            // releases fall back to takePhoto with request code 54. The nocrop_camera branch below
            // repeats this without the animation.
            callCamGalleryHelper(selectContainer, view, viewId, SelectCamGalleryAnimHelper.MODE_CLICK);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                final Intent camIntent = new Intent(SelectImageActivity.this, Splash.class);
                startActivity(camIntent);
            } else {
                takePhoto(54);
            }
        }

        // click on select view
        else if (viewId == R.id.select_image_container) {

            callCamGalleryHelper(selectContainer, view, viewId, SelectCamGalleryAnimHelper.MODE_CLICK);

        }

        // OPEN COLLAGE BUTTON
        else if (viewId == R.id.nocrop_collage) {
            openCollage(false, false, false);
        }
        // take photo
        else if (viewId == R.id.nocrop_camera) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                final Intent camIntent = new Intent(SelectImageActivity.this, Splash.class);
                startActivity(camIntent);
            } else {
                takePhoto(54);
            }
        }
        // OPEN BLUR BUTTON
        else if (viewId == R.id.nocrop_blur) {
            openCollage(true, false, false);
        }
        // open rate your app dialog
        else if (viewId == R.id.nocrop_rate) {
            rate();
        }
        // click on promo button
        else if (viewId == R.id.nocrop_promo_button) {
            // Picks the entry of the promoEntities array assigned in onCreate at the current
            // promoIndex.
            PromoButtonHelper.clickHandlerForPromoButton(promoEntities[promoIndex], this);
        }
    }

    private void removeAds() {
        // Runs from the BillingHelper callback after an ad-removal purchase.
        Log.e(TAG, "remove ads");
        changeRemoveAdsButton();

        if (adWhirlLayout != null) {
            adWhirlLayout.removeAllViews();
            adWhirlLayout.destroy();
            adWhirlLayout.setVisibility(View.GONE);
        }

        // enable view pager

        if (viewPagerTop == null) {
            // The pager is rebuilt only when the field is null, so page 0 can then be selected and
            // the showcase replaces the ad page.
            viewPagerTop = findViewById(R.id.view_pager);
            viewPagerTop.setAdapter(new CustomPagerAdapter(this, resArr));
        }

        if (viewPagerTop != null) {
            viewPagerTop.setCurrentItem(0);
        }

        // nativeAdContainer must be a LinearLayout in the layout, otherwise a ClassCastException is
        // thrown.
        LinearLayout nativeAdContainer = activity.findViewById(R.id.nativeAdContainer);

        // Clearing the container removes the loaded native ad views from page 1.
        if (nativeAdContainer != null) {
            nativeAdContainer.removeAllViews();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        // Not handled, let's check other libraries

        if (inAppHelper != null && inAppHelper.mHelper != null) {
            // A true result means the billing helper consumed this result. Anything else goes on
            // to PhotoActivity.
            if (!inAppHelper.mHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void changeRemoveAdsButton() {
        // Before onCreateOptionsMenu runs, this call has no effect, and onCreateOptionsMenu then
        // decides visibility from CommonLibrary.purchased.
        if (mOptionsMenu != null) {
            MenuItem proButton = mOptionsMenu.findItem(R.id.action_pro);
            proButton.setVisible(false);
        }
    }
}
