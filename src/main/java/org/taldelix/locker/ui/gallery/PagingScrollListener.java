package org.taldelix.locker.ui.gallery;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;

/**
 * Preloads the thumbnails ahead of the scrolled position through Glide's RecyclerViewPreloader.
 */
public class PagingScrollListener<T> extends RecyclerView.OnScrollListener {
    private final RecyclerViewPreloader<T> preloader;

    public PagingScrollListener(MediaSelection selection, ListPreloader.PreloadModelProvider<T> models,
                                ListPreloader.PreloadSizeProvider<T> sizes, int maxPreload) {
        preloader = new RecyclerViewPreloader<>(selection.requests, models, sizes, maxPreload);
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        preloader.onScrolled(recyclerView, dx, dy);
    }
}
