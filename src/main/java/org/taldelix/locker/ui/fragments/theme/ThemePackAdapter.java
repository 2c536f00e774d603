/*
 * Abstract grid adapter for the packs inside one ThemeFolder. Each cell shows a pack name and its
 * template.png preview. A tap on the preview calls onPackClick with the pack and the folder's
 * path, and ThemeFolderFragment implements it to start the download screen.
 */
package org.taldelix.locker.ui.fragments.theme;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aw.applock.fingerprint.app.locker.pro.R;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import org.taldelix.locker.ui.gallery.GlideApp;

public abstract class ThemePackAdapter extends BaseAdapter {
    Context context;
    ThemeFolder theme;
    private final LayoutInflater inflater;

    public ThemePackAdapter(Context context, ThemeFolder theme) {
        this.context = context;
        this.theme = theme;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A folder without packs gives an empty grid.
        return theme.packs != null? theme.packs.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        // Returns null when out of range, unlike ThemeListAdapter, which returns Integer 0.
        return theme.packs != null && theme.packs.size()-1>= i? theme.packs.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.theme_item_pack_layout, viewGroup, false);
        }

        // The path <theme.folder>/<pack.folder>/template.png is the same preview that
        // DownloadSourceActivity shows, stored beside the pack's zip.
        StorageReference previewRef = FirebaseStorage.getInstance().getReferenceFromUrl("gs://theme-storage.example").child(theme.folder + "/" + theme.packs.get(position).folder + "/template.png");

        ((TextView) view.findViewById(R.id.txtThemeStatus)).setText(theme.packs.get(position).name);
        final ProgressBar progressBar = view.findViewById(R.id.progressThemePack);
        ImageView imgThemePreview = view.findViewById(R.id.imgPackTheme);
        // The listener sits on the preview image, not on the grid cell. It captures position, so a
        // recycled view gets a new listener on each bind.
        imgThemePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPackClick(theme.packs.get(position), theme.folder);
            }
        });

        // Caches are off, so every bind reloads the preview. The spinner hides on success and
        // stays visible on failure.
        GlideApp.with(context).load(previewRef).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if(progressBar != null){
                    progressBar.setVisibility(View.GONE);
                }
                return false;
            }

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }
        }).placeholder(R.drawable.bg_overlay).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imgThemePreview);

        return view;
    }

    /**
     * Receives the tapped pack and theme.folder, which DownloadSourceActivity uses as the first
     * segment of its storage and cache paths.
     */
    public abstract void onPackClick(PackObj obj, String parentFolder);
}
