/*
 * Reuses the mask list layout, hiding its button and showing a delete hint, and lists the pack
 * folders from MaskHelper.sdIdList with their icons. A tap removes that folder from disk and from
 * the list, tells the download listener if one is set, then rebuilds the list from what remains.
 */
package mask;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalia.facearlib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The downloaded mask packs; tapping one deletes its folder.
 */
public class MaskDeleteFragment extends Fragment {
    MaskOnlineFragment.PatternDownloadListener patternDownloadListener;
    RecyclerView recyclerView;

    public void setPatternDownloadListener(MaskOnlineFragment.PatternDownloadListener l) {
        patternDownloadListener = l;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mask_list, container, false);
        view.findViewById(R.id.button_mask_list).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.text_view_mask_list)).setText(R.string.delete_hint);
        recyclerView = view.findViewById(R.id.recycler_view_mask_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        showPacks();
        return view;
    }

    void showPacks() {
        // Copied, so each position keeps mapping to the same path even after delete shrinks the
        // shared list.
        final List<String> paths = new ArrayList<>(MaskHelper.sdIdList);
        List<String> names = new ArrayList<>();
        List<String> icons = new ArrayList<>();
        for (String path : paths) {
            String name = new File(path).getName();
            names.add(name);
            icons.add("file://" + path + "/" + name + "_icon.png");
        }
        recyclerView.setAdapter(new MaskPackAdapter(names, icons, new MaskPackAdapter.OnPackClickListener() {
            @Override
            public void onPackClick(int position) {
                delete(paths.get(position));
            }
        }));
    }

    void delete(String folderPath) {
        deleteRecursively(new File(folderPath));
        MaskHelper.sdIdList.remove(folderPath);
        if (patternDownloadListener != null) {
            patternDownloadListener.patternDeleted(folderPath);
        }
        // A new adapter over a new copy keeps the positions in step with the remaining packs.
        showPacks();
    }

    static void deleteRecursively(File file) {
        // Children are deleted first because a folder is deleted only when empty; a plain file
        // lists as null, which ends the recursion.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteRecursively(children[i]);
        }
        file.delete();
    }
}
