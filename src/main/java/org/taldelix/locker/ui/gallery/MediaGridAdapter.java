/*
 * Binds a list of media items to a RecyclerView grid, loading each thumbnail through Glide at a
 * fixed square size. It gives Glide's ListPreloader the same item and size, so thumbnails ahead of
 * the scroll are fetched in advance. In vault mode a tap hands the whole list and the position to
 * onItemClick. Otherwise a tap toggles the item in a selection keyed by position, redraws that
 * cell's mark and reports the new count.
 */
package org.taldelix.locker.ui.gallery;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.aw.applock.fingerprint.app.locker.pro.R;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A grid of thumbnails. In the vault a tap opens the item; in the albums a tap selects or
 * unselects it, with a visible mark.
 */
public abstract class MediaGridAdapter extends RecyclerView.Adapter<MediaGridAdapter.Holder>
        implements ListPreloader.PreloadModelProvider<MediaStoreData>, ListPreloader.PreloadSizeProvider<MediaStoreData> {
    /**
     * Used both for the request override and for the preload size, so preloaded images match what
     * the grid shows.
     */
    private static final int THUMBNAIL_SIZE = 256;
    private final Context context;
    private final List<MediaStoreData> items;
    private final GlideRequests glideRequests;
    private final boolean vault;
    /**
     * Maps adapter position to item; onBindViewHolder reads it by position to show or hide the
     * mark.
     */
    private final Map<Integer, MediaStoreData> selected = new HashMap<>();

    public MediaGridAdapter(Context context, List<MediaStoreData> items, GlideRequests glideRequests, boolean vault) {
        this.context = context;
        // A null list becomes empty, so getItemCount returns 0.
        this.items = items == null ? new ArrayList<MediaStoreData>() : items;
        this.glideRequests = glideRequests;
        this.vault = vault;
    }

    public abstract void onItemClick(List<MediaStoreData> items, int position);

    public abstract void onSelectionChanged(int count);

    public Map<Integer, MediaStoreData> getSelectedItems() {
        // Returns a copy, so callers can iterate it while taps keep changing the selection.
        return new HashMap<>(selected);
    }

    public void clearSelection() {
        selected.clear();
        notifyDataSetChanged();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final View mark;

        Holder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.mediaThumbnail);
            mark = view.findViewById(R.id.mediaSelectedMark);
        }
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.media_grid_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final Holder holder, int position) {
        // Uses the preload builder, so the request shown is the same one the preloader already
        // made.
        getPreloadRequestBuilder(items.get(position)).into(holder.thumbnail);
        holder.mark.setVisibility(selected.containsKey(position) ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at tap time, because the holder's position can change after
                // binding.
                int pos = holder.getAdapterPosition();
                if (vault) {
                    // The callback gets a copy of the list.
                    onItemClick(new ArrayList<>(items), pos);
                    return;
                }
                // remove returns null when the position was not selected, so the tap adds it;
                // tapping position 4 twice moves the count from 1 to 0.
                if (selected.remove(pos) == null) {
                    selected.put(pos, items.get(pos));
                }
                notifyItemChanged(pos);
                onSelectionChanged(selected.size());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public List<MediaStoreData> getPreloadItems(int position) {
        return Collections.singletonList(items.get(position));
    }

    @Override
    public RequestBuilder<?> getPreloadRequestBuilder(@NonNull MediaStoreData item) {
        return glideRequests.load(item.getUri()).override(THUMBNAIL_SIZE).centerCrop();
    }

    @Override
    public int[] getPreloadSize(@NonNull MediaStoreData item, int adapterPosition, int perItemPosition) {
        return new int[]{THUMBNAIL_SIZE, THUMBNAIL_SIZE};
    }
}
