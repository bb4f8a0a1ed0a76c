/*
 * Tests the start screen of the app under Robolectric. Each test builds the screen through start,
 * which first binds the store field, a BillingServiceStandIn, to a store billing component, so
 * purchase answers come from that object; a test can mark the pro item paid before or after the
 * start. Helpers answer the activity's pick requests with temporary one-colour photos, build the
 * editor or collage activity that it then starts, and read the bitmap that activity shows, so the
 * assertions check real pixels. Other tests drive the showcase timer, the store links, the back
 * key and the pro purchase, including the case with no network.
 */
package com.elvalia.nocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toolbar;

import com.android.vending.billing.BillingServiceStandIn;
import com.elvalia.facearlib.FaceCameraActivity;
import com.elvalia.facearlib.FaceCameraRig;
import com.elvalia.facearlib.Splash;
import com.elvalia.instasquare.lib.SquareActivity;
import com.elvalia.photoactivity.CollageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectImageActivityTest {
    BillingServiceStandIn store = new BillingServiceStandIn(RuntimeEnvironment.getApplication());

    SelectImageActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), store);
        SelectImageActivity activity = Robolectric.buildActivity(SelectImageActivity.class).setup().get();
        FaceCameraRig.idle();
        return activity;
    }

    /**
     * The pro item's visibility is how the tests tell whether the screen knows of a pro purchase.
     */
    static MenuItem pro(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.my_awesome_toolbar)).getMenu().findItem(R.id.action_pro);
    }

    /** A photo of one colour, width x height, as a file. */
    static Uri photo(int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the decoded pixels keep the exact colour, and the later getPixel
            // checks can compare with Color constants.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** The picture that the screen shows: its content is one ImageView. */
    static Bitmap shown(Activity activity) {
        // Assumes that the content view's first child is the ImageView; another layout fails here
        // with a ClassCastException.
        ImageView view = (ImageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    static View banner(Activity activity) {
        // Reads a private field by name through reflection, so renaming it in the activity breaks
        // this helper only at run time.
        return ReflectionHelpers.getField(activity, "adWhirlLayout");
    }

    @Test
    public void startScreenShowsTheProItemTheShowcaseAndThePromoButtonChanging() {
        SelectImageActivity activity = start();
        assertTrue(pro(activity).isVisible());
        ImageView showCase = activity.findViewById(R.id.nocrop_show_case);
        Object firstImage = showCase.getDrawable();
        CharSequence firstApp = ((android.widget.TextView) activity.findViewById(R.id.promo_button_text)).getText();
        // Moves the main looper's clock five seconds ahead, running tasks posted with delays up to
        // that; by then both the showcase image and the promo text must have changed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotEquals(firstImage, showCase.getDrawable());
        assertNotEquals(firstApp, ((android.widget.TextView) activity.findViewById(R.id.promo_button_text)).getText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.im_ad_badge_house).getVisibility());
    }

    @Test
    public void galleryPhotoOpensTheSquareEditorWholeAndUncropped() throws Exception {
        SelectImageActivity activity = start();
        activity.findViewById(R.id.nocrop_gallery).performClick();
        View panel = activity.findViewById(R.id.select_image_container);
        assertEquals(View.VISIBLE, panel.getVisibility());
        activity.findViewById(R.id.select_dialog_button_gallery).performClick();
        // Choosing the gallery hides the panel before the pick request is checked.
        assertEquals(View.GONE, panel.getVisibility());
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A 200x100 photo must give a 200-high square. Row 40 must be white and row 60 red, so the
        // photo is padded rather than cropped or stretched, with its top edge between those rows
        // (row 50 if centred).
        Bitmap wide = square(activity, pick, photo(200, 100, Color.RED));
        assertEquals(200, wide.getHeight());
        assertEquals(Color.RED, wide.getPixel(100, 60));
        assertEquals(Color.WHITE, wide.getPixel(100, 40));
        // The same check turned sideways: a 100x200 photo gives a 200-wide square, with column 40
        // white padding and column 60 inside the photo.
        Bitmap tall = square(activity, pick, photo(100, 200, Color.BLUE));
        assertEquals(200, tall.getWidth());
        assertEquals(Color.BLUE, tall.getPixel(60, 100));
        assertEquals(Color.WHITE, tall.getPixel(40, 100));
    }

    static Bitmap square(SelectImageActivity activity, Intent pick, Uri photo) {
        // Hands the photo URI back as the picker's answer to the same request intent, as a gallery
        // app would.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        // The activity must then start the editor for a result; if it starts nothing, this returns
        // null and the test fails with a NullPointerException.
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        return shown(Robolectric.buildActivity(SquareActivity.class, edit).setup().get());
    }

    @Test
    public void cameraButtonsOpenSplashWhichOpensTheCameraScreen() {
        SelectImageActivity activity = start();
        activity.findViewById(R.id.nocrop_camera).performClick();
        // The start screen's camera button goes straight to Splash; the gallery panel's camera
        // button below must lead there too.
        assertEquals(Splash.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.nocrop_gallery).performClick();
        activity.findViewById(R.id.select_dialog_button_camera).performClick();
        Intent splash = shadowOf(activity).getNextStartedActivity();
        Splash screen = Robolectric.buildActivity(Splash.class, splash).setup().get();
        assertEquals(FaceCameraActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Splash forwards to the camera screen and finishes itself, so back from the camera does
        // not return to it.
        assertTrue(screen.isFinishing());
    }

    /** The collage of the photos picked after the given button. */
    static Bitmap collage(SelectImageActivity activity, int button, Uri... photos) {
        activity.findViewById(button).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The collage and blur buttons must ask the picker for several photos at once.
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The first URI creates the ClipData with an empty label, and the rest are added as items;
        // photos must hold at least one URI, or photos[0] throws.
        ClipData clip = ClipData.newRawUri("", photos[0]);
        for (int i = 1; i < photos.length; i++) {
            clip.addItem(new ClipData.Item(photos[i]));
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
        // Unlike the square editor, the collage is started without a request for a result.
        Intent collage = shadowOf(activity).getNextStartedActivity();
        return shown(Robolectric.buildActivity(CollageActivity.class, collage).setup().get());
    }

    @Test
    public void collageAndBlurShowThePhotosInAGridInASquare() throws Exception {
        SelectImageActivity activity = start();
        Bitmap two = collage(activity, R.id.nocrop_collage, photo(100, 100, Color.RED), photo(100, 100, Color.BLUE));
        assertEquals(two.getWidth(), two.getHeight());
        // With a 1024-pixel side, x 256 and x 768 are the centres of the left and right halves, so
        // the two photos sit side by side; the white pixel at y 10 shows the grid does not reach
        // the top edge.
        assertEquals(Color.RED, two.getPixel(256, 512));
        assertEquals(Color.BLUE, two.getPixel(768, 512));
        assertEquals(Color.WHITE, two.getPixel(256, 10));

        Bitmap three = collage(activity, R.id.nocrop_blur, photo(100, 100, Color.GREEN), photo(100, 100, Color.RED), photo(100, 100, Color.BLUE));
        // Three photos fill a 2x2 grid: green, red and blue take the first three cells, and the
        // fourth, checked at (768, 768), repeats the first photo.
        assertEquals(Color.GREEN, three.getPixel(256, 256));
        assertEquals(Color.RED, three.getPixel(768, 256));
        assertEquals(Color.BLUE, three.getPixel(256, 768));
        assertEquals(Color.GREEN, three.getPixel(768, 768));
    }

    @Test
    public void rateAndPromoOpenTheStorePagesOfThisAppAndOfThePromotedApp() {
        SelectImageActivity activity = start();
        activity.findViewById(R.id.nocrop_rate).performClick();
        assertEquals("market://details?id=com.elvalia.nocrop", shadowOf(activity).getNextStartedActivity().getDataString());
        // After five seconds the promo button has moved on, and promoIndex must be 1; the link
        // opened must follow the entry now shown, localPromoEntities[1], not the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        activity.findViewById(R.id.nocrop_promo_button).performClick();
        int shown = ReflectionHelpers.getField(activity, "promoIndex");
        assertEquals(1, shown);
        assertEquals("market://details?id=" + activity.localPromoEntities[1].packageName, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backClosesTheOpenPanelFirstThenLeaves() {
        SelectImageActivity activity = start();
        activity.findViewById(R.id.nocrop_gallery).performClick();
        // The first back only closes the open panel and keeps the activity; the second finishes
        // it.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.select_image_container).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void proUnpaidStartsThePurchaseThatIsNotCompletedThenAPaidOneRemovesTheAds() {
        SelectImageActivity activity = start();
        activity.onOptionsItemSelected(pro(activity));
        // Unpaid, choosing pro launches a purchase through an IntentSender.
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
        // A cancelled purchase changes nothing: the pro item and the banner stay.
        activity.onActivityResult(BillingHelper.REQUEST_PURCHASE, Activity.RESULT_CANCELED, null);
        assertTrue(pro(activity).isVisible());
        assertEquals(View.VISIBLE, banner(activity).getVisibility());

        store.setPaid(BillingHelper.SKU_PRO);
        activity.onActivityResult(BillingHelper.REQUEST_PURCHASE, Activity.RESULT_OK, new Intent());
        assertFalse(pro(activity).isVisible());
        assertEquals(View.GONE, banner(activity).getVisibility());
    }

    @Test
    public void proWithoutNetworkSaysSo() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the pro item must show the no-network toast and start no
        // purchase.
        shadowOf(manager).setActiveNetworkInfo(null);
        SelectImageActivity activity = start();
        activity.onOptionsItemSelected(pro(activity));
        assertEquals(activity.getString(R.string.pip_lib_no_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paidBeforeTheStartRemovesTheAdsAndTheCameraLoadsNoInterstitial() {
        // Paid before start, so the screen must drop the ads while it starts.
        store.setPaid(BillingHelper.SKU_PRO);
        SelectImageActivity activity = start();
        assertFalse(pro(activity).isVisible());
        assertEquals(View.GONE, banner(activity).getVisibility());
        // No native ad is added, the top pager stays on its first page, and a camera screen
        // started afterwards keeps its interstitial field null.
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.nativeAdContainer)).getChildCount());
        assertEquals(0, activity.viewPagerTop.getCurrentItem());
        assertNull(FaceCameraRig.field(new FaceCameraRig().start().activity, "interstitial"));
    }
}
