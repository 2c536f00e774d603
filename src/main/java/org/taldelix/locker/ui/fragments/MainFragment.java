/*
 * Hosts the main screen: a two-tab pager for the app list and the gallery vault, plus buttons for
 * the navigation menu, a lock-all toggle and app search. The pager and the tab bar are linked both
 * ways, swipes move the tab indicator through TabLayoutOnPageChangeListener and tab taps move the
 * pager, and choosing the gallery tab asks the gallery fragment to reload its media. Actions meant
 * for the child pages go through MainPagerAdapter's fragment getters, which may return null, so
 * each call is guarded.
 */
package org.taldelix.locker.ui.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.aw.applock.fingerprint.app.locker.pro.R;

import org.taldelix.locker.ui.adapter.MainPagerAdapter;

public class MainFragment extends BaseMediaFragment implements View.OnClickListener {
    /**
     * Set from the optional "media" argument; when true, setupViews opens the gallery tab instead
     * of the apps tab.
     */
    boolean openMedia = false;
    boolean showLockAll = false;
    int selectedTab = 0;
    boolean allLocked = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("media")) {
            openMedia = arguments.getBoolean("media");
        }
    }

    /**
     * Static, so it outlives this instance and is shared by all of them; this class only ever sets
     * it to true.
     */
    public static boolean mediaTabRequested = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_fragment_layout, container, false);
        setupViews(view);
        setHasOptionsMenu(true);
        return view;
    }

    private MainPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private RelativeLayout topMainGroup;
    private ImageView lockAllButton, searchButton;

    void setupViews(View view) {
        view.findViewById(R.id.btnExpandMenu).setOnClickListener(this);
        topMainGroup = view.findViewById(R.id.topMainGroup);
        topMainGroup.setOnClickListener(this);
        lockAllButton = view.findViewById(R.id.btnLockAll);
        lockAllButton.setOnClickListener(this);
        lockAllButton.setVisibility(View.GONE);
        searchButton = view.findViewById(R.id.btnSearchApp);
        searchButton.setOnClickListener(this);
        tabLayout = view.findViewById(R.id.tablayout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.fragment_title_apps));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.txt_gallery_vault));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        final ViewPager pager = view.findViewById(R.id.pager);
        // The page count comes from the tab bar, so adding a tab above also adds a pager page.
        pagerAdapter = new MainPagerAdapter(getChildFragmentManager(), this, tabLayout.getTabCount());
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        if (openMedia) {
            mediaTabRequested = true;
            pager.setCurrentItem(1, true);
        }
        // The pager follows tab taps here while the listener above moves the tabs on swipes; only
        // index 1, the gallery, triggers a media reload.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectedTab = tab.getPosition();
                pager.setCurrentItem(tab.getPosition());
                if (tab.getPosition() == 1 && pagerAdapter.getGalleryFragment() != null) {
                    pagerAdapter.getGalleryFragment().reloadMedia();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


    }

    /**
     * Permission results reach the gallery page only through this forward, after the base class
     * has handled them.
     */
    @Override
    public void onPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onPermissionsResult(requestCode, permissions, grantResults);
        if (pagerAdapter.getGalleryFragment() != null) {
            pagerAdapter.getGalleryFragment().onPermissionsResult(requestCode, permissions, grantResults);

        }
    }

    /**
     * Quietly does nothing when the adapter or the apps page does not exist yet, yet allLocked and
     * the icon still flip in onClick.
     */
    private void setAllLocked(boolean locked) {
        if (pagerAdapter != null && pagerAdapter.getAppsFragment() != null) {
            pagerAdapter.getAppsFragment().lockAll(locked);
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.topMainGroup:
            case R.id.btnExpandMenu:
                getMainActivity().refreshNavigation();
                break;
            case R.id.btnLockAll:
                // Toggles each tap; the icon shows the unlock image while everything is locked,
                // i.e. the action the next tap would take.
                allLocked = !allLocked;
                setAllLocked(allLocked);
                if (allLocked) {
                    lockAllButton.setImageResource(R.drawable.icon_unlock);
                } else {
                    lockAllButton.setImageResource(R.drawable.icon_lock);
                }
                break;
            case R.id.btnSearchApp:
                // Opens app search in the activity's container with an empty argument bundle.
                replaceFragment(getFragmentManager(), R.id.container, SearchAppFragment.class, new Bundle(), true);
                break;

        }
    }
}
