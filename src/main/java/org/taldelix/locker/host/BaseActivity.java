package org.taldelix.locker.host;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.aw.applock.fingerprint.app.locker.pro.R;

import org.taldelix.locker.ui.MainActivity;
import org.taldelix.locker.ui.fragments.EditScheduleFragment;

/**
 * Base of the app's activities: places fragments and holds the hooks MainActivity fills.
 */
public class BaseActivity extends AppCompatActivity {

    public void replaceFragment(int containerId, Class<?> fragmentClass, Bundle args, boolean addToBackStack) {
        showFragment(getSupportFragmentManager(), containerId, fragmentClass, args, addToBackStack);
    }

    public Fragment showFragment(FragmentManager manager, int containerId, Class<?> fragmentClass, Bundle args, boolean addToBackStack) {
        Fragment fragment;
        try {
            fragment = (Fragment) fragmentClass.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot create " + fragmentClass, e);
        }
        fragment.setArguments(args);
        FragmentTransaction transaction = manager.beginTransaction().replace(containerId, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(fragmentClass.getName());
        }
        transaction.commitAllowingStateLoss();
        return fragment;
    }

    /** The app picker of the kid zone: the schedule's picker over the "kidzone" set. */
    public void showAppSelectScreen(Context context) {
        Bundle args = new Bundle();
        args.putString(EditScheduleFragment.ARG_FILTER, "kidzone");
        replaceFragment(R.id.container, EditScheduleFragment.class, args, true);
    }

    /** The return from a settings screen skips one lock check. */
    public void onOpenSettings() {
        MainActivity.skipLockCheck = true;
    }

    /** Runs the drawer item deferred until the drawer has closed. */
    public void runPendingAction() {
    }

    public void showPinSetup() {
    }

    public void onStatusNoop() {
    }

    public void openMarketPage() {
    }

    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
