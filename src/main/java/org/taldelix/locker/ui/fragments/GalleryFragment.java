/*
 * Shows the vault, meaning the files in the cache folder DCIM2, in one two-column grid, and swaps
 * that grid's adapter to show device albums when the user wants to hide more media. The albums
 * come from a MediaStoreLoader started through the LoaderManager once storage permission is held;
 * onGalleryLoaded stores them for the action button. The action button alternates between the two
 * views using the shared flags selectionMode, gridReady and albumsLoaded. In album view, pressing
 * it runs a MediaTask in delete mode that copies each picked item into DCIM2 and removes its
 * source, then shows the vault again.
 */
package org.taldelix.locker.ui.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aw.applock.fingerprint.app.locker.pro.R;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.taldelix.locker.ui.gallery.GlideApp;
import org.taldelix.locker.ui.gallery.MediaGridAdapter;
import org.taldelix.locker.ui.gallery.GlideRequests;
import org.taldelix.locker.ui.gallery.MediaStoreData;
import org.taldelix.locker.ui.gallery.MediaStoreLoader;

/**
 * Shows the vault gallery and lets the user pick media from the albums to hide
 */
public class GalleryFragment extends BaseMediaFragment implements LoaderManager.LoaderCallbacks {

    /**
     * The single grid used for both the vault and the albums; only its adapter and scroll listener
     * are replaced.
     */
    private RecyclerView recyclerView;

    // Data for adapter
    private MediaGridAdapter adapter;
    /**
     * Set in initViews before the first showGallery, and passed to every adapter and preloader
     * this fragment builds.
     */
    private GlideRequests glideRequests;
    public boolean albumsEnabled = false;

    /**
     * False while the vault is shown and true while albums are being picked. It flips at the end
     * of each button click, and the loading dialog's cancel listener sets it back to false.
     */
    boolean selectionMode = false;
    ImageView actionButton;
    private ProgressDialog loadingDialog;
    private TextView titleView;
    List<MediaStoreData> galleryItems;
    List<MediaStoreData> albumItems;
    /**
     * gridReady is true only while the album adapter is attached with nothing selected.
     * showGallery clears it, and a non-zero selection count clears it too. albumsLoaded turns true
     * on the first loader delivery and is never cleared.
     */
    boolean gridReady = false, albumsLoaded = false;

    public GalleryFragment() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without permission the loader is not started here; onPermissionsResult starts it after a
        // grant. hasStoragePermission already returns true below API 23, so the version check adds
        // no case.
        if(hasStoragePermission()
                || Build.VERSION.SDK_INT < 23) {
            getLoaderManager().initLoader(R.id.loader_id_media_store_data, null, this);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycler_view, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        // Set layout manager
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(true);

        // Some extra view ---
        initViews(view);

        return view;
    }

    /**
     * Rebuilds the vault list from disk on every call, so media hidden since the last call shows
     * up.
     */
    private void showGallery() {
        gridReady = false;
        // Update UI
        titleView.setText(getString(R.string.txt_gallery_vault));

        List<String> fileNames = listFileNames("DCIM2");
        galleryItems = new ArrayList<>();
        for(int i = 0; i < fileNames.size(); i++) {
            // Each vault file becomes an item with a file Uri under cache DCIM2, labelled with its
            // stored file name.
            galleryItems.add(new MediaStoreData(getActivity(), Uri.fromFile(new File(cacheDirPath("DCIM2") + File.separator + fileNames.get(i))), fileNames.get(i)));
        }

        adapter = new MediaGridAdapter(getActivity(), galleryItems, glideRequests, true) {
            @Override
            public void onItemClick(List<MediaStoreData> imageList, int position) {
                if (getMainActivity() != null) {
                    Log.e("====data of adapter: ", imageList != null ? imageList.size() + "" : " Null");

                    Bundle bundle = new Bundle();
                    // putParcelableArrayList needs an ArrayList, so the list from the adapter is
                    // cast. The viewer screen 25 reads it back under "data", along with the tapped
                    // index under "pos".
                    bundle.putParcelableArrayList("data", (ArrayList<MediaStoreData>) imageList);
                    bundle.putInt("pos", position);
                    getMainActivity().navigateToFragment(25, bundle);

                }
            }

            @Override
            public void onSelectionChanged(int position) {

            }
        };


        // The preloader loads images for 3 items beyond the visible ones, using the same adapter
        // as both size and model provider.
        RecyclerViewPreloader mediaScrollListener = new RecyclerViewPreloader<MediaStoreData>(glideRequests, adapter, adapter, 3);

        // Clearing first stops a preloader tied to the previous adapter from staying attached.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(mediaScrollListener);
        recyclerView.setAdapter(adapter);

    }

