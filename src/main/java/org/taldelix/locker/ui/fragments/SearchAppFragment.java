package org.taldelix.locker.ui.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.aw.applock.fingerprint.app.locker.pro.R;

/**
 * The app list under a search field: it shows the apps whose name contains the typed text, and a
 * tap toggles the lock as in the app list.
 */
public class SearchAppFragment extends AppListFragment {
    private EditText search;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        search = new EditText(getActivity());
        search.setHint(R.string.txt_search_app);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (adapter != null) {
                    adapter.filter(s.toString());
                }
            }
        });
        root.addView(search);
        root.addView(super.onCreateView(inflater, root, savedInstanceState));
        return root;
    }

    /** Text typed while the apps were still loading filters them once they are shown. */
    @Override
    protected void onAppsShown() {
        adapter.filter(search.getText().toString());
    }
}
