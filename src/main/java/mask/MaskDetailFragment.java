/*
 * Shows one downloadable mask pack: a header image and name, a four-column grid of preview URLs,
 * and a download button. onCreateView reads the zipUrl, imageUrl, name and urlList fields, which
 * onCreate restores from the saved bundle on recreation. Pressing the button downloads the zip
 * into the app's masks folder, unpacks it beside the zip and notifies the PatternDownloadListener.
 * After that the button pops up to two back-stack entries instead of downloading. The static
 * helpers resolve and create the masks folder and sort files newest first, and MaskHelper calls
 * them too.
 */
package mask;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.elvalia.facearlib.R;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;

public class MaskDetailFragment extends Fragment {
    public static final String FRAGMENT_TAG = "MaskDetailFragment";
    static final String TAG = "PatternDetailAdapter";
    /**
     * Subfolder of the app files directory; its leading and trailing slashes let it be joined
     * directly between a base path and a folderId.
     */
    static final String folderName = "/masks_new/";
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    MaskDetailGridAdapter myAdapter;
    Context context;
    String[] urlList;
    String zipUrl;
    String imageUrl;
    String name = "";
    View downloadButton;
    ProgressBar progressBar;
    TextView textView;
    View progressBarContainer;
    MaskOnlineFragment.PatternDownloadListener patternDownloadListener;
    /**
     * True means the button downloads; it turns false only after a successful download, after
     * which the button removes the screen instead.
     */
    boolean downloadMode = true;

    public void setPatternDownloadListener(MaskOnlineFragment.PatternDownloadListener l) {
        patternDownloadListener = l;
    }

