/*
 * Each page is a new ImageView that Glide fills from the item's URI, scaled to fit. The view is
 * added to the container and returned as the page's key; destroyItem removes it and
 * isViewFromObject matches by identity.
 */
package org.taldelix.locker.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

import org.taldelix.locker.ui.gallery.MediaStoreData;

/**
 * One full-size image page per photo.
 */
public class IntruderPagerAdapter extends PagerAdapter {
    private final Context context;
    private final List<MediaStoreData> items;

    public IntruderPagerAdapter(Context context, List<MediaStoreData> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Glide.with(context).load(items.get(position).getUri()).into(image);
        container.addView(image);
        // The view itself is the key object, which is why isViewFromObject compares identity.
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view that instantiateItem returned.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
