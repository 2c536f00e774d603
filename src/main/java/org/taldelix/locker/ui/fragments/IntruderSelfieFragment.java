/*
 * Lists the image files in the "SELFIE" cache directory in a two-column grid and opens the detail
 * pager for a tapped photo. loadSelfies stores the file count in preferences, closes the screen
 * and refreshes the lock state when the list is empty, and otherwise wraps each file in a
 * MediaStoreData for a Glide-backed adapter. A tap passes the whole list and the tapped index
 * under the "data" and "pos" keys that IntruderDetailFragment reads in onCreate.
 */
package org.taldelix.locker.ui.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aw.applock.fingerprint.app.locker.pro.R;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.taldelix.locker.ui.MainActivity;
import org.taldelix.locker.ui.gallery.GlideApp;
import org.taldelix.locker.ui.gallery.MediaGridAdapter;
import org.taldelix.locker.ui.gallery.GlideRequests;
import org.taldelix.locker.ui.gallery.MediaStoreData;
import org.taldelix.locker.util.AppPreferences;

public class IntruderSelfieFragment extends BaseMediaFragment {

    private RecyclerView recyclerView;
    private GlideRequests glideRequests;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Nullable
    @Override

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.intruder_selfie_layout, container, false);
        setupViews(view);
        return view;

    }

    private void setupViews(View view) {
        recyclerView = view.findViewById(R.id.gridIntruderManager);
        // Two columns; fixed size is off because the grid's extent depends on how many files are
        // listed.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);
        view.findViewById(R.id.btnBackIntruder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFragment();
            }
        });
        loadSelfies();

    }

    private void loadSelfies() {
        glideRequests = GlideApp.with(this);
        List<String> fileNames = listFileNames("SELFIE");

        int fileCount = fileNames == null ? 0 : fileNames.size();
        // The count is saved before the empty check, so a zero count is stored too when the folder
        // is empty.
        AppPreferences.getInstance(getActivity()).putInt("38xx18012018", fileCount);
        // Only an empty, non-null list takes this branch; closing pops the back stack but the
        // method carries on and builds an empty adapter.
        if (fileNames != null && fileNames.size() <= 0) {
            closeFragment();
            MainActivity main = getMainActivity();
            if (main != null) {
                main.refreshLockState();
            }
        }

        List<MediaStoreData> intruders = new ArrayList<MediaStoreData>();
        for (int i = 0; i < fileNames.size(); i++) {
            // Each URI is rebuilt from the cache folder path plus the listed name, so it points at
            // the same file listFileNames found.
            intruders.add(new MediaStoreData(getActivity(), Uri.fromFile(new File(cacheDirPath("SELFIE") + File.separator + fileNames.get(i))), fileNames.get(i)));
        }
        MediaGridAdapter mediaAdapter = new MediaGridAdapter(getActivity(), intruders, glideRequests, true) {
            @Override
            public void onSelectionChanged(int selectionOption) {
            }

            @Override
            public void onItemClick(List<MediaStoreData> intruders, int position) {
                if (getMainActivity() != null) {
                    Log.e("====data of adapter: ", intruders != null ? (intruders.size() + "") : " Null");
                    Bundle arg = new Bundle();
                    // putParcelableArrayList needs an ArrayList, hence the cast of the list the
                    // adapter hands back.
                    arg.putParcelableArrayList("data", (ArrayList<MediaStoreData>) intruders);
                    arg.putInt("pos", position);
                    getMainActivity().navigateToFragment(25, arg);
                }
            }
        };

        // Glide preloads images for the next 3 grid items as the user scrolls, with the adapter
        // serving as both the preload model and the size provider.
        RecyclerViewPreloader pagingScrollListener = new RecyclerViewPreloader(glideRequests, mediaAdapter, mediaAdapter, 3);
        recyclerView.addOnScrollListener(pagingScrollListener);
        recyclerView.setAdapter(mediaAdapter);
    }

    @Override
    public void onDataChanged() {
        super.onDataChanged();
        closeFragment();
    }

    /**
     * Same close sequence as the detail screen: set fragment type 1, then pop only when the back
     * stack has an entry.
     */
    void closeFragment() {
        if (getMainActivity() != null) {
            getMainActivity().setFragmentType(1);
        }
        FragmentManager manager = getActivity().getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        }
    }

}