    View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();
            if (id == R.id.button_pattern_download) {
                if (downloadMode) {
                    // An empty folderId puts the zip directly in the masks folder.
                    zipDownload(context, zipUrl, "");
                } else {
                    removeSelf();
                }
            } else if (id == R.id.button_pattern_detail_back) {
                getActivity().onBackPressed();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mask_detail, container, false);
        context = view.getContext();
        recyclerView = view.findViewById(R.id.recycler_view_pattern_detail);
        recyclerView.setHasFixedSize(true);
        layoutManager = new GridLayoutManager(context, 4);
        recyclerView.setLayoutManager(layoutManager);
        myAdapter = new MaskDetailGridAdapter(context, urlList);
        recyclerView.setAdapter(myAdapter);
        // The header image and name are filled only when imageUrl is set; otherwise they stay as
        // inflated.
        if (imageUrl != null) {
            ImageView imageView = view.findViewById(R.id.image_view_pattern_detail);
            Uri uri = Uri.parse(imageUrl);
            Picasso.with(context).load(uri).into(imageView);
            TextView textViewName = view.findViewById(R.id.text_view_name_pattern_detail);
            textViewName.setText(name);
        }
        textView = view.findViewById(R.id.text_view_pattern_download);
        progressBar = view.findViewById(R.id.progress_bar_pattern_download);
        downloadButton = view.findViewById(R.id.button_pattern_download);
        downloadButton.setOnClickListener(myOnClickListener);
        progressBarContainer = view.findViewById(R.id.pattern_detail_progress_container);
        View buttonBack = view.findViewById(R.id.button_pattern_detail_back);
        buttonBack.setOnClickListener(myOnClickListener);
        return view;
    }

    void removeSelf() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // Runs pending transactions first so the back-stack count includes anything just
        // committed.
        fm.executePendingTransactions();
        int size = fm.getBackStackEntryCount();
        // At most two entries are popped, e.g. a count of 3 pops 2, a count of 1 pops 1 and 0 pops
        // none. Each popBackStack call queues one asynchronous pop.
        if (size > 2) {
            size = 2;
        }
        for (int i = 0; i < size; ++i) {
            fm.popBackStack();
        }
    }

    public void zipDownload(final Context context, final String url, final String folderId) {


        downloadButton.setVisibility(View.INVISIBLE);
        progressBarContainer.setVisibility(View.VISIBLE);

        if (context == null)
            return;
        // The name is everything after the last slash, e.g. .../packs/cat.zip gives cat.zip; with
        // no slash, lastIndexOf returns -1 and the whole URL is used.
        final String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
        File f = getFilePath(fileName, context, folderId);

        // getDirectory has already tried mkdir. The download stops when no folder was resolved or
        // the parent still is not a directory.
        if (f == null || !f.getParentFile().isDirectory())
            return;

        // FileAsyncHttpResponseHandler writes the response body into f, so the zip lands at the
        // path resolved above.
        LIRestClient.downloadFile(url, null, new FileAsyncHttpResponseHandler(f) {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                if (totalSize > 0) {
                    // Float math gives a whole percent, e.g. 512 of 2048 bytes gives 25; an
                    // unknown total of 0 or less leaves the bar unchanged.
                    int progress = (int) (100f * bytesWritten / totalSize);
                    progressBar.setProgress(progress);
                    textView.setText(progress + "%");
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                String absolutePath = file.getAbsolutePath();
                // Keeps the directory with its trailing separator, e.g.
                // .../files/masks_new/cat.zip gives .../files/masks_new/; unpackZip appends the
                // zip name and the entry names to it.
                String filePath = absolutePath.substring(0, absolutePath.lastIndexOf(File.separator) + 1);
                final String unzipped = unpackZip(filePath, fileName);
                // The label is the name before its first dot, e.g. cat.zip gives cat and
                // cat.v2.zip also gives cat.
                String label = fileName.split("\\.")[0];
                // The listener hears only when the archive held an icon entry, and gets the folder
                // the packs unpack into; the button switches to the downloaded state either way.
                if (unzipped != null && patternDownloadListener != null) {
                    patternDownloadListener.patternDownloaded(filePath, label, true);
                }
                downloadButton.setBackgroundResource(R.drawable.selector_pattern_downloaded);
                downloadButton.setVisibility(View.VISIBLE);
                progressBarContainer.setVisibility(View.INVISIBLE);
                downloadMode = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                downloadButton.setVisibility(View.VISIBLE);
                progressBarContainer.setVisibility(View.INVISIBLE);
                // Failure restores download mode so the next press retries.
                downloadMode = true;
            }
        });
    }

    /**
     * Extracts each entry of path+zipName into path, keeping entry names relative to it. Returns
     * the full path of the last kept entry whose name contains "icon". Returns null when no such
     * entry exists or an IOException stops extraction.
     */
    private String unpackZip(String path, String zipName) {
        InputStream is;
        ZipInputStream zis = null;
        try {
            String filename;
            String iconPath = null;
            is = new FileInputStream(path + zipName);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;
            // The canonical folder plus a separator, so the prefix test cannot accept a sibling
            // such as masks_new2 for masks_new.
            String targetDir = new File(path).getCanonicalPath() + File.separator;

            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();
                // Skip entries that would be written outside the target folder
                if (!new File(path + filename).getCanonicalPath().startsWith(targetDir)) {
                    zis.closeEntry();
                    continue;
                }
                if (filename.contains("icon")) {
                    iconPath = path + filename;
                }
                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
                    new File(path + filename).mkdirs();
                    continue;
                }

                // Parent folders exist only if an earlier directory entry created them; otherwise
                // this open throws and the catch ends extraction with null.
                FileOutputStream fout = new FileOutputStream(path + filename);

                try {
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                } finally {
                    fout.close();
                }
                zis.closeEntry();
            }

            // Closed here on success and again in finally; a second close of ZipInputStream does
            // nothing.
            zis.close();
            return iconPath;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the zip stream also closes the file under it.
            try {
                if (zis != null) {
                    zis.close();
                }
            } catch (IOException e) {
            }
        }
        return null;
    }

    /**
     * Returns dir/filename inside the masks folder without creating the file, or null when there
     * is no context or no folder.
     */
    public static File getFilePath(String filename, Context context, String folderId) {
        if (context == null) {

            return null;
        }
        File dir = getDirectory(context, folderId);
        if (dir == null) {

            return null;
        }

        return new File(dir, filename);
    }

    /**
     * Resolves <files dir>/masks_new/<folderId>, falling back to the package data dir plus /files
     * when getFilesDir returns null; folderId "" gives .../files/masks_new/. mkdir creates only
     * the last level, and its result is not checked, so the File is returned even if it could not
     * be created.
     */
    public static File getDirectory(Context context, String folderId) {
        if (context == null) {

            return null;
        }
        File dir = null;
        File filesDir = context.getFilesDir();
        if (filesDir == null) {

            String filesDirPath = getDataDir(context);
            if (filesDirPath != null) {

                dir = new File(filesDirPath + folderName + folderId);
                dir.mkdir();
            }
        } else {

            dir = new File(filesDir.getAbsolutePath() + folderName + folderId);
            dir.mkdir();
        }

        return dir;
    }

    public static String getDataDir(Context context) {
        String datadir = null;
        try {
            // Any lookup failure leaves datadir null, which getDirectory treats as no folder.
            datadir = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir + "/files";
        } catch (Exception ee) {
        }
        return datadir;
    }

    /**
     * Sorts the array in place by last-modified time, newest first.
     */
    public static void sortFiles(File[] files) {
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                // A later time compares as smaller, e.g. times 200 and 100 give -1, so the file at
                // 200 comes first.
                return o1.lastModified() < o2.lastModified() ? 1 : o1.lastModified() > o2.lastModified() ? -1 : 0;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment restores; on first creation the fields keep whatever they
        // already hold.
        if (savedInstanceState != null) {
            zipUrl = savedInstanceState.getString("zipUrl");
            name = savedInstanceState.getString("name");
            urlList = savedInstanceState.getStringArray("urlList");
            imageUrl = savedInstanceState.getString("imageUrl");
            // onCreate runs before onCreateView creates myAdapter, so here it is normally null and
            // the restored urlList reaches the grid in onCreateView.
            if (myAdapter != null && urlList != null) {
                myAdapter.setData(urlList);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("zipUrl", zipUrl);
        outState.putString("name", name);
        outState.putStringArray("urlList", urlList);
        outState.putString("imageUrl", imageUrl);
    }
}
