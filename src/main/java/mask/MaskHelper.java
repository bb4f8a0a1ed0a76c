/*
 * Connects mask packs stored on disk to the picker list. At construction it scans the masks folder
 * newest first and inserts each pack not already listed at index 8 of the shared item list. For
 * packs with a .dat video but no frame images yet, it starts FFmpeg frame extraction, running
 * requests one at a time. It also opens the online mask fragment, sends back presses to the first
 * visible mask fragment, and builds the listener that updates the adapter on download or delete
 * before informing the MaskListener. sdIdList is static, so recorded pack paths are shared across
 * instances.
 */
package mask;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.elvalia.facearlib.R;

import java.io.File;
import java.util.ArrayList;

public class MaskHelper {
    private EffectAndFilterSelectAdapter maskAdapter;
    private MaskListener maskListener;
    private Activity activity;
    private int width;
    private ArrayList<EffectAndFilterItemView> itemList;

    public MaskHelper(FragmentActivity activity, MaskHelper.MaskListener maskListener, EffectAndFilterSelectAdapter maskAdapter, ArrayList<EffectAndFilterItemView> itemList, int width){
        this.maskListener = maskListener;
        // Assigns a new list to the static field, so each new helper drops the paths recorded by
        // earlier ones.
        sdIdList = new ArrayList<>();

        // An already-present online fragment is given a listener for this helper; the listener
        // reads this helper's fields when it is called, not now.
        MaskOnlineFragment fragment = (MaskOnlineFragment) activity.getSupportFragmentManager().findFragmentByTag("MaskOnlineFragment");
        if (fragment != null) {
            fragment.setPatternDownloadListener(getPatternListener());
        }
        this.activity = activity;
        this.width = width;
        this.itemList = itemList;
        this.maskAdapter = maskAdapter;

        // Runs last because the scan needs itemList, width and maskAdapter assigned.
        addPatternIconsFromSdCard(activity.getApplicationContext());
    }
    private void addPatternIconsFromSdCard(Context context) {
        // Folder id "" is the masks folder itself; listFiles returns null when it is not a
        // directory, which the check below handles.
        File f = MaskDetailFragment.getDirectory(context, "");
        File[] fileList = f.listFiles();
        if (fileList != null && fileList.length > 0) {
            // With newest first and every insert at index 8, each insert pushes earlier ones down,
            // so the oldest pack ends at index 8.
            MaskDetailFragment.sortFiles(fileList);
            for (int i = 0; i < fileList.length; ++i) {

                boolean isFound = false;
                // Starts at index 3, so the first three entries are never compared. A file counts
                // as listed when its name equals an entry's label, or that label plus .png or
                // .jpg.
                for (int j=3;j<itemList.size();j++) {
                    if (fileList[i].getName().equals(itemList.get(j).label) || fileList[i].getName().equals(itemList.get(j).label+".png") || fileList[i].getName().equals(itemList.get(j).label+".jpg")) {
                        isFound = true;
                        break;
                    }
                }

                // Entries whose full path contains .obj, .txt or .zip anywhere are skipped, which
                // keeps the downloaded archives out of the list.
                if(!isFound && !fileList[i].getAbsolutePath().contains(".obj") && !fileList[i].getAbsolutePath().contains(".txt") && !fileList[i].getAbsolutePath().contains(".zip")){

                    EffectAndFilterItemView item = new EffectAndFilterItemView(context, width);
                    item.path = fileList[i].getAbsolutePath();
                    if(fileList[i].isDirectory()){
                        // The label is the folder name, the text after the last slash.
                        item.label = fileList[i].getAbsolutePath().substring(fileList[i].getAbsolutePath().lastIndexOf("/")+1, fileList[i].getAbsolutePath().length());
                        File[] packFiles = fileList[i].listFiles();
                        // A folder holding a single entry is skipped.
                        if(packFiles.length==1){
                            continue;
                        }
                        for(int j=0;j<packFiles.length;j++){
                            // Any png without _icon in its name counts as an extracted frame and
                            // marks the pack ready; isLoading starts true on a new item view.
                            if(packFiles[j].getName().contains("png") && !packFiles[j].getName().contains("_icon")){
                                item.isLoading = false;
                                break;
                            }
                        }
                        // No extracted frames yet: decode them from the .dat video
                        if(item.isLoading){
                            for(int j=0;j<packFiles.length;j++){
                                if(packFiles[j].getAbsolutePath().endsWith(".dat")){
                                    // Drops the 4-character .dat, so FFmpeg's %d pattern writes
                                    // frames as <base>1.png, <base>2.png and so on.
                                    String basePath = packFiles[j].getAbsolutePath().substring(0, packFiles[j].getAbsolutePath().length()-4);
                                    runFFMPEG(packFiles[j].getAbsolutePath(),basePath+"%d.png",item.label,context);
                                }
                            }
                        }
                    }
                    item.isFromOnline = true;

                    MaskOnlineFragment.addToSdList(sdIdList,item.path);
                    // The item goes into the shared list before addItem, which only sends the
                    // notifications for index 8.
                    itemList.add(8, item);
                    maskAdapter.addItem(item);
                }
            }
        }
    }
    public static final String TAG = "MaskHelper";
    // Extractions that found FFmpeg busy: video path, image path and label, started one by one.
    private final ArrayList<String[]> waitingExtractions = new ArrayList<>();
    /**
     * Decodes a VP9 video into numbered PNG frames. The item with this label is marked loading on
     * start and ready on success; a failure leaves it as set at start.
     */
    private void runFFMPEG(String videoPath,String imagePath, final String label, final Context context){
        FFmpeg ffmpeg = FFmpeg.getInstance(context);
        try {
            // Options placed before -i apply to the input, reading it at 30 fps with the
            // libvpx-vp9 decoder; the image pattern is the output.
            final String[] cmd = {"-r","30","-c:v","libvpx-vp9","-i",videoPath,imagePath};
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {

                @Override
                public void onStart() {
                    // Only the first item whose label matches is changed; the adapter sees the
                    // flag at its next bind.
                    for (EffectAndFilterItemView e:itemList) {
                        if(e.label.equals(label)){
                            e.isLoading = true;
                            break;
                        }
                    }
                }

                @Override
                public void onProgress(String message) {
                    System.out.println(message);
                }

                @Override
                public void onFailure(String message) {
                    System.out.println(message);
                }

                @Override
                public void onSuccess(String message) {
                    for (EffectAndFilterItemView e:itemList) {
                        if(e.label.equals(label)){
                            e.isLoading = false;
                            break;
                        }
                    }
                }

                @Override
                public void onFinish() {
                    // FFmpeg runs one command at a time, so the next waiting extraction starts now.
                    if (!waitingExtractions.isEmpty()) {
                        // First in, first out: the earliest waiting request runs next.
                        String[] next = waitingExtractions.remove(0);
                        runFFMPEG(next[0], next[1], next[2], context);
                    }
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Waits until the running extraction finishes
            waitingExtractions.add(new String[]{videoPath, imagePath, label});
        }
    }

    /**
     * Shows the online fragment in the pattern container, adding it with a back-stack entry when
     * it is not added and showing it otherwise. It then gives the fragment a fresh listener.
     */
    public void patternDownloadClicker(FragmentActivity activity){

        View v = activity.findViewById(R.id.pattern_fragment_container);
        // Raises the container above its siblings so the fragment draws on top.
        v.bringToFront();
        FragmentManager fm = activity.getSupportFragmentManager();
        MaskOnlineFragment fragment = (MaskOnlineFragment) fm.findFragmentByTag("MaskOnlineFragment");
        if (fragment == null) {

            FragmentTransaction ft = fm.beginTransaction();
            fragment = new MaskOnlineFragment();
            if (!fragment.isAdded()) {
                ft.add(R.id.pattern_fragment_container, fragment, "MaskOnlineFragment");
                ft.addToBackStack("MaskOnlineFragment");
                // commitAllowingStateLoss commits even after the activity has saved its state, so
                // the change may be lost if the activity is restored.
                ft.commitAllowingStateLoss();
            } else {
                ft.show(fragment).commitAllowingStateLoss();
            }
        } else {

            FragmentTransaction ft = fm.beginTransaction();
            if (!fragment.isAdded()) {
                ft.addToBackStack("MaskOnlineFragment");
                ft.add(R.id.pattern_fragment_container, fragment, "MaskOnlineFragment").commitAllowingStateLoss();
            } else {
                ft.show(fragment).commitAllowingStateLoss();
            }
        }
        fragment.setPatternDownloadListener(getPatternListener());
    }

    /**
     * Removes the first visible mask fragment, checking in the order delete, detail, online, and
     * returns true only when one was removed.
     */
    public static boolean onBackPressed(FragmentActivity activity) {
        boolean removed = false;
        FragmentManager fm = activity.getSupportFragmentManager();
        MaskOnlineFragment maskOnlineFragment = (MaskOnlineFragment) fm.findFragmentByTag("MaskOnlineFragment");
        MaskDetailFragment maskDetailFragment = (MaskDetailFragment) fm.findFragmentByTag(MaskDetailFragment.FRAGMENT_TAG);
        MaskDeleteFragment maskDeleteFragment = (MaskDeleteFragment) fm.findFragmentByTag("MaskDeleteFragment");

        if (maskDeleteFragment != null && maskDeleteFragment.isVisible()) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(maskDeleteFragment);
            ft.commitAllowingStateLoss();
            removed = true;
        } else if (maskDetailFragment != null && maskDetailFragment.isVisible()) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(maskDetailFragment);
            ft.commitAllowingStateLoss();
            removed = true;
        } else if (maskOnlineFragment != null && maskOnlineFragment.isVisible()) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(maskOnlineFragment);
            ft.commitAllowingStateLoss();
            removed = true;
        }
        return removed;
    }

    private MaskOnlineFragment.PatternDownloadListener getPatternListener() {
        // Each call builds a new listener that reads this helper's adapter, width, activity and
        // listener at call time.
        return new MaskOnlineFragment.PatternDownloadListener() {
            @Override
            public void patternDownloaded(String path, String label, boolean isNewItem) {
                if (maskAdapter != null) {
                    EffectAndFilterItemView p = new EffectAndFilterItemView(activity.getApplicationContext(), width);
                    // The path is the folder plus the label, e.g. .../masks_new/ with cat gives
                    // .../masks_new/cat; the adapter then looks for
                    // .../masks_new/cat/cat_icon.png.
                    p.path = path+label;
                    p.label = label;
                    p.isFromOnline = true;
                    // Only a running .dat extraction (runFFMPEG) shows the spinner.
                    p.isLoading = false;
                    // Only new items go to the adapter's addItem and into sdIdList, but
                    // maskListener hears about every download.
                    if(isNewItem) {
                        maskAdapter.addItem(p);
                    }
                    if (p.isFromOnline && isNewItem){
                        MaskOnlineFragment.addToSdList(sdIdList,p.path);
                    }
                    maskListener.maskDownloaded(p);
                }
            }

            @Override
            public void patternDownloadError() {

            }

            @Override
            public void patternDeleted(String path) {
                EffectAndFilterItemView p = new EffectAndFilterItemView(activity.getApplicationContext(), width);
                p.path = path;
                // The label is the last path segment, e.g. .../masks_new/cat gives cat; removeItem
                // matches by path, not label.
                p.label = path.substring(path.lastIndexOf("/")+1, path.length());
                p.isFromOnline = true;
                maskAdapter.removeItem(p);

                maskListener.maskDeleted(p);
            }
        };
    }
    /**
     * Static, so it is shared by every helper; each constructor call replaces it with an empty
     * list.
     */
    static ArrayList<String> sdIdList = new ArrayList<>();
    /**
     * Told of each download, only while an adapter is set, and of each deletion, after the adapter
     * has been notified.
     */
    public interface MaskListener{
        void maskDownloaded(EffectAndFilterItemView item);
        void maskDeleted(EffectAndFilterItemView item);
    }
}
