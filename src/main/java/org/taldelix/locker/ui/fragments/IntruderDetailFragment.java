/*
 * Shows a swipeable, full-screen pager over a list of intruder photos, opened at the entry chosen
 * in the grid, with buttons to delete the shown photo or copy it into an external "Extract"
 * folder. onCreate reads the list and start index from the arguments, and bindPager builds the
 * pager from them and keeps the title and currentIntruder in step with the selected page. Delete
 * and copy both act on currentIntruder after a confirmation dialog, and a successful delete, a
 * data change or the back button pops this screen off the back stack.
 */
package org.taldelix.locker.ui.fragments;

import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aw.applock.fingerprint.app.locker.pro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

import org.taldelix.locker.ui.adapter.IntruderPagerAdapter;
import org.taldelix.locker.ui.dialog.ConfirmDialog;
import org.taldelix.locker.ui.gallery.MediaStoreData;

public class IntruderDetailFragment extends BaseMediaFragment implements View.OnClickListener {
    /**
     * Parcelable list from the "data" argument; the pager adapter and the page listener both read
     * this same list, so indexes in onPageSelected match pager pages.
     */
    List<MediaStoreData> intruders;
    private TextView titleView;
    private ViewPager pager;
    private MediaStoreData currentIntruder;
    /**
     * Raw "pos" argument; it must be a valid index into intruders, because onCreate calls get with
     * it and get throws otherwise.
     */
    int position = 0;
    /**
     * Page the pager opens on, found again by indexOf, which returns the first equal element, so
     * it can be lower than position if an earlier entry compares equal.
     */
    int initialPosition = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            intruders = args.getParcelableArrayList("data");
            position = args.getInt("pos");
            currentIntruder = intruders.get(position);

            initialPosition = intruders.indexOf(currentIntruder);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.intruder_detail_layout, container, false);
        setupViews(view);
        return view;
    }

    private void setupViews(View view) {
        view.findViewById(R.id.btnBackIntruderDetail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDetail();
            }
        });
        bindPager(view, intruders);
    }


    void bindPager(View view, final List<MediaStoreData> intruders) {
        titleView = view.findViewById(R.id.txtIntruderDetailTitle);
        pager = view.findViewById(R.id.pagerIntruder);
        view.findViewById(R.id.btnDeleteIntruder).setOnClickListener(this);
        view.findViewById(R.id.btnSaveToGallery).setOnClickListener(this);
        pager.setVisibility(View.VISIBLE);
        pager.setAdapter(new IntruderPagerAdapter(getActivity(), intruders));

        // Runs before the page listener is added, so the title for the first page is set directly
        // below rather than through onPageSelected.
        pager.setCurrentItem(initialPosition);
        if (titleView != null) {
            titleView.setText(currentIntruder.getName());
        }
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int pos) {
                // Bounds check keeps get inside the list; currentIntruder is updated here so
                // delete and save act on the page the user is looking at.
                if (titleView != null && (intruders.size() - 1) >= pos) {
                    currentIntruder = intruders.get(pos);
                    titleView.setText(currentIntruder.getName());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    public void onDataChanged() {
        closeDetail();
    }

    /**
     * Setting the fragment type first and then popping the back stack; with an empty back stack
     * nothing is popped and this screen stays.
     */
    protected void closeDetail() {
        if (getMainActivity() != null) {
            getMainActivity().setFragmentType(1);
        }
        FragmentManager manager = getActivity().getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btnDeleteIntruder:
                ConfirmDialog.create(getActivity(), new ConfirmDialog.Listener() {
                    @Override
                    public void onConfirm(ConfirmDialog dlg) {
                        // The photo is located by the path of its URI, so this only finds the file
                        // when that URI is a file-scheme URI.
                        File file = new File(currentIntruder.getUri().getPath());
                        // Feedback and closing happen only when delete returns true; a failed
                        // delete leaves the dialog result silent and the screen open.
                        if (file != null && file.delete()) {
                            showToast(getString(R.string.txt_file_deleted));
                            closeDetail();

                        }
                    }

                    @Override
                    public void onCancel(ConfirmDialog dlg) {

                    }
                }).show(getString(R.string.txt_title_delete), getString(R.string.txt_content_delete));
                break;
            case R.id.btnSaveToGallery:
                ConfirmDialog.create(getActivity(), new ConfirmDialog.Listener() {
                    @Override
                    public void onConfirm(ConfirmDialog dlg) {
                        ensureExternalDir("Extract");
                        String targetFolder = externalDirPath("Extract");
                        // The copy keeps the photo's display name and always adds ".jpg", so a
                        // second save of the same photo writes over the earlier copy.
                        String targetImagePath = targetFolder + "/" + currentIntruder.getName() + ".jpg";
                        try {
                            copyFile(currentIntruder.getUri().getPath(), targetImagePath, true);
                            showToast(getString(R.string.txt_success));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancel(ConfirmDialog dlg) {

                    }
                }).show(getString(R.string.txt_intruder_save_gallery), getString(R.string.txt_intruder_save_gallery_ask));
                break;
        }
    }

    /**
     * Upper bound on one transferFrom call: 1024 * 30 * 1024 = 31,457,280 bytes, that is 30 MiB.
     */
    long maxChunkSize = 1024 * 30 * 1024;

    void copyFile(String sourceFile, String destFile, boolean isScan) throws IOException {
        // Null or empty paths make the whole method a no-op, with no exception and no media scan.
        if (sourceFile != null && sourceFile.length() > 0 && destFile != null && destFile.length() > 0) {
            File source = new File(sourceFile);
            File dest = new File(destFile);

            // All four streams and channels close at the end of this block, before the lengths are
            // compared below, so the destination length reflects everything written.
            try (FileInputStream fis = new FileInputStream(source); FileChannel cin = fis.getChannel(); FileOutputStream fos = new FileOutputStream(destFile); FileChannel cout = fos.getChannel()) {

                long position = 0L;
                long size = cin.size();

                // Copy in bounded chunks until done or no more progress is made
                while (position < size) {
                    long remaining = size - position;
                    long chunkSize = (remaining > maxChunkSize) ? maxChunkSize : remaining;
                    // Worked example: a 70 MiB source is copied as 30, 30 and 10 MiB chunks;
                    // transferFrom may move fewer bytes than asked, so position advances by the
                    // returned count.
                    long bytesWritten = cout.transferFrom(cin, position, chunkSize);
                    // A zero-byte transfer ends the loop so a stalled copy cannot spin forever;
                    // the length check below then reports the short copy.
                    if (bytesWritten == 0L)
                        break;
                    position += bytesWritten;
                }

            }

            long srcLen = source.length();
            long dstLen = dest.length();
            // Equal file lengths are the only check that the copy succeeded; contents are not
            // compared.
            if (srcLen == dstLen) {
                if (isScan) {
                    dest.setLastModified(source.lastModified());
                }
                // Asks the media scanner to index the new file so it appears in gallery apps; this
                // runs whether or not isScan is set.
                MediaScannerConnection.scanFile(getActivity(), new String[]{destFile}, null, null);

            } else {
                // The message carries both lengths, for example expected 5000 and actual 4096
                // after a stalled transfer.
                throw new IOException("Failed to copy full contents from '" + source + "' to '" + dest + "'" + " Expected length: " + srcLen + " Actual: " + dstLen);
            }
        }
    }
}
