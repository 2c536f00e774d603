/*
 * Queries MediaStore for external images and then videos, each sorted newest first, into one list
 * on a background thread, so the list is not in date order across the two kinds. The last result
 * is kept and handed back on later starts without querying again.
 */
package org.taldelix.locker.ui.gallery;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the device's images and videos from MediaStore, images first.
 */
public class MediaStoreLoader extends AsyncTaskLoader<List<MediaStoreData>> {
    private static final String[] PROJECTION = {
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME};
    private List<MediaStoreData> cached;

    public MediaStoreLoader(Context context) {
        super(context);
    }

    @Override
    public List<MediaStoreData> loadInBackground() {
        List<MediaStoreData> items = new ArrayList<>();
        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, items);
        query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, items);
        return items;
    }

    private void query(Uri contentUri, boolean video, List<MediaStoreData> items) {
        try (Cursor cursor = getContext().getContentResolver().query(contentUri, PROJECTION, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            // A null cursor adds nothing, and try-with-resources skips closing a null resource.
            while (cursor != null && cursor.moveToNext()) {
                Uri uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                // Column indexes follow PROJECTION: 0 is the id used to build the content Uri, 1
                // the file path and 2 the display name.
                items.add(new MediaStoreData(uri, cursor.getString(1), cursor.getString(2), video));
            }
        }
    }

    @Override
    public void deliverResult(List<MediaStoreData> data) {
        cached = data;
        super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        // Once a result exists, a restart reuses it; only the first start queries.
        if (cached != null) {
            deliverResult(cached);
        } else {
            forceLoad();
        }
    }
}
