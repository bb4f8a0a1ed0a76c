/*
 * Builds the online mask-pack screen from a JSON array that readList parses out of the cached list
 * file. onCreateView wires the delete button, then passes each pack's name and image URL to a
 * MaskPackAdapter, in array order. Tapping a row copies that pack's name, zip, image and preview
 * URLs into a new MaskDetailFragment. Both child screens are handed the patternDownloadListener
 * field as it stands at tap time, so it must be set before a tap for them to get it. open stacks
 * each child screen over this one.
 */
package mask;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elvalia.facearlib.FaceCameraActivity;
import com.elvalia.facearlib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The mask packs of the downloaded list, each with its image and name, marked when downloaded. A
 * pack opens its MaskDetailFragment; the button opens MaskDeleteFragment.
 */
public class MaskOnlineFragment extends Fragment {
    /** The list's file name: the last path segment of the list's URL. */
    static final String LIST_FILE = "list.txt";
    /**
     * Read only when the button or a row is tapped, and passed on unchanged to the child fragment;
     * stays null until setPatternDownloadListener runs.
     */
    PatternDownloadListener patternDownloadListener;

    public interface PatternDownloadListener {
        void patternDownloaded(String path, String label, boolean isNewItem);

        void patternDownloadError();

        void patternDeleted(String path);
    }

    public void setPatternDownloadListener(PatternDownloadListener l) {
        patternDownloadListener = l;
    }

    /**
     * Adds path only when no equal string is present, so calling twice with the same path leaves
     * one entry; contains scans the whole list, so each call costs time in proportion to its size.
     */
    public static void addToSdList(List<String> list, String path) {
        if (!list.contains(path)) {
            list.add(path);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mask_list, container, false);
        // The layout's single button is relabelled as the delete action for this screen.
        Button deleteButton = view.findViewById(R.id.button_mask_list);
        deleteButton.setText(R.string.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaskDeleteFragment fragment = new MaskDeleteFragment();
                fragment.setPatternDownloadListener(patternDownloadListener);
                open(fragment, "MaskDeleteFragment");
            }
        });

        // Kept final so the row callback below reads this same array; a row's adapter position
        // equals its index here because names and images are filled in array order.
        final JSONArray packs = readList();
        // With no readable list the screen shows the no-list message and returns before any
        // adapter is set, so the list stays empty.
        if (packs == null) {
            ((TextView) view.findViewById(R.id.text_view_mask_list)).setText(R.string.no_mask_list);
            return view;
        }
        List<String> names = new ArrayList<>();
        List<String> images = new ArrayList<>();
        // A pack counts as downloaded when the absolute path of folder/name is in
        // MaskHelper.sdIdList, so the label depends on the pack name matching its folder name
        // exactly.
        File folder = MaskDetailFragment.getDirectory(getContext(), "");
        for (int i = 0; i < packs.length(); i++) {
            JSONObject pack = packs.optJSONObject(i);
            String name = pack.optString("name");
            boolean downloaded = MaskHelper.sdIdList.contains(new File(folder, name).getAbsolutePath());
            // Downloaded packs get the localized downloaded string appended in parentheses; the
            // image list gets no such change.
            names.add(downloaded ? name + " (" + getString(R.string.downloaded) + ")" : name);
            images.add(pack.optString("image"));
        }
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view_mask_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new MaskPackAdapter(names, images, new MaskPackAdapter.OnPackClickListener() {
            @Override
            public void onPackClick(int position) {
                JSONObject pack = packs.optJSONObject(position);
                JSONArray previews = pack.optJSONArray("previews");
                MaskDetailFragment detail = new MaskDetailFragment();
                detail.name = pack.optString("name");
                detail.zipUrl = pack.optString("zip");
                detail.imageUrl = pack.optString("image");
                // A pack with no previews array gets an empty urlList, so the copy loop runs zero
                // times and previews is never dereferenced.
                detail.urlList = new String[previews == null ? 0 : previews.length()];
                for (int i = 0; i < detail.urlList.length; i++) {
                    detail.urlList[i] = previews.optString(i);
                }
                detail.setPatternDownloadListener(patternDownloadListener);
                open(detail, MaskDetailFragment.FRAGMENT_TAG);
            }
        }));
        return view;
    }

    /** The packs in the list file, or null when it is missing or unreadable. */
    JSONArray readList() {
        // Resolves list.txt in the same folder MaskDetailFragment uses for downloads, reads it
        // into one string and parses it; any exception, such as a missing file or malformed JSON,
        // gives null.
        try {
            return new JSONArray(FaceCameraActivity.getStringFromFile(MaskDetailFragment.getFilePath(LIST_FILE, getContext(), "").getPath()));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * add rather than replace keeps this screen underneath, addToBackStack lets Back pop the new
     * one, and commitAllowingStateLoss still commits after the activity's state was saved, at the
     * cost of losing the transaction on restore.
     */
    void open(Fragment fragment, String tag) {
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.pattern_fragment_container, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }
}