    private void initViews(View view) {
        // Permission is asked for here only when that flag is set; otherwise the loader waits for
        // a later grant.
        if (MainFragment.mediaTabRequested) {
            requestPermissionIfNeeded();
        }
        // The requests are bound to this fragment.
        glideRequests = GlideApp.with(this);


        titleView = view.findViewById(R.id.txtTitle);
        // Must run after titleView and glideRequests are set, since showGallery uses both.
        showGallery();

        actionButton = view.findViewById(R.id.btnExecute);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In album view, the button hides the picked items. The task calls hideMedia for
                // each one, deletes its source once the copy succeeds, and then onAllProcessed
                // shows the vault again.
                if (selectionMode) {
                    Map<Integer, MediaStoreData> filesToHide = adapter.getSelectedItems();

                    MediaTask hideTask = new MediaTask(getActivity(), filesToHide, true) {
                        @Override
                        public void onAllProcessed() {
                            // Call adapter to clear selection
                            if (adapter != null)
                            adapter.clearSelection();
                            // Exit selection mode
                            showGallery();
                            actionButton.setImageResource(R.drawable.icon_n_add);
                        }
                    };
                    // The task runs asynchronously, so selectionMode is flipped below before any
                    // item is processed.
                    hideTask.execute();
                } else { // Choose albums
                    if (!hasStoragePermission()) {
                        Toast.makeText(getActivity(), getString(R.string.txt_need_allow_storage_permission), Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // This block repeats the steps of showAlbums.
                        if (albumsLoaded) {
                            titleView.setText("Albums");
                            actionButton.setImageResource(R.drawable.icon_n_accept);
                            adapter = new MediaGridAdapter(getActivity(), albumItems, glideRequests, false) {

                                @Override
                                public void onSelectionChanged(int selectionCount) {
                                    if (selectionCount > 0) {
                                        actionButton.setImageResource(R.drawable.icon_n_accept);
                                        gridReady = false;
                                    } else {
                                        actionButton.setImageResource(R.drawable.icon_n_accept);
                                        gridReady = true;
                                    }
                                }

                                @Override
                                public void onItemClick(List<MediaStoreData> items, int position) {

                                }
                            };

                            // With gridReady true, a repeat press shows the vault instead of
                            // rebuilding the album grid.
                            if (gridReady) {
                                showGallery();
                            } else {

                                gridReady = true;
                                RecyclerViewPreloader mediaScrollListener = new RecyclerViewPreloader<MediaStoreData>(glideRequests, adapter, adapter, 3);

                                recyclerView.clearOnScrollListeners();
                                recyclerView.addOnScrollListener(mediaScrollListener);
                                recyclerView.setAdapter(adapter);
                            }
                        } else {
                            // If the albums are not loaded yet, a dialog is shown. onGalleryLoaded
                            // calls showAlbums when the data arrives, but only if this dialog is
                            // still open.
                            loadingDialog = new ProgressDialog(getActivity());
                            loadingDialog.setMessage(getString(R.string.txt_gallery_loading));
                            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // The wait was given up: the vault stays, so does its mode.
                                    selectionMode = false;
                                }
                            });
                            loadingDialog.show();
                        }
                    }
                }
                // Every path reaches this flip except the missing-permission return. For example,
                // in vault view the flag goes from false to true once albums are shown or the wait
                // dialog opens.
                selectionMode = !selectionMode;
            }
        });
    }

    /**
     * Shows the vault again, as it is on disk now.
     */
    public void reloadMedia() {
        // titleView is null until onCreateView runs, so a call before the views exist does
        // nothing.
        if (titleView != null) {
            selectionMode = false;
            actionButton.setImageResource(R.drawable.icon_n_add);
            showGallery();
        }
    }

    /**
     * Same steps as the album branch of the button handler, used when the loader finishes while
     * the wait dialog is open.
     */
    private void showAlbums() {
        titleView.setText("Albums");
        actionButton.setImageResource(R.drawable.icon_n_accept);
        adapter = new MediaGridAdapter(getActivity(), albumItems, glideRequests, false) {

            @Override
            public void onSelectionChanged(int selectionCount) {
                if (selectionCount > 0) {
                    actionButton.setImageResource(R.drawable.icon_n_accept);
                    gridReady = false;
                } else {
                    actionButton.setImageResource(R.drawable.icon_n_accept);
                    gridReady = true;
                }
            }

            @Override
            public void onItemClick(List<MediaStoreData> items, int position) {

            }
        };

        if (gridReady) {
            showGallery();
        } else {

            gridReady = true;
            RecyclerViewPreloader mediaScrollListener = new RecyclerViewPreloader<MediaStoreData>(glideRequests, adapter, adapter, 3);

            recyclerView.clearOnScrollListeners();
            recyclerView.addOnScrollListener(mediaScrollListener);
            recyclerView.setAdapter(adapter);
        }

    }

    /**
     * Request permission to access external storage
     * In order to load photos/videos to this app
     */
    private void requestStoragePermission() {
        // Request code 579 is the one onPermissionsResult checks before restarting the loader.
        ActivityCompat.requestPermissions(getActivity(), new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, 579);
    }

    public void requestPermissionIfNeeded() {
        if (!hasStoragePermission()) {
            requestStoragePermission();
        }
    }

    /**
     * Checks if app already has photo/video loading permission or not
     * @return boolean: true: already has permission
     */
    private boolean hasStoragePermission() {
        // Returns true if either storage permission is granted. Below API 23, permissions are
        // granted at install time.
        return Build.VERSION.SDK_INT < 23 ||
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public Loader<List<MediaStoreData>> onCreateLoader(int id, Bundle args) {
        // Returns no loader only when both permissions are denied, which matches
        // hasStoragePermission.
        if (Build.VERSION.SDK_INT >= 23 &&
                (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            return null; // No permission granted
        } else {
            return new MediaStoreLoader(getActivity());
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        // The callbacks interface is raw, so the loader and its result are cast to the list type
        // onGalleryLoaded expects.
        onGalleryLoaded((Loader<List<MediaStoreData>>) loader, (List<MediaStoreData>) o);
    }

    @Override
    public void onPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, READ_EXTERNAL_STORAGE, is checked. Destroying and then
        // re-initialising forces onCreateLoader to run again now that permission is held.
        if (requestCode == 579 &&
                grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            getLoaderManager().destroyLoader(R.id.loader_id_media_store_data);
            getLoaderManager().initLoader(R.id.loader_id_media_store_data, null, this);
        }
    }

    /**
     * Albums are stored even when nobody is waiting for them. They are shown right away only if
     * the loading dialog is open; otherwise the next button press uses them.
     */
    public void onGalleryLoaded(Loader<List<MediaStoreData>> loader, List<MediaStoreData> data) {
        albumsLoaded = true;
        albumItems = data;

        if (loadingDialog != null && loadingDialog.isShowing()) {
            showAlbums();
            loadingDialog.dismiss();
        }
    }

}
