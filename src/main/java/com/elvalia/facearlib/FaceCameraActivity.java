/*
 * Runs a face-tracking camera screen with a scrolling strip of face masks, photo capture and timed
 * video recording. onCreate fills itemList from EFFECT_ITEM_RES_ARRAY and copies the bundled masks
 * from assets into app storage on a background task. After the first layout pass it sizes the
 * camera container and asks for camera and then storage permission, and only then adds the
 * TrackerFragment. A mask can be picked by snapping the strip, by swiping or by downloading it,
 * and every route ends in switchMask. switchMask reads the mask's mask.json and starts a frame
 * loop on mHandler that feeds sticker frames into UlsFaceAR, first cancelling the previous loop
 * and freeing its native mats. A mask index sits two places lower than its itemList position
 * because of the two padding entries at the front, and savePath carries the last capture or
 * recording to the save fragment and the save and share buttons.
 */
package com.elvalia.facearlib;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import at.grabner.circleprogress.CircleProgressView;

import com.bugsnag.android.Bugsnag;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elvalia.ads.AdmobNativeAdvancedHelper;
import com.elvalia.common_libs.CommonLibrary;
import com.elvalia.facearlib.gl.UlsRenderer;
import com.elvalia.facearlib.masktryon.OnSwipeListener;
import com.elvalia.facearlib.masktryon.OnTakePicListener;
import com.elvalia.facearlib.masktryon.TrackerFragment;
import com.elvalia.facearlib.renderer.UlsMaskTryOn;
import com.elvalia.facearlib.utils.ChangeLog;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mask.EffectAndFilterItemView;
import mask.EffectAndFilterSelectAdapter;
import mask.ImageUtility;
import mask.MaskHelper;
import mask.MaskOnlineFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaceCameraActivity extends FragmentActivity implements OnSwipeListener, View.OnClickListener {
  static final String TAG = "FaceCameraSaveFragment";

  /**
   * switchMask compares the "version" field of each copied mask.json with this value. On a
   * mismatch it deletes the file and copies the asset again, since copyFile skips files that
   * already exist.
   */
  private static final int JSON_VERSION = 2;
  /**
   * Relative folder of the masks, used both as the asset path prefix and as the subfolder under
   * maskAndGlassesPath where copied masks live.
   */
  public static final String MASKS_DIR = "masks_new/";
  static final String MASK_LIST_URL = "https://masks.example/face_mask/masks_new/list.txt";
  /**
   * Set in onCreate to the app's private files folder plus a trailing separator. It is the root of
   * every mask path built by copyFile, copyFileOrDir and switchMask. It is static, so every
   * instance shares it.
   */
  public static String maskAndGlassesPath;
  /**
   * Folder name handed to ImageUtility.downloadJSON together with the mask list URL.
   */
  public static final String folderName = "/masks_new/";
  AssetManager assetManager;
  ProgressDialog progress;
  float mScale;
  /**
   * Per-tracker landmark arrays that isOpenMouth refreshes on each call. The array is created with
   * five slots the first time it is needed.
   */
  float[][] mShape;
  FirebaseAnalytics mFirebaseAnalytics;
  ImageButton recordButton;
  CircleProgressView progressView;
  Runnable runnable;
  RecyclerView recyclerView;
  Context mContext;
  Button captureBtn;
  /**
   * currMaskIndex is a mask index whose itemList position is currMaskIndex + 2. width is the
   * display width in pixels, measured in onCreate. mouthFrameNumber is the 1-based frame of the
   * mouth animation.
   */
  int currMaskIndex = 0, width, mouthFrameNumber = 1;
  /**
   * Margins that centre the camera container inside its parent, computed in the first layout pass
   * and passed to every TrackerFragment.newInstance call. They are negative when the container is
   * larger than its parent.
   */
  int offX, offY;
  /**
   * Background sticker of the current mask. It is replaced, and its mats released, only when a
   * mask with a scene_sticker entry loads.
   */
  Sticker scene;
  Sticker mouth;
  /**
   * True from the start of a recording until it is stopped. The progress poll, onPause and
   * onBackPressed all read this flag.
   */
  boolean bRecordingVideo = false;
  Fragment fragment;
  EffectAndFilterSelectAdapter mEffectRecyclerAdapter;
  /**
   * True in photo mode and false in video mode. toggleRecordButton flips it only while nothing is
   * recording.
   */
  boolean isCapturing = true;

  SnapHelper snapHelperStart;
  /**
   * itemList position the strip last centred. It starts at 2, the "none" entry right after the two
   * padding items, and moveToPosition compares against it to pick a scroll direction.
   */
  int selectedItem = 2;
  String mVideoPath,
          mPhotoPath;

  private String mBasePath;

  /**
   * Runs the one-second recording poll in runnable.
   */
  final Handler handler = new Handler();

  /**
   * Face stickers of the current mask, each owning native mats. It is null while "none" is shown,
   * and switchMask and onDestroy release it.
   */
  List<Sticker> stickerList;
  /**
   * Path of the last photo or video. An empty string means none, onClick_record reuses a non-empty
   * value, and onBackPressed clears it.
   */
  public String savePath = "";

  /**
   * Request codes that let onRequestPermissionsResult tell the three permission prompts apart.
   */
  private static final int REQUEST_MIC_PERMISSION = 0;
  private static final int REQUEST_CAMERA_PERMISSION = 1;
  private static final int REQUEST_STORAGE_PERMISSION = 2;

  /**
   * Holds the activity only through a weak reference and adds no message handling. It is used
   * purely to post and cancel the mask frame loop.
   */
  private static class StaticHandler extends Handler {
    private final WeakReference<FaceCameraActivity> mActivity;

    StaticHandler(FaceCameraActivity activity) {
      mActivity = new WeakReference<>(activity);
    }
  }

  /**
   * Posts the mask frame loop. switchMask clears all of its callbacks before posting a new loop,
   * so only the loop of the latest switch keeps running.
   */
  public final StaticHandler mHandler = new StaticHandler(this);

  /**
   * Writes nothing to outState and does not call the superclass, so no view or fragment state goes
   * into the bundle.
   */
  @Override
  protected void onSaveInstanceState(@NonNull Bundle outState) {
  }

  /**
   * Created in the container's first layout pass, then added to the container by launch once
   * camera and storage permission are granted.
   */
  private TrackerFragment mTrackerFragment;

  /**
   * Shows the change log dialog when ChangeLog reports a first run.
   */
  @Override
  protected void onStart() {
    super.onStart();

    ChangeLog cl = new ChangeLog(this);
    if (cl.firstRun()) {
      cl.getLogDialog().show();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    hideTitle();
    setContentView(R.layout.activity_face_camera);

    Bugsnag.init(this);
    // Keeps the screen on while the camera is showing.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    mContext = getApplicationContext();
    progress = new ProgressDialog(this);

    // Builds one item view per EFFECT_ITEM_RES_ARRAY entry in the same order. Until masks are
    // downloaded or deleted, itemList position i matches array entry i.
    for (int i = 0; i < EFFECT_ITEM_RES_ARRAY.length; i++) {
      EffectAndFilterItemView item = new EffectAndFilterItemView(mContext, width);
      item.resId = EFFECT_ITEM_RES_ARRAY[i].resId;
      item.label = EFFECT_ITEM_RES_ARRAY[i].label;
      // Bundled masks ship their frames; runFFMPEG flags a .dat one while it extracts them.
      item.isLoading = false;
      itemList.add(item);
    }

    // Loads the FFmpeg binary that runFFMPEG uses. An unsupported device only leaves the exception
    // caught.
    FFmpeg ffmpeg = FFmpeg.getInstance(mContext);
    try {
      ffmpeg.loadBinary(null);
    } catch (FFmpegNotSupportedException e) {
    }

    // Photos go straight into mBasePath, and videos go into a "Videos" subfolder under the folder
    // string resource.
    mBasePath = Environment.getExternalStorageDirectory().toString() + getString(R.string.directory);
    mVideoPath = mBasePath +
            getString(R.string.folder) +
            "Videos" + File.separator;
    mPhotoPath = mBasePath;
    // Must be set before checkFiles and the first switchMask, because both build their paths from
    // it.
    maskAndGlassesPath = getFilesDir().getPath() + File.separator;

    findViewById(R.id.switch_camera).setOnClickListener(this);
    progressView = findViewById(R.id.progressview);

    // Reschedules itself every second. While recording, once the progress view reaches 100 it
    // resets the view and calls onClick_record, which then stops the recording. Because onClick
    // animates the view from 0 to 101 over 15000 ms, the stop lands shortly after 15 s, checked at
    // one-second steps.
    runnable = new Runnable() {

      @Override
      public void run() {
        if (bRecordingVideo) {
          if ((int) progressView.getCurrentValue() >= 100) {
            progressView.setValue(0);
            onClick_record();
          } else {
            handler.postDelayed(this, 1 * 1000);
          }
        } else {
          handler.postDelayed(this, 1 * 1000);
        }
      }
    };

    // Display width in pixels. Each strip item and the capture button are a fifth of it, so five
    // items fit across the strip.
    Display display = getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    width = size.x;
    int itemWidth = width / 5;

    captureBtn = findViewById(R.id.toggleCapture_button);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(itemWidth, itemWidth, Gravity.CENTER);
    captureBtn.setLayoutParams(params);
    recordButton = findViewById(R.id.toggleRecording_button);

    // Slows programmatic scrolls: calculateSpeedPerPixel returns milliseconds per pixel as 150 /
    // densityDpi, so at 480 dpi each pixel takes 0.3125 ms. Predictive item animations are turned
    // off.
    LinearLayoutManager layoutManagerPattern = new LinearLayoutManager(this) {

      @Override
      public void smoothScrollToPosition(RecyclerView recyclerView,
                                         RecyclerView.State state, int position) {

        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(mContext) {

          private static final float SPEED = 150f;

          @Override
          protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            return SPEED / displayMetrics.densityDpi;
          }

        };

        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
      }

      @Override
      public boolean supportsPredictiveItemAnimations() {
        return false;
      }
    };

    layoutManagerPattern.setOrientation(LinearLayoutManager.HORIZONTAL);

    recyclerView = findViewById(R.id.recycler_styles);
    recyclerView.setLayoutManager(layoutManagerPattern);

    // The adapter is given itemList itself, so any change to that list shows up after
    // notifyDataSetChanged, which is posted through r.
    mEffectRecyclerAdapter = new EffectAndFilterSelectAdapter(itemList, itemWidth);

    // A tap only scrolls the strip. The snap listener below does the actual mask switch once
    // scrolling settles.
    mEffectRecyclerAdapter.setOnItemSelectedListener(new EffectAndFilterSelectAdapter.OnItemSelectedListener() {
      @Override
      public void onItemSelected(int itemPosition) {
        moveToPosition(itemPosition);
      }
    });

    // Called after the adapter exists, because MaskHelper receives mEffectRecyclerAdapter.
    maskHelperInit();

    recyclerView.setAdapter(mEffectRecyclerAdapter);
    // Snapping aligns item p to the start edge. With five items across, that centres item p + 2,
    // which is the itemList entry of mask p, so the snap position is used directly as the mask
    // index.
    snapHelperStart = new GravitySnapHelper(Gravity.START, true, new GravitySnapHelper.SnapListener() {
      @Override
      public void onSnap(int position) {
        selectedItem = position + 2;

        currMaskIndex = position;
        try {
          switchMask(currMaskIndex);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });


    snapHelperStart.attachToRecyclerView(recyclerView);

    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    final FrameLayout cameraContainer = findViewById(R.id.container);

    ViewTreeObserver vto = cameraContainer.getViewTreeObserver();
    // Waits for the container to be measured, then removes itself so the sizing and the fragment
    // creation happen only once. The pre-16 branch uses the older name of the same removal call.
    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      public void onGlobalLayout() {
        if (Build.VERSION.SDK_INT < 16) {
          cameraContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
          cameraContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }

        int mSurfaceWidth = cameraContainer.getMeasuredWidth();
        int mSurfaceHeight = cameraContainer.getMeasuredHeight();

        // Width over height of the camera frame. In portrait the preview height is the surface
        // width times this value.
        float cameraAspect = (float) UlsRenderer.mCameraWidth / UlsRenderer.mCameraHeight;

        int cameraWidth, cameraHeight;
        // Fills the parent while keeping the camera aspect and rounding the free side down to an
        // even number. For a 1280 by 720 camera in a 1080 by 1800 container, the needed height is
        // about 1920, which is more than 1800, so the view becomes 1080 by about 1920 and offY is
        // about -60, so it overhangs evenly at top and bottom.
        if (mSurfaceHeight < mSurfaceWidth * cameraAspect) {
          cameraWidth = mSurfaceWidth;
          cameraHeight = (int) (mSurfaceWidth * cameraAspect);
          cameraHeight = cameraHeight / 2 * 2;
        } else {
          cameraHeight = mSurfaceHeight;
          cameraWidth = (int) (mSurfaceHeight / cameraAspect);
          cameraWidth = cameraWidth / 2 * 2;
        }

        offX = (mSurfaceWidth - cameraWidth) / 2;
        offY = (mSurfaceHeight - cameraHeight) / 2;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cameraWidth, cameraHeight);
        params.setMargins(offX, offY, offX, offY);
        cameraContainer.setLayoutParams(params);

        // The fragment is only created here. launch adds it, at the end of the permission chain
        // that requestForCameraPermission starts.
        mTrackerFragment = TrackerFragment.newInstance(getString(R.string.key), offX, offY);
        mTrackerFragment.setOnSwipeListener(FaceCameraActivity.this);
        mTrackerFragment.setIsFront(true);
        requestForCameraPermission();
      }
    });

    // Must be set before checkFiles, because copyFileOrDir reads it on the background task.
    assetManager = getAssets();
    checkFiles();

    // Mask 0 is itemList position 2, the "none" entry with an empty label, so this only clears the
    // face effects while the assets are still being copied.
    try {
      switchMask(0);
    } catch (Exception e) {
      e.printStackTrace();
    }

    UlsFaceAR.enableBeautifyFilters(true);
    mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

    // Both download callbacks do nothing. The download is started only for its side effect of
    // storing the list under folderName.
    ImageUtility.StickerJSONDownloadListener listener = new ImageUtility.StickerJSONDownloadListener() {
      @Override
      public void onStickerJSONDownloaded(String filePath) {
      }

      @Override
      public void onStickerJSONDownloadFailed() {
      }
    };

    ImageUtility.downloadJSON(this, MASK_LIST_URL, folderName, listener);

    // Exit overlay that onBackPressed shows. Its OK button finishes the activity and its cancel
    // button hides the overlay again.
    exitScreen = findViewById(R.id.layout_admob_native_exit);
    View exitButtonOk = findViewById(R.id.exit_screen_ok);
    exitButtonOk.setOnClickListener(this);

    View exitButtonCancel = findViewById(R.id.exit_screen_cancel);
    exitButtonCancel.setOnClickListener(this);

    // Ads are set up only for users who have not purchased and are not on the pro version. The
    // interstitial is also gated by a boolean resource.
    if (!CommonLibrary.purchased && !CommonLibrary.isAppPro(this)) {
      Log.e(TAG, "showInterstitialAds = " + getResources().getBoolean(R.bool.showInterstitialAds));

      if (getResources().getBoolean(R.bool.showInterstitialAds)) {
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.interstital_ad_id));
        AdRequest req = new AdRequest.Builder().build();
        interstitial.loadAd(req);
      }

      admobNativeAdvancedHelper = new AdmobNativeAdvancedHelper(this, R.string.admob_native_advanced_ad_id_face, R.id
              .exit_nativeAdContainer, R.layout
              .admob_native_ad_app_install_front, R.layout
              .admob_native_ad_content_front, false, Color.BLACK);
    }
  }

  /**
   * First step of the chain camera, then storage, then launch. If the user denied the camera
   * before, a rationale dialog appears first and its OK button asks again.
   */
  public void requestForCameraPermission() {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
        showPermissionRationaleDialog(getString(R.string.prompt_permission_camera_storage), Manifest.permission.CAMERA, REQUEST_CAMERA_PERMISSION);
      } else {
        requestForPermission(Manifest.permission.CAMERA, REQUEST_CAMERA_PERMISSION);
      }
    } else {
      requestForStoragePermission();
    }
  }


  /**
   * Second step of the chain. Once storage is granted, launch adds the tracker fragment.
   */
  public void requestForStoragePermission() {
    if (ContextCompat.checkSelfPermission(FaceCameraActivity.this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
      requestForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_STORAGE_PERMISSION);
    } else {
      launch();
    }
  }

  /**
   * Gates the switch between photo and video mode behind the microphone permission. If the
   * permission is already granted, it toggles right away.
   */
  public void requestForMicPermission() {
    if (ContextCompat.checkSelfPermission(FaceCameraActivity.this,
            Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
      requestForPermission(Manifest.permission.RECORD_AUDIO, REQUEST_MIC_PERMISSION);
    } else {
      toggleRecordButton();
    }
  }

  /**
   * commitAllowingStateLoss does not throw if the activity's state was already saved.
   */
  private void launch() {
    getSupportFragmentManager().beginTransaction().add(R.id.container, mTrackerFragment).commitAllowingStateLoss();
  }

  private void requestForPermission(String permission, int permissionType) {
    ActivityCompat.requestPermissions(this, new String[]{permission}, permissionType);
  }

  /**
   * The dialog has only an OK button, and that button repeats the permission request.
   */
  private void showPermissionRationaleDialog(final String message, final String permission, final int permissionType) {
    new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                requestForPermission(permission, permissionType);
              }
            })
            .create()
            .show();
  }

  /**
   * Each branch counts as granted only when exactly one result came back and it is granted, so the
   * empty array of a cancelled prompt counts as a denial. A camera or storage denial ends the
   * activity when the dialog's OK is pressed, while a microphone denial only shows a warning.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    boolean isGranted = true;
    switch (requestCode) {
      case REQUEST_MIC_PERMISSION:
        // If request is cancelled, the result arrays are empty.
        int numOfRequest = grantResults.length;
        isGranted = numOfRequest == 1 && PackageManager.PERMISSION_GRANTED == grantResults[numOfRequest - 1];
        if (isGranted) {
          toggleRecordButton();

        } else {
          // Explain to the user that the feature is unavailable because
          // the feature requires a permission that the user has denied.
          new AlertDialog.Builder(this)
                  .setMessage(R.string.permission_warn_mic)
                  .setPositiveButton(mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                  })
                  .create()
                  .show();
        }
        break;
      case REQUEST_CAMERA_PERMISSION: {
        // If request is cancelled, the result arrays are empty.
        numOfRequest = grantResults.length;
        isGranted = numOfRequest == 1 && PackageManager.PERMISSION_GRANTED == grantResults[numOfRequest - 1];
        if (isGranted) {
          requestForStoragePermission();

        } else {
          // Explain to the user that the feature is unavailable because
          // the feature requires a permission that the user has denied.
          new AlertDialog.Builder(this)
                  .setMessage(R.string.permission_warn_camera)
                  .setPositiveButton(mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      finish();
                    }
                  })
                  .create()
                  .show();
        }
        break;
      }
      case REQUEST_STORAGE_PERMISSION:
        numOfRequest = grantResults.length;
        isGranted = numOfRequest == 1 && PackageManager.PERMISSION_GRANTED == grantResults[numOfRequest - 1];
        if (isGranted) {
          launch();
        } else {
          new AlertDialog.Builder(this)
                  .setMessage(R.string.permission_warn_storage)
                  .setPositiveButton(mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      finish();
                    }
                  })
                  .create()
                  .show();
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * Positions below 2 are padding and are ignored. Moving right, it brings itemPosition + 2 into
   * view at the trailing edge so that itemPosition ends up in the middle of five. Moving left, it
   * uses itemPosition - 2 the same way. For example, with selectedItem 2, tapping 5 scrolls to 7
   * and sets selectedItem to 5.
   */
  private void moveToPosition(int itemPosition) {
    if (itemPosition >= 2) {
      if (itemPosition > selectedItem) {
        recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView,
                null, itemPosition + 2);
        selectedItem = itemPosition;
      } else {
        recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView,
                null, itemPosition - 2);
        selectedItem = itemPosition;
      }
    }

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stops the mask frame loop and the recording poll so they do not keep posting after the
    // activity is gone, then frees the last mask's native mats.
    mHandler.removeCallbacksAndMessages(null);
    handler.removeCallbacks(runnable);
    // The scene and the mouth stickers are not in stickerList, so they are released separately.
    if (stickerList != null) {
      for (Sticker s : stickerList) {
        s.releaseMat();
      }
    }
    if (scene != null) {
      scene.releaseMat();
    }
    if (mouth != null) {
      mouth.releaseMat();
    }
  }

  /**
   * Hides the parent of the window title if it exists, swallowing the exception when there is
   * none, then makes the window fullscreen.
   */
  public void hideTitle() {
    try {
      ((View) findViewById(android.R.id.title).getParent()).setVisibility(View.GONE);
    } catch (Exception e) {
    }

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
  }

  /**
   * Reads line by line and appends "\n" after each line, so the result always ends in a newline
   * and the line endings are normalised. Closing the reader closes the stream as well.
   */
  public static String convertStreamToString(InputStream is) throws Exception {
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    StringBuilder sb = new StringBuilder();
    String line;
    while ((line = reader.readLine()) != null) {
      sb.append(line).append("\n");
    }

    reader.close();
    return sb.toString();
  }

  /**
   * Throws FileNotFoundException when the mask's mask.json is not there yet. switchMask passes
   * that up, and its callers catch it and print it.
   */
  public static String getStringFromFile(String filePath) throws Exception {
    File fl = new File(filePath);
    FileInputStream fin = new FileInputStream(fl);
    String ret = convertStreamToString(fin);

    fin.close();
    return ret;
  }

  /**
   * index is a mask index, and its itemList entry is index + 2. The old frame loop is cancelled
   * and the old sticker mats are freed before anything is read, so a mask whose json fails to load
   * leaves no loop running. Callers wrap the call because a missing file, missing key or bad
   * number throws.
   */
  public void switchMask(final int index) throws Exception {
    final int itemIndex = index + 2;
    mHandler.removeCallbacksAndMessages(null);

    if (stickerList != null) {
      for (Sticker s : stickerList) {
        s.releaseMat();
      }
      // So that the next switch, as from "none" to a mask, does not release them again.
      stickerList = null;
    }

    // An empty label belongs to "none" or to a padding entry, and the else branch then clears the
    // effects.
    if (!itemList.get(itemIndex).label.equals("")) {
      String jsonPath = maskAndGlassesPath + MASKS_DIR + itemList.get(itemIndex).label + "/mask.json";
      String jsonString = getStringFromFile(jsonPath);
      JSONObject jObject = new JSONObject(jsonString);

      stickerList = new ArrayList<>();

      int jsonVersion = jObject.getInt("version");

      if (jsonVersion != JSON_VERSION) {
        File file = new File(jsonPath);

        // The file is deleted first because copyFile does nothing when the target exists. The
        // reread after the copy expects the asset version to be current.
        file.delete();
        copyFile(MASKS_DIR + itemList.get(itemIndex).label + "/mask.json", getAssets());

        jsonString = getStringFromFile(jsonPath);
        jObject = new JSONObject(jsonString);
      }

      JSONArray stickers = jObject.getJSONArray("face_sticker");

      for (int i = 0; i < stickers.length(); i++) {
        JSONObject stickerJSON = stickers.getJSONObject(i);

        // The constructor allocates frameMax native mats up front. A frame is loaded from its PNG
        // into its mat only the first time the loop shows it.
        Sticker sticker = new Sticker(stickerJSON.getInt("frame_max"), stickerJSON.getString("frame_name"));
        sticker.frameMax = stickerJSON.getInt("frame_max");
        sticker.frameName = stickerJSON.getString("frame_name");
        sticker.pointIndex = stickerJSON.getInt("point_index");
        // The JSON stores scale as a string, so it is parsed here. A malformed value throws
        // NumberFormatException out of switchMask.
        sticker.scale = Float.parseFloat(stickerJSON.getString("scale"));
        sticker.isRotationNeeded = stickerJSON.getBoolean("is_rotation_needed");

        stickerList.add(sticker);
      }

      JSONArray scenes = jObject.getJSONArray("scene_sticker");

      // Only the first scene_sticker entry is used. JSONArray.isNull is also true for an empty
      // array, and then the previous scene object stays as it is.
      if (!scenes.isNull(0)) {
        JSONObject stickerJSON = scenes.getJSONObject(0);

        if (scene != null) {
          scene.releaseMat();
        }
        scene = new Sticker(stickerJSON.getInt("frame_max"), stickerJSON.getString("frame_name"));
        scene.frameMax = stickerJSON.getInt("frame_max");
        scene.frameName = stickerJSON.getString("frame_name");
      }

      // Mask-wide settings are read once here and captured as finals by the frame loop below.
      final float eyeBulgeScale = Float.parseFloat(jObject.getString("eye_bulge"));
      final boolean isScene = jObject.getBoolean("is_scene_available");
      final String sceneName = jObject.getString("scene_name");
      final int sceneMax = jObject.getInt("scene_max");
      final int sceneCoordX = jObject.getInt("scene_coord_x");
      final int sceneCoordY = jObject.getInt("scene_coord_y");
      final boolean isSceneRotationNeeded = jObject.getBoolean("is_scene_rotation_needed");
      final float sceneScale = Float.parseFloat(jObject.getString("scene_scale"));
      final boolean isMouthOpen = jObject.getBoolean("is_mouth_open");
      final String mouthFrameName = jObject.getString("mouth_event_frame_name");
      final int mouthFrameMax = jObject.getInt("mouth_event_frame_max");
      final boolean isAnim = !jObject.getBoolean("is_single_mask");
      final int mouthPointIndex = jObject.getInt("mouth_point_index");
      final boolean isMouthRotationNeeded = jObject.getBoolean("is_mouth_rotation_needed");
      final float mouthScale = Float.parseFloat(jObject.getString("mouth_scale"));
      final boolean isCleanAnimNeeded = jObject.getBoolean("is_clean_anim_needed");
      final int cleanAnimIndex = jObject.getInt("clean_anim_index");

      // The mouth frames get mats as the stickers do, and their count starts again at 1.
      if (mouth != null) {
        mouth.releaseMat();
      }
      // frameMax sizes the mouth's mat arrays, so mouthFrameNumber - 1 must stay below it.
      mouth = new Sticker(mouthFrameMax, mouthFrameName);
      mouthFrameNumber = 1;

      // Each tick loads the current frame of each face sticker into its mat if that frame was not
      // loaded yet, puts it into animation slot i, and steps the frame from 1 up to frameMax and
      // back to 1. For example, 3 frames run 1, 2, 3, 1. The scene, if any, goes into slot
      // stickerList.size(), after all the face stickers.
      Runnable switchMaskFrameRunnable = new Runnable() {
        @Override
        public void run() {
          UlsFaceAR.enableBeautifyFilters(true);
          UlsFaceAR.adjustEyeSize(eyeBulgeScale);

          for (int i = 0; i < stickerList.size(); i++) {
            Sticker s = stickerList.get(i);
            String maskPath = maskAndGlassesPath + MASKS_DIR + itemList.get(itemIndex).label + "/" + s.frameName + Integer.toString(s.maskFrameNumber) + ".png";

            if (isScene) {
              String background = maskAndGlassesPath + MASKS_DIR + itemList.get(itemIndex).label + "/" + scene.frameName + Integer.toString(scene.maskFrameNumber) + ".png";

              // matArrLoaded records the result of initMat, so a frame whose load failed is tried
              // again on a later tick.
              if (!scene.matArrLoaded[scene.maskFrameNumber - 1]) {
                scene.matArrLoaded[scene.maskFrameNumber - 1] = FaceARLibJNI.initMat(background, scene.matArr[scene.maskFrameNumber - 1], scene.size);
              }

              UlsFaceAR.insertAnimationObjectAtIndex(stickerList.size(), background, scene.matArr[scene.maskFrameNumber - 1], scene.size, sceneCoordX, sceneCoordY, isSceneRotationNeeded, sceneScale);

              if (scene.maskFrameNumber < scene.frameMax) {
                scene.maskFrameNumber++;
              } else {
                scene.maskFrameNumber = 1;
              }
            }

            if (isAnim) {
              if (!s.matArrLoaded[s.maskFrameNumber - 1]) {
                s.matArrLoaded[s.maskFrameNumber - 1] = FaceARLibJNI.initMat(maskPath, s.matArr[s.maskFrameNumber - 1], s.size);
              }

              UlsFaceAR.insertAnimationObjectAtIndex(i, maskPath, s.matArr[s.maskFrameNumber - 1], s.size, s.pointIndex, s.isRotationNeeded, s.scale);
            } else {
              mTrackerFragment.switchMask(maskPath);
            }

            if (s.maskFrameNumber < s.frameMax) {
              s.maskFrameNumber++;
            } else {
              s.maskFrameNumber = 1;
            }
          }

          // The mouth frame counter steps by 2 while the mouth stays open and goes back to 1 when
          // it closes, never past mouthFrameMax: with 5 it runs 1, 3, 5, 1 and with 4 it runs 1, 3,
          // 1. The mouth frame takes the slot that is cleaned when the mouth closes.
          if (isMouthOpen && isOpenMouth()) {
            String mouthPath = maskAndGlassesPath + MASKS_DIR + itemList.get(itemIndex).label + File.separator + mouthFrameName + Integer.toString(mouthFrameNumber) + ".png";
            if (!mouth.matArrLoaded[mouthFrameNumber - 1]) {
              mouth.matArrLoaded[mouthFrameNumber - 1] = FaceARLibJNI.initMat(mouthPath, mouth.matArr[mouthFrameNumber - 1], mouth.size);
            }
            UlsFaceAR.insertAnimationObjectAtIndex(cleanAnimIndex, mouthPath, mouth.matArr[mouthFrameNumber - 1], mouth.size, mouthPointIndex, isMouthRotationNeeded, mouthScale);
            if (mouthFrameNumber + 2 <= mouthFrameMax) {
              mouthFrameNumber += 2;
            } else {
              mouthFrameNumber = 1;
            }
          } else {
            mouthFrameNumber = 1;

            if (isCleanAnimNeeded) {
              UlsFaceAR.cleanAnimationObjectAtIndex(cleanAnimIndex);
            }
          }

          // The loop reposts itself 66 ms later on mHandler. It stops only when the next
          // switchMask or onDestroy clears that handler's callbacks.
          mHandler.postDelayed(this, 66);
        }
      };

      // Clears the previous mask and all animation slots before the first tick of the new mask
      // fills them again.
      UlsFaceAR.setMask(null);
      UlsFaceAR.cleanAllAnimationObjects();

      mHandler.post(switchMaskFrameRunnable);
    } else {
      // The "none" choice turns off the eye size change and removes every mask and animation
      // object.
      UlsFaceAR.adjustEyeSize(0f);
      UlsFaceAR.cleanAllAnimationObjects();
      UlsFaceAR.setMask(null);
    }
  }

  /**
   * Checks every tracker slot. Point n of a shape is stored at indexes 2n and 2n+1, and the
   * distance between points 60 and 65 is divided by 0.9 times the face scale. The mouth counts as
   * open when that value is above 4 for any tracked face. For example, a scale of 1 and a distance
   * of 4.5 give 5, so it returns true. mShape has five slots, so this relies on mMaxTrackers being
   * at most five.
   */
  public boolean isOpenMouth() {
    for (int k = 0; k < TrackerFragment.mMaxTrackers; k++) {
      if (mShape == null) {
        mShape = new float[5][];
      }
      mShape[k] = UlsRenderer.mULSTracker.getShape(k);
      mScale = UlsRenderer.mULSTracker.getScaleInImage(k);

      if (mShape[k] != null && mScale > 0) {
        double mouthOpen = (1 / (0.9 * mScale)) * Math.sqrt
                ((mShape[k][(60) * 2] - mShape[k][(65) * 2])
                        * (mShape[k][(60) * 2] - mShape[k][(65) * 2])
                        + (mShape[k][(60) * 2 + 1] - mShape[k][(65) * 2 + 1])
                        * (mShape[k][(60) * 2 + 1] - mShape[k][(65) * 2 + 1]));

        if (mouthOpen > 4) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * One image sequence of a mask. matArr holds one native mat handle per frame, all created at
   * construction, and matArrLoaded marks the frames that initMat has filled. size is filled by
   * initMat, and maskFrameNumber is the 1-based frame the loop shows next. After releaseMat the
   * handles are deleted, so the object must not be drawn again.
   */
  private class Sticker {
    long matArr[];
    boolean matArrLoaded[];
    int maskFrameNumber = 1;
    int frameMax, pointIndex;
    String frameName;
    boolean isRotationNeeded;
    float scale;
    int size[];

    Sticker(int frameMax, String frameName) {
      this.frameMax = frameMax;
      this.frameName = frameName;

      matArr = new long[frameMax];
      matArrLoaded = new boolean[frameMax];
      size = new int[2];

      for (int i = 0; i < matArr.length; i++) {
        matArr[i] = FaceARLibJNI.createMat();
      }
    }

    void releaseMat() {
      for (int i = 0; i < matArr.length; i++) {
        FaceARLibJNI.deleteMat(matArr[i]);
      }
    }
  }

  /**
   * Makes sure the mask root folder exists before the background copy writes into it.
   */
  private void checkFiles() {
    File clipartdir = new File(maskAndGlassesPath);
    if (!clipartdir.exists())
      clipartdir.mkdirs();

    new CopyMaskTask().execute();
  }

  /**
   * Copies the whole masks_new asset tree off the UI thread. Because of that, the first switchMask
   * calls after install can find no mask.json yet.
   */
  private class CopyMaskTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
      copyFileOrDir("masks_new");

      return null;
    }
  }

  /**
   * AssetManager.list returns an empty array for a plain file, which is then copied directly. For
   * a folder, it creates the matching folder, copies .json and .png children, copies and extracts
   * .dat children, and recurses into every other child as a subfolder. An I/O error is only
   * logged.
   */
  private void copyFileOrDir(String path) {
    try {
      String[] assets = assetManager.list(path);

      if (assets.length == 0) {
        copyFile(path, assetManager);
      } else {
        String fullPath = maskAndGlassesPath + path;
        File dir = new File(fullPath);

        if (!dir.exists())
          dir.mkdir();

        for (String asset : assets) {
          if (asset.endsWith(".json") || asset.endsWith(".png")) {
            copyFile(path + "/" + asset, assetManager);
          } else if (asset.endsWith(".dat")) {
            copyAndExtractVideo(path + "/" + asset, fullPath, assetManager);
          } else {
            copyFileOrDir(path + "/" + asset);
          }
        }
      }
    } catch (IOException ex) {
      Log.e("tag", "I/O Exception", ex);
    }
  }

  /**
   * Only copies when the target is missing, so an existing file is never overwritten. The filename
   * is both the asset path and the path relative to maskAndGlassesPath.
   */
  private void copyFile(String filename, AssetManager assetManager) {
    try {
      File file = new File(maskAndGlassesPath + filename);

      if (!file.exists()) {
        InputStream in = assetManager.open(filename);

        String newFileName = maskAndGlassesPath + "/" + filename;
        OutputStream out = new FileOutputStream(newFileName);

        byte[] buffer = new byte[1024];
        int read;

        while ((read = in.read(buffer)) != -1) {
          out.write(buffer, 0, read);
        }

        in.close();
        out.flush();
        out.close();
      }
    } catch (Exception e) {
      Log.e("tag", e.getMessage());
    }
  }

  /**
   * If the .dat file is not yet in storage, it copies it and extracts it. If it is, it looks in
   * the mask folder for a PNG whose name contains the frame name. Finding one marks that mask as
   * loaded and skips extraction, and otherwise it falls through to runFFMPEG.
   */
  private void copyAndExtractVideo(String filename, String fullPath, AssetManager assetManager) {
    File file = new File(maskAndGlassesPath + filename);

    String[] pathParts = filename.split("/");
    // Drops the last four characters (".dat") to get the frame base name. For
    // "masks_new/dog/face.dat", pathParts[1] is "dog" and frameName is "face".
    String frameName = pathParts[pathParts.length - 1].substring(0, pathParts[pathParts.length - 1].length() - 4);

    if (!file.exists()) {
      try {
        InputStream in = assetManager.open(filename);
        String newFileName = maskAndGlassesPath + filename;
        OutputStream out = new FileOutputStream(newFileName);

        byte[] buffer = new byte[1024];
        int read;

        while ((read = in.read(buffer)) != -1) {
          out.write(buffer, 0, read);
        }

        in.close();
        out.flush();
        out.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    } else {
      File dir = new File(fullPath);

      for (File f : dir.listFiles()) {
        if (f.getName().contains(frameName) && f.getName().contains("png")) {
          for (EffectAndFilterItemView view : itemList) {
            if (view.label.equals(pathParts[1])) {
              view.isLoading = false;
              // This can run on the copy task's thread, so the adapter refresh is posted to
              // handlerAdapter, which belongs to the main thread.
              handlerAdapter.post(r);
              return;
            }
          }
        }
      }
    }

    runFFMPEG(file.getAbsolutePath(), fullPath + "/" + frameName + "%d.png", pathParts[1]);
  }

  /**
   * Decodes the video with the libvpx-vp9 decoder at an input rate of 30 fps into numbered PNGs
   * through the %d pattern. The image sequence muxer numbers from 1, which matches the 1-based
   * frame numbers in switchMask. onStart marks the mask's strip item as loading and onSuccess
   * clears that flag. If another FFmpeg command is already running, this request is dropped.
   */
  private void runFFMPEG(String videoPath, String imagePath, final String label) {
    FFmpeg ffmpeg = FFmpeg.getInstance(this);

    try {
      String[] cmd = new String[]{"-r", "30", "-c:v", "libvpx-vp9", "-i", videoPath, imagePath};

      ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {
        @Override
        public void onStart() {
          for (EffectAndFilterItemView view : itemList) {
            if (view.label.equals(label)) {
              view.isLoading = true;
              handlerAdapter.post(r);
              break;
            }
          }
        }

        @Override
        public void onProgress(String message) {
        }

        @Override
        public void onFailure(String message) {
        }

        @Override
        public void onSuccess(String message) {
          for (EffectAndFilterItemView view : itemList) {
            if (view.label.equals(label)) {
              view.isLoading = false;
              handlerAdapter.post(r);
              break;
            }
          }
        }

        @Override
        public void onFinish() {
        }
      });
    } catch (FFmpegCommandAlreadyRunningException e) {
    }
  }

  /**
   * Taps reported by the swipe listener are ignored.
   */
  @Override
  public void onClick() {
  }

  /**
   * Steps to the previous mask and wraps from 0 to the last real mask. itemList holds two padding
   * items, "none", N masks and two more padding items, so N + 5 entries in all, and size - 5 is
   * mask index N. With the 29 bundled entries that is 24, the last mask.
   */
  public void onSwipeRight() {
    if (currMaskIndex == 0) {
      currMaskIndex = itemList.size() - 5;
    } else {
      currMaskIndex--;
    }

    try {
      switchMask(currMaskIndex);
    } catch (Exception e) {
      e.printStackTrace();
    }

    moveToPosition(currMaskIndex + 2);
  }

  /**
   * Steps to the next mask, wrapping modulo size - 4. That is the count of "none" plus the masks,
   * so with 29 entries index 24 wraps to 0.
   */
  public void onSwipeLeft() {
    currMaskIndex++;
    currMaskIndex = currMaskIndex % (itemList.size() - 4);

    try {
      switchMask(currMaskIndex);
    } catch (Exception e) {
      e.printStackTrace();
    }

    moveToPosition(currMaskIndex + 2);
  }

  /**
   * Pairs a strip icon with a label. The label is the mask's folder name under MASKS_DIR, and it
   * is empty for padding and for "none".
   */
  private class EffectItem {
    int resId;
    String label;

    EffectItem(int resId, String label) {
      this.resId = resId;
      this.label = label;
    }
  }

  /**
   * The two padding entries at each end let the first and the last real entry reach the middle of
   * the five-wide strip. Position 2 is "none", and each mask's position is its mask index + 2.
   */
  public final EffectItem[] EFFECT_ITEM_RES_ARRAY = {
          new EffectItem(R.drawable.empty, ""),
          new EffectItem(R.drawable.empty, ""),

          new EffectItem(R.drawable.none, ""),

          new EffectItem(R.drawable.dog, "dog"),

          new EffectItem(R.drawable.polkadog, "polkadog"),

          new EffectItem(R.drawable.angel, "angel"),

          new EffectItem(R.drawable.blinking_stars, "blinking_stars"),

          new EffectItem(R.drawable.butterfly, "butterfly"),

          new EffectItem(R.drawable.cat, "cat"),

          new EffectItem(R.drawable.dalmatian, "dalmatian"),

          new EffectItem(R.drawable.deer, "deer"),

          new EffectItem(R.drawable.flamengo, "flamengo"),

          new EffectItem(R.drawable.floral_mouse, "floral_mouse"),

          new EffectItem(R.drawable.flower, "flower"),

          new EffectItem(R.drawable.flower_cat, "flower_cat"),

          new EffectItem(R.drawable.flower_deer, "flower_deer"),

          new EffectItem(R.drawable.flower_glass, "flower_glass"),

          new EffectItem(R.drawable.fox, "fox"),

          new EffectItem(R.drawable.glitter_cat, "glitter_cat"),

          new EffectItem(R.drawable.glitter_deer, "glitter_deer"),

          new EffectItem(R.drawable.glitter_mouse, "glitter_mouse"),

          new EffectItem(R.drawable.mice, "mice"),

          new EffectItem(R.drawable.rabbit, "rabbit"),

          new EffectItem(R.drawable.rainbow_bunny, "rainbow_bunny"),

          new EffectItem(R.drawable.rainbow_ribbon, "rainbow_ribbon"),

          new EffectItem(R.drawable.rose, "rose"),

          new EffectItem(R.drawable.yellow_glitter, "yellow_glitter"),

          new EffectItem(R.drawable.empty, ""),
          new EffectItem(R.drawable.empty, "")
  };
  /**
   * Shared with the adapter and with MaskHelper. Downloaded masks are inserted at position 8 and
   * deleted ones are removed, which shifts every later index.
   */
  private ArrayList<EffectAndFilterItemView> itemList = new ArrayList<>();

  /**
   * Installs the camera and face-detection callbacks, which only log, and resets the beauty
   * values. It then selects "none" and scrolls to it, so each resume starts without a mask.
   */
  @Override
  public void onResume() {
    super.onResume();
    UlsFaceAR.setCameraCallback(new UlsFaceAR.CameraCallback() {
      @Override
      public void onCameraOpen() {
        Log.d(getClass().getName(), "onCameraOpen");
      }

      @Override
      public void onCameraClose() {
        Log.d(getClass().getName(), "onCameraClose");
      }
    });

    UlsFaceAR.setFaceDetectionCallback(new UlsFaceAR.FaceDetectionCallback() {
      @Override
      public void onNewlyFaceDeteced() {
        Log.d(getClass().getName(), "onNewlyFaceDeteced");
      }

      @Override
      public void onFaceLost() {
        Log.d(getClass().getName(), "onFaceLost");
      }
    });

    mEyeProgress = 50;
    mFaceProgress = 50;
    mNoseProgress = 50;
    mChinProgress = 50;
    mMouthProgress = 50;
    mSmoothProgress = 0;

    try {
      currMaskIndex = 0;
      switchMask(currMaskIndex);
      moveToPosition(currMaskIndex + 2);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Resets the progress view and the recording flag, removes the watermark used while recording
   * and detaches the callbacks that onResume installed.
   */
  @Override
  protected void onPause() {
    super.onPause();
    progressView.stopSpinning();
    progressView.setValue(0);
    bRecordingVideo = false;
    UlsFaceAR.cleanWatermarkWhileRecording();
    UlsFaceAR.setCameraCallback(null);
    UlsFaceAR.setFaceDetectionCallback(null);
  }

  /**
   * The capture button and the progress view share one path. In photo mode they take a picture. In
   * video mode, when not yet recording, they start the one-second poll and a 15 s animation from 0
   * to 101, then call onClick_record, which starts or stops the recording.
   */
  @Override
  public void onClick(View v) {
    final int id = v.getId();
    if (id == R.id.switch_camera) {
      mTrackerFragment.reverseCamera();
    } else if (id == R.id.toggleRecording_button) {
      requestForMicPermission();
    } else if (id == R.id.toggleCapture_button || id == R.id.progressview) {
      if (isCapturing) {
        onClick_takePic();
      } else {
        if (!bRecordingVideo) {
          handler.postDelayed(runnable, 10);
          progressView.setValueAnimated(0, 101, 15000);
        } else {
          progressView.setValue(0);
        }

        onClick_record();
      }
    } else if (id == R.id.mask_fragment) {
      // MaskHelper is normally created in onCreate, and it is rebuilt here only if it is somehow
      // null.
      if (maskHelper == null) {
        maskHelperInit();
      }

      maskHelper.patternDownloadClicker(this);
    } else if (id == R.id.fragment_save_retake) {
      onBackPressed();
    } else if (id == R.id.fragment_save_save) {
      // The scanner client connects as soon as it is created, so creating it is enough to get the
      // saved file into the media library.
      Toast msg = Toast.makeText(this, "Image saved in gallery!", Toast.LENGTH_LONG);
      msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
      new MyMediaScannerConnectionClient(mContext, new File(savePath), null);
      msg.show();

      new MyMediaScannerConnectionClient(mContext, new File(savePath), null);
    } else if (id == R.id.fragment_save_share) {
      // The MIME type follows the current mode, not the type of the saved file. From Android N on,
      // a plain file URI cannot be shared with another app, so a FileProvider URI is used. Its
      // authority, the package name plus ".provider", must match the declared provider.
      Intent messageIntent = new Intent(Intent.ACTION_SEND);
      messageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      if (isCapturing) {
        messageIntent.setType("image/jpeg");
      } else {
        messageIntent.setType("video/mp4");
      }

      if (savePath != null && !savePath.equals("")) {

        File downloadedPic = new File(savePath);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {

          messageIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          Uri imageUri = FileProvider.getUriForFile(mContext,
                  mContext.getApplicationContext().getPackageName() + ".provider", downloadedPic);

          messageIntent.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
        } else {
          messageIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(downloadedPic));
        }

        startActivity(messageIntent);
      }
      new MyMediaScannerConnectionClient(mContext, new File(savePath), null);

    } else if (id == R.id.exit_screen_cancel) {
      exitScreen.setVisibility(View.INVISIBLE);
    } else if (id == R.id.exit_screen_ok) {
      finish();
    }
  }

  /**
   * Switches between photo and video mode only while not recording. The button images and the
   * visibility of the progress view follow isCapturing.
   */
  private void toggleRecordButton() {
    if (!bRecordingVideo) {
      if (isCapturing) {
        captureBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.record_button));
        progressView.setVisibility(View.VISIBLE);

        recordButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_photo_camera_white_24dp));

        isCapturing = false;
      } else {
        captureBtn.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);

        captureBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.shutter_button));
        recordButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_videocam_white_24dp));

        isCapturing = true;
      }
    }
  }

  /**
   * Connects on construction, asks for a scan once connected and disconnects when the scan
   * completes. mMimetype is never assigned, so null is passed and the scanner works out the type
   * from the file extension.
   */
  final class MyMediaScannerConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection mConn;
    private String mFilename;
    private String mMimetype;

    public MyMediaScannerConnectionClient(Context ctx, File file, String mimetype) {
      mFilename = file.getAbsolutePath();
      mConn = new MediaScannerConnection(ctx, this);
      mConn.connect();

    }

    @Override
    public void onMediaScannerConnected() {
      mConn.scanFile(mFilename, mMimetype);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
      mConn.disconnect();
    }
  }

  View exitScreen = null;
  /**
   * Created on the main thread, so the refresh in r that other threads post through it runs there.
   */
  Handler handlerAdapter = new Handler();

  MaskHelper maskHelper;

  /**
   * maskDownloaded has three cases. The mask may already be listed while the online fragment is
   * visible, it may be new while the fragment is hidden, or it may be new while the fragment is
   * visible. New masks go into itemList position 8, which is mask index 6, and the first two cases
   * then close the list or select that mask directly. In every case, each .dat file in the
   * downloaded folder is extracted to numbered PNGs next to it. Nothing happens when the online
   * fragment is not present at all.
   */
  void maskHelperInit() {

    maskHelper = new MaskHelper(this, new MaskHelper.MaskListener() {
      @Override
      public void maskDownloaded(EffectAndFilterItemView item) {
        MaskOnlineFragment maskOnlineFragment = (MaskOnlineFragment) getSupportFragmentManager().findFragmentByTag("MaskOnlineFragment");

        List<String> maskStr = new ArrayList<>();
        for (EffectAndFilterItemView e : itemList) {
          maskStr.add(e.label);
        }

        if (maskStr.contains(item.label) && maskOnlineFragment != null && maskOnlineFragment.isVisible()) {
          MaskHelper.onBackPressed(FaceCameraActivity.this);
          currMaskIndex = 6;
          File file = new File(item.path);
          File[] files = file.listFiles();

          for (int i = 0; i < files.length; i++) {
            if (files[i].getAbsolutePath().endsWith(".dat")) {
              // Drops the four-character ".dat" extension to get the base of the PNG names. For
              // example, ".../dog/face.dat" gives ".../dog/face%d.png".
              String basePath = files[i].getAbsolutePath().substring(0, files[i].getAbsolutePath().length() - 4);
              runFFMPEG(files[i].getAbsolutePath(), basePath + "%d.png", item.label);

            }
          }

          moveToPosition(8);
          try {
            switchMask(6);

          } catch (Exception e) {
            e.printStackTrace();
          }
        } else if (!maskStr.contains(item.label) && maskOnlineFragment != null && !maskOnlineFragment.isVisible()) {
          selectedItem -= 1;

          File file = new File(item.path);
          File[] files = file.listFiles();

          for (int i = 0; i < files.length; i++) {
            if (files[i].getAbsolutePath().endsWith(".dat")) {
              String basePath = files[i].getAbsolutePath().substring(0, files[i].getAbsolutePath().length() - 4);
              runFFMPEG(files[i].getAbsolutePath(), basePath + "%d.png", item.label);
            }
          }

          itemList.add(8, item);

          currMaskIndex = 6;
          moveToPosition(8);
          try {
            switchMask(6);
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else if (!maskStr.contains(item.label) && maskOnlineFragment != null && maskOnlineFragment.isVisible()) {
          File file = new File(item.path);
          File[] files = file.listFiles();

          for (int i = 0; i < files.length; i++) {
            if (files[i].getAbsolutePath().endsWith(".dat")) {
              String basePath = files[i].getAbsolutePath().substring(0, files[i].getAbsolutePath().length() - 4);
              runFFMPEG(files[i].getAbsolutePath(), basePath + "%d.png", item.label);
            }
          }

          itemList.add(8, item);
        }
      }

      @Override
      public void maskDeleted(EffectAndFilterItemView item) {
        // remove depends on EffectAndFilterItemView.equals, so only an entry equal to this probe
        // with the same label and path is dropped. Afterwards the strip returns to "none".
        selectedItem -= 1;

        EffectAndFilterItemView toRemove = new EffectAndFilterItemView(mContext, width);
        toRemove.label = item.label;
        toRemove.path = item.path;
        itemList.remove(toRemove);

        currMaskIndex = 0;
        moveToPosition(2);
        try {
          switchMask(0);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }, mEffectRecyclerAdapter, itemList, width);
  }

  /**
   * Refreshes the strip after a loading flag changes or a mask is added.
   */
  final Runnable r = new Runnable() {
    @Override
    public void run() {
      mEffectRecyclerAdapter.notifyDataSetChanged();
    }
  };

  public static void stopCamera() {
    UlsMaskTryOn.stopCameraThread();
  }

  /**
   * An existing savePath is kept. Otherwise the video gets a new name made of the current time in
   * milliseconds plus ".mp4". Stopping shows a progress dialog that cannot be cancelled, and only
   * progressRunnable closes it.
   */
  private void onClick_record() {
    if (savePath.equals(""))
      savePath = mVideoPath + new Date().getTime() + ".mp4";

    if (!bRecordingVideo) {
      String outFile = savePath;
      bRecordingVideo = true;
      recordVideo(true, outFile);
    } else {
      bRecordingVideo = false;
      recordVideo(false, savePath);
      progress.setMessage(getString(R.string.pleaseWait));
      progress.setCancelable(false);
      progress.show();
    }

  }

  /**
   * If the fragment is still null, one is created here but it is not added to the container. When
   * recording starts, it logs an analytics event with the label and itemList position of the
   * current mask and ignores any error from that.
   */
  public void recordVideo(boolean bOn, String filePath) {

    if (mTrackerFragment == null) {
      mTrackerFragment = TrackerFragment.newInstance(getString(R.string.key), offX, offY);
    }

    if (bOn) {
      mTrackerFragment.startVideo(filePath);

      try {
        if (mFirebaseAnalytics == null) {
          mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }

        if (currMaskIndex >= 0) {
          Bundle bundle = new Bundle();
          bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemList.get(currMaskIndex + 2).label);
          bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "" + (currMaskIndex + 2));
          bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "record");
          bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "record_2");

          mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
      } catch (Exception e) {
      }
    } else {
      mTrackerFragment.stopVideo(true);
    }
  }

  /**
   * Each photo gets a new name made of the current time in milliseconds plus ".png". On success
   * the listener waits 500 ms on its calling thread and then opens the save screen, and on failure
   * it shows an alert. The analytics event mirrors the one in recordVideo, with the capture
   * category.
   */
  private void onClick_takePic() {
    savePath = mPhotoPath + new Date().getTime() + ".png";

    if (mTrackerFragment == null) {
      mTrackerFragment = TrackerFragment.newInstance(getString(R.string.key), offX, offY);
    }

    mTrackerFragment.takePic(savePath, new OnTakePicListener() {
      @Override
      public void onTakePicSuccess() {
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        openFragmentInner(savePath, true);
      }

      @Override
      public void onTakePicFail() {
        AlertDialog.Builder altDlgBld = new AlertDialog.Builder(FaceCameraActivity.this);
        altDlgBld.setMessage(R.string.fail_take_picture);
        altDlgBld.setIcon(android.R.drawable.ic_dialog_info);
        altDlgBld.setTitle(android.R.string.dialog_alert_title);
        altDlgBld.setCancelable(true);
        altDlgBld.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
          }
        });

        altDlgBld.show();
      }
    });

    try {
      if (mFirebaseAnalytics == null) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
      }

      if (currMaskIndex >= 0) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemList.get(currMaskIndex + 2).label);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "" + (currMaskIndex + 2));
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "capture");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "capture_2");

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Beauty slider values that onResume sets back to 50, except smoothing, which goes back to 0.
   */
  boolean surfaceviewVisible = true;
  int adCount = 0;
  int mEyeProgress = 50;
  int mNoseProgress = 50;
  int mMouthProgress = 50;
  int mChinProgress = 50;
  int mFaceProgress = 50;
  int mSmoothProgress = 0;

  Handler pdCanceller = new Handler();
  /**
   * Closes the "please wait" dialog that stopping a recording opens.
   */
  Runnable progressRunnable = new Runnable() {

    @Override
    public void run() {
      progress.cancel();

      try {
        // Only a video that was written gets the save screen.
        if (new File(savePath).exists())
          openFragmentInner(savePath, false);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  };

  /**
   * Schedules progressRunnable after 3000 ms, or after 6000 ms below API 21.
   */
  public void openFragment() {
    int timeout = 3000;
    if (Build.VERSION.SDK_INT < 21)
      timeout = 6000;

    pdCanceller.postDelayed(progressRunnable, timeout);
  }

  /**
   * Adds a save fragment on top, passing the file path, whether it is a photo and adCount. adCount
   * starts at 0 and rises by one for each save screen opened.
   */
  public void openFragmentInner(String savePath, boolean isPhoto) {
    FragmentManager fm = getSupportFragmentManager();
    fragment = new FaceCameraSaveFragment();
    Bundle args = new Bundle();
    args.putString("path", savePath);
    args.putBoolean("isPhoto", isPhoto);
    args.putInt("adCount", adCount);
    fragment.setArguments(args);
    FragmentTransaction ft = fm.beginTransaction();
    ft.add(R.id.save_fragment_container, fragment, "save");

    ft.commitAllowingStateLoss();
    adCount++;
  }

  /**
   * The buffer must hold frameWidth × frameHeight × 4 bytes in ARGB_8888 order, and it is rewound
   * so the copy starts at byte 0. The result is a JPEG at quality 90 under mBasePath, and errors
   * are ignored.
   */
  private void saveARGBImageToFile(ByteBuffer frameBuf, int frameWidth, int frameHeight) {
    String path = mBasePath + "CameraFrame_" + new Date().getTime() + ".jpg";
    BufferedOutputStream bos = null;
    try {
      bos = new BufferedOutputStream(new FileOutputStream(new File(path)));
      Bitmap bmp = Bitmap.createBitmap(frameWidth, frameHeight,
              Bitmap.Config.ARGB_8888);
      frameBuf.rewind();
      bmp.copyPixelsFromBuffer(frameBuf);
      bmp.compress(Bitmap.CompressFormat.JPEG, 90, bos);
      bmp.recycle();
    } catch (Exception e) {
    } finally {
      if (bos != null)
        try {
          bos.close();
        } catch (Exception e) {
        }
    }
  }

  /**
   * Copies the whole capacity of the buffer, whatever its position or limit, into the NV21 array.
   * NV21 needs frameWidth × frameHeight × 3 / 2 bytes, which is 460800 for 640 by 480. A null
   * buffer writes nothing.
   */
  private void saveNV21ImageToFile(ByteBuffer frameBuf, int frameWidth, int frameHeight) {

    if (frameBuf != null) {
      byte[] nv21Data = new byte[frameBuf.capacity()];
      frameBuf.rewind();
      frameBuf.get(nv21Data, 0, nv21Data.length);
      String path = mBasePath + "Image_" + new Date().getTime() + ".jpg";

      BufferedOutputStream bos = null;

      try {
        bos = new BufferedOutputStream(new FileOutputStream(path));
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      }
      YuvImage yuvImg = new YuvImage(nv21Data, ImageFormat.NV21,
              frameWidth, frameHeight, null);
      yuvImg.compressToJpeg(new Rect(0, 0, frameWidth, frameHeight), 90, bos);
      try {
        bos.close();
      } catch (IOException e) {
      }
    }
  }

  /**
   * Created and loaded in onCreate only for non-pro users when showInterstitialAds is true, and
   * null otherwise. The same purchase check decides whether admobNativeAdvancedHelper is created.
   */
  InterstitialAd interstitial;
  AdmobNativeAdvancedHelper admobNativeAdvancedHelper;


  /**
   * Clears savePath first, then lets MaskHelper take the press if it reports handling it.
   * Otherwise it closes a visible save fragment, or stops a running recording, passing false where
   * onClick_record passes true, or shows the exit overlay.
   */
  @Override
  public void onBackPressed() {
    savePath = "";

    if (MaskHelper.onBackPressed(this))
      return;

    if (fragment != null && fragment.isVisible()) {
      getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
    } else if (bRecordingVideo) {
      progressView.setValue(0);
      bRecordingVideo = false;
      mTrackerFragment.stopVideo(false);
    } else {
      if (exitScreen == null)
        exitScreen = findViewById(R.id.layout_admob_native_exit);
      exitScreen.setVisibility(View.VISIBLE);
      exitScreen.bringToFront();
    }
  }
}
