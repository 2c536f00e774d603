/*
 * Two tabs on a FragmentPagerAdapter. getItem builds a fragment only when the pager has none,
 * while instantiateItem records whichever instance the pager actually uses, including one the
 * fragment manager restored. The getters therefore return the live fragments, or null before their
 * tab has been instantiated.
 */
package org.taldelix.locker.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import org.taldelix.locker.ui.fragments.AppListFragment;
import org.taldelix.locker.ui.fragments.GalleryFragment;

/**
 * The home tabs: the app list at 0 and the gallery vault at 1.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
    private final Fragment parent;
    /**
     * Set by the caller; any position other than 0 gets a GalleryFragment.
     */
    private final int count;
    private AppListFragment appsFragment;
    private GalleryFragment galleryFragment;

    public MainPagerAdapter(FragmentManager manager, Fragment parent, int count) {
        super(manager);
        this.parent = parent;
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            AppListFragment apps = new AppListFragment();
            apps.setTargetFragment(parent);
            return apps;
        }
        return new GalleryFragment();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass returns the fragment already attached for this position and calls getItem
        // only when there is none, so the fields are set here rather than in getItem.
        Object fragment = super.instantiateItem(container, position);
        if (fragment instanceof AppListFragment) {
            appsFragment = (AppListFragment) fragment;
        } else if (fragment instanceof GalleryFragment) {
            galleryFragment = (GalleryFragment) fragment;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return count;
    }

    public AppListFragment getAppsFragment() {
        return appsFragment;
    }

    public GalleryFragment getGalleryFragment() {
        return galleryFragment;
    }
}
