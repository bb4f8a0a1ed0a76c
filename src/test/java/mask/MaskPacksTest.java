package mask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elvalia.facearlib.FaceCameraActivity;
import com.elvalia.facearlib.FaceCameraRig;
import com.elvalia.facearlib.R;
import com.elvalia.facearlib.UlsFaceAR;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Mask packs served from this machine: a list, the pack "sparkle" (a .dat video), the missing pack
 * "gone" and the pack "woof" (PNG frames).
 */
@RunWith(RobolectricTestRunner.class)
public class MaskPacksTest {
    /**
     * Keyed by URL path without the leading slash; tests may remove entries while the server runs,
     * as with list.txt.
     */
    final Map<String, byte[]> files = new HashMap<>();
    HttpServer server;
    String base;
    FaceCameraRig rig;

    void serve() throws Exception {
        // Port 0 lets the system choose a free port, so base is built from the actual port after
        // creation.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", exchange -> {
            // substring(1) drops the leading slash: a request for /sparkle.zip looks up
            // sparkle.zip.
            byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
            // A length of -1 sends no body, used with 404 when the path has no entry.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // The list refers to the three packs in this order; gone's zip URL has no entry and gets
        // 404.
        files.put("list.txt", ("[{\"name\": \"sparkle\", \"zip\": \"" + base + "sparkle.zip\", \"image\": \"" + base + "icon.png\", \"previews\": [\"" + base + "icon.png\"]},"
                + " {\"name\": \"gone\", \"zip\": \"" + base + "gone.zip\", \"image\": \"" + base + "icon.png\"},"
                + " {\"name\": \"woof\", \"zip\": \"" + base + "woof.zip\", \"image\": \"" + base + "icon.png\"}]").getBytes());
        files.put("icon.png", asset("masks_new/dog/dog1.png"));
        // Entries with a null asset are directory entries with no data; sparkle carries a .dat
        // file, while woof carries PNG frames.
        zip("sparkle", new String[][]{{"sparkle/", null}, {"sparkle/sparkle_icon.png", "masks_new/dog/dog1.png"},
                {"sparkle/mask.json", "masks_new/blinking_stars/mask.json"}, {"sparkle/star.dat", "masks_new/blinking_stars/star.dat"}});
        zip("woof", new String[][]{{"woof/", null}, {"woof/woof_icon.png", "masks_new/dog/dog1.png"},
                {"woof/mask.json", "masks_new/dog/mask.json"}, {"woof/dog1.png", "masks_new/dog/dog1.png"}, {"woof/dog2.png", "masks_new/dog/dog2.png"}});
    }

