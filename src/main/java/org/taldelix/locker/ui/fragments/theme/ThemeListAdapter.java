/*
 * Adapter for the theme folder list. Each row shows a ThemeFolder's name and its template.png
 * preview, loaded from Firebase Storage through Glide. ThemeFeatureFragment creates it with the
 * list from the database and reads that list back through getThemes when a row is clicked.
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

import java.util.List;

import org.taldelix.locker.ui.gallery.GlideApp;

public class ThemeListAdapter extends BaseAdapter {
    List<ThemeFolder> themes;
    Context context;
    LayoutInflater inflater;

    /**
     * Returns the list it was given, possibly null. ThemeFeatureFragment indexes it by click
     * position.
     */
    public List<ThemeFolder> getThemes() {
        return themes;
    }

    public ThemeListAdapter(Context context, List<ThemeFolder> themes) {
        // A failure while getting the inflater is only logged, and inflater stays null.
        try {
            this.context = context;
            this.themes = themes;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        // A null list, e.g. when the database had no "data" child, means zero rows.
        return themes != null ? themes.size() : 0;
    }

    @Override
    public Object getItem(int pos) {
        // Out of range, or with a null list, this returns Integer 0 rather than null. With 3
        // themes, for example, pos 3 gives 0.
        return themes != null && themes.size() - 1 >= pos ? themes.get(pos) : Integer.valueOf(0);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup viewGroup) {
        try {
            // A recycled row is reused when given, and its views are rebound for the new position.
            if (itemView == null)
                itemView = inflater.inflate(R.layout.item_theme_layout, viewGroup, false);

            ThemeFolder f = themes.get(position);
            ((TextView) itemView.findViewById(R.id.tvThemeName)).setText(f.name);
            final ProgressBar progressBar = itemView.findViewById(R.id.progressTheme);
            ImageView imgThemePreview = itemView.findViewById(R.id.themeThumbnail);
            // Folder previews sit at <folder>/template.png, one level above the pack previews that
            // ThemePackAdapter loads.
            StorageReference previewRef = FirebaseStorage.getInstance().getReferenceFromUrl("gs://theme-storage.example").child(f.folder + "/" + "template.png");

            // The spinner is hidden only when the image is ready and stays visible on failure.
            // Caches are off, so Glide keeps no copy between binds.
            GlideApp.with(context).load(previewRef).placeholder(R.drawable.bg_overlay).listener(new RequestListener<Drawable>() {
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
            }).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imgThemePreview);
        } catch (Exception e) {
            // Any exception while binding is logged, and the row is returned as it stands.
            e.printStackTrace();
        }
        return itemView;
    }
}
