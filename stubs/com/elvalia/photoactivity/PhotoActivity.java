// Stand-in for the maker's photo activity library (not in this repository): the start screen's
// frame (toolbar, showcase, banner, promo switcher) and the photo pickers behind its buttons.
package com.elvalia.photoactivity;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.elvalia.common_libs.CommonLibrary;
import com.elvalia.promodialog.ButtonPromoEntity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

public abstract class PhotoActivity extends FragmentActivity {
    static final int COLLAGE_REQUEST = 77;
    static final int SHOW_CASE_MILLIS = 3000;

    public static class ImageLoader {
        public String selectedImagePath;
    }

    protected Context context;
    protected Activity activity;
    protected ImageLoader imageLoader = new ImageLoader();
    protected ButtonPromoEntity[] promoEntities;
    protected int promoIndex = 0;
    protected AdView adWhirlLayout;
    final Handler handler = new Handler();
    int showCaseIndex = 0;
    int galleryRequestCode = -1, photoRequestCode = -1;
    boolean collageBlur;
    File photoFile;

    protected abstract int getLayoutResourceId();

    protected abstract int getToolbarId();

    protected abstract int getAdViewId();

    protected abstract void startShaderActivity();

    protected abstract int galleryFragmentContainerId();

    protected abstract boolean isShowCaseActive();

    protected abstract int getShowCaseImageViewId();

    protected abstract int[] getShowCaseImageArray();

    public abstract String getAdMessage();

    /** True when the stored purchase is to be read into CommonLibrary.purchased. */
    public boolean checkPremium() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;
        setContentView(getLayoutResourceId());
        setActionBar((Toolbar) findViewById(getToolbarId()));
        if (checkPremium()) {
            CommonLibrary.purchased = CommonLibrary.isAppPro(this);
        }
        if (!CommonLibrary.purchased) {
            adWhirlLayout = new AdView(this);
            ((ViewGroup) findViewById(getAdViewId())).addView(adWhirlLayout);
            adWhirlLayout.loadAd(new AdRequest.Builder().build());
        }
        if (isShowCaseActive()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int[] images = getShowCaseImageArray();
                    ((ImageView) findViewById(getShowCaseImageViewId())).setImageResource(images[showCaseIndex++ % images.length]);
                    handler.postDelayed(this, SHOW_CASE_MILLIS);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_activity, menu);
        return true;
    }

    /** The layout's android:onClick target. */
    public void myClickHandler(View view) {
    }

    protected void openGallery(int requestCode) {
        galleryRequestCode = requestCode;
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), requestCode);
    }

    protected void takePhoto(int requestCode) {
        photoRequestCode = requestCode;
        photoFile = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        startActivityForResult(intent, requestCode);
    }

    /** Lets the user pick several photos for the collage screen, on a blurred first photo when isBlur. */
    protected void openCollage(boolean isBlur, boolean isScrapBook, boolean isShape) {
        collageBlur = isBlur;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, COLLAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == galleryRequestCode && data != null) {
            imageLoader.selectedImagePath = pathOf(data.getData());
            startShaderActivity();
        } else if (requestCode == photoRequestCode) {
            imageLoader.selectedImagePath = photoFile.getAbsolutePath();
            startShaderActivity();
        } else if (requestCode == COLLAGE_REQUEST && data != null) {
            ClipData clip = data.getClipData();
            String[] paths = new String[clip == null ? 1 : clip.getItemCount()];
            for (int i = 0; i < paths.length; i++) {
                paths[i] = pathOf(clip == null ? data.getData() : clip.getItemAt(i).getUri());
            }
            startActivity(new Intent(this, CollageActivity.class).putExtra("paths", paths).putExtra("isBlur", collageBlur));
        }
    }

    String pathOf(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        String path = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        if (cursor != null) {
            cursor.close();
        }
        return path;
    }

    protected void rate() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }

    /** Shows promoEntities in turn on the promo button, every so many seconds; promoIndex follows. */
    protected void initPromoSwitcher(int styleId, int textId, int imageId, final int seconds, final Runnable onSwitch) {
        final TextView text = findViewById(textId);
        final ImageView image = findViewById(imageId);
        text.setTextAppearance(styleId);
        handler.post(new Runnable() {
            boolean shown = false;

            @Override
            public void run() {
                if (shown) {
                    promoIndex = (promoIndex + 1) % promoEntities.length;
                }
                shown = true;
                ButtonPromoEntity entity = promoEntities[promoIndex];
                text.setText(entity.label);
                image.setImageResource(entity.iconId);
                if (onSwitch != null) {
                    onSwitch.run();
                }
                handler.postDelayed(this, seconds * 1000L);
            }
        });
    }

    protected void putHouseAdBadgeInParent(int imageId, int badgeId) {
        View badge = findViewById(badgeId);
        badge.setVisibility(View.VISIBLE);
        badge.bringToFront();
    }
}