    /** Serves name.zip holding the entries: each its path and the asset it copies, or null. */
    void zip(String name, String[][] entries) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String[] entry : entries) {
                out.putNextEntry(new ZipEntry(entry[0]));
                if (entry[1] != null) {
                    out.write(asset(entry[1]));
                }
            }
        }
        files.put(name + ".zip", zip.toByteArray());
    }

    byte[] asset(String path) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = org.robolectric.RuntimeEnvironment.getApplication().getAssets().open(path)) {
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the asset; with a 4096-byte buffer it never returns 0,
            // so the loop ends only there.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return bytes.toByteArray();
    }

    @After
    public void stop() {
        // serve has set server by now, since every test calls it first.
        server.stop(0);
    }

    List<EffectAndFilterItemView> strip() {
        // Reads the activity's private itemList by reflection; the cast is unchecked.
        return (List<EffectAndFilterItemView>) FaceCameraRig.field(rig.activity, "itemList");
    }

    RecyclerView openOnline() {
        rig.activity.findViewById(R.id.mask_fragment).performClick();
        FaceCameraRig.idle();
        return rig.activity.findViewById(R.id.recycler_view_mask_list);
    }

    MaskDetailFragment download(int pack) {
        // Positions follow list.txt: 0 sparkle, 1 gone and 2 woof, as the tests use them.
        openOnline().findViewHolderForAdapterPosition(pack).itemView.performClick();
        FaceCameraRig.idle();
        MaskDetailFragment detail = (MaskDetailFragment) rig.activity.getSupportFragmentManager().findFragmentByTag(MaskDetailFragment.FRAGMENT_TAG);
        detail.downloadButton.performClick();
        // The progress bar must show straight after the click; the wait below ends when the
        // download button is visible again, which happens after success and after failure.
        assertEquals(View.VISIBLE, detail.progressBarContainer.getVisibility());
        FaceCameraRig.waitFor(() -> detail.downloadButton.getVisibility() == View.VISIBLE);
        return detail;
    }

    /** Downloads the list as the camera screen does at start; the path it was saved at, or "failed". */
    String saveList() {
        // A one-element array because the anonymous listener can only capture an effectively final
        // variable; null means no answer yet.
        final String[] saved = new String[1];
        ImageUtility.downloadJSON(rig.activity, base + "list.txt", FaceCameraActivity.folderName, new ImageUtility.StickerJSONDownloadListener() {
            public void onStickerJSONDownloaded(String filePath) {
                saved[0] = filePath;
            }

            public void onStickerJSONDownloadFailed() {
                saved[0] = "failed";
            }
        });
        // Waits until one of the two callbacks has run.
        FaceCameraRig.waitFor(() -> saved[0] != null);
        return saved[0];
    }

    @Test
    public void theListIsSavedThenPacksDownloadIntoTheStripAndShow() throws Exception {
        serve();
        rig = new FaceCameraRig().start();
        rig.waitForMasks();
        // The list is saved as masks_new/list.txt under maskAndGlassesPath.
        assertEquals(FaceCameraActivity.maskAndGlassesPath + "masks_new/list.txt", saveList());

        MaskDetailFragment detail = download(0);
        // After a successful download the detail fragment leaves download mode.
        assertFalse(detail.downloadMode);
        File folder = new File(FaceCameraActivity.maskAndGlassesPath + "masks_new/sparkle");
        // Waits until star3.png exists in the pack folder and strip item 8 has stopped loading;
        // the downloaded pack takes position 8.
        FaceCameraRig.waitFor(() -> new File(folder, "star3.png").exists() && !strip().get(8).isLoading);
        assertEquals(folder.getPath(), strip().get(8).path);
        rig.activity.switchMask(6);
        FaceCameraRig.idle();
        // After the switch, the first animation object must be star1.png from the pack folder.
        assertEquals(new File(folder, "star1.png").getPath(), UlsFaceAR.getAnimationObjects().get(0).path);

        // Back closes the detail fragment before the next download.
        rig.activity.onBackPressed();
        download(2);
        // The woof pack then stands at position 8 and is no longer loading.
        assertEquals("woof", strip().get(8).label);
        assertFalse(strip().get(8).isLoading);
    }

    @Test
    public void aFailedListFetchKeepsTheSavedListAndAFailedDownloadLeavesTheButtonReadyToTryAgain() throws Exception {
        serve();
        rig = new FaceCameraRig().start();
        // Keeps the served list before it is removed, to compare with the saved copy later.
        String list = new String(files.get("list.txt"));
        saveList();
        files.remove("list.txt");
        // With list.txt gone the server answers 404, so the second fetch fails and the copy from
        // the first must stay byte for byte.
        assertEquals("failed", saveList());
        File saved = new File(FaceCameraActivity.maskAndGlassesPath + "masks_new/list.txt");
        assertEquals(list, new String(java.nio.file.Files.readAllBytes(saved.toPath())));
        // The gone pack's zip gets 404; the fragment stays in download mode so that the button can
        // try again.
        assertTrue(download(1).downloadMode);
        assertEquals(29, strip().size());
    }

    /** The next start after "glow" and "sparkle" were left without their frames and "half" with one file. */
    @Test
    public void packsOnDiskAreInTheStripAtStartWithTheirFramesAndDeletingOneRemovesIt() throws Exception {
        serve();
        // A first camera start runs before the pack folders are written.
        new FaceCameraRig().start().waitForMasks();
        File masks = new File(FaceCameraActivity.maskAndGlassesPath, "masks_new");
        String[][] packs = {{"glow", "glow_icon.png", "star.dat"}, {"sparkle", "sparkle_icon.png", "star.dat"}, {"half", "half_icon.png"}};
        for (int i = 0; i < packs.length; i++) {
            File folder = new File(masks, packs[i][0]);
            folder.mkdirs();
            for (int j = 1; j < packs[i].length; j++) {
                try (OutputStream out = new java.io.FileOutputStream(new File(folder, packs[i][j]))) {
                    // j is 1 for the icon and 2 for star.dat; half has only its icon, so it gets
                    // one file.
                    out.write(asset(j == 2 ? "masks_new/blinking_stars/star.dat" : "masks_new/dog/dog1.png"));
                }
            }
            // Modification times of glow, sparkle and half are now plus 0, 1000 and 2000 ms.
            folder.setLastModified(System.currentTimeMillis() + 1000 * i);
        }
        rig = new FaceCameraRig().start();
        // Waits until frames made from both .dat files exist and strip items 8 and 9 have stopped
        // loading.
        FaceCameraRig.waitFor(() -> new File(masks, "glow/star3.png").exists() && new File(masks, "sparkle/star3.png").exists()
                && !strip().get(8).isLoading && !strip().get(9).isLoading);
        // glow and sparkle take positions 8 and 9, in that order, and position 10 holds cat, so
        // half, which has no star.dat, is not at 10.
        assertEquals(Arrays.asList("glow", "sparkle", "cat"), Arrays.asList(strip().get(8).label, strip().get(9).label, strip().get(10).label));
        File folder = new File(masks, "sparkle");

        RecyclerView list = openOnline();
        assertEquals(rig.activity.getString(R.string.no_mask_list), ((TextView) rig.activity.findViewById(R.id.text_view_mask_list)).getText());
        // This button opens the delete fragment for packs on disk.
        rig.activity.findViewById(R.id.button_mask_list).performClick();
        FaceCameraRig.idle();
        MaskDeleteFragment delete = (MaskDeleteFragment) rig.activity.getSupportFragmentManager().findFragmentByTag("MaskDeleteFragment");
        // Position 0 of the delete list must be sparkle, since its folder is gone after the click.
        delete.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertFalse(folder.exists());
        // After the deletion the strip holds 30 items, glow stays at position 8, and the current
        // mask index is 0.
        assertEquals(30, strip().size());
        assertEquals("glow", strip().get(8).label);
        assertEquals(0, FaceCameraRig.field(rig.activity, "currMaskIndex"));
    }
}
