/*
 * Shows the list of theme folders, read once from Firebase Realtime Database, and opens the chosen
 * folder. setupViews starts loadThemes when the network check passes and otherwise shows a toast.
 * The listener then builds a ThemeListAdapter from the "data" child and hides the spinner. A row
 * click hands that ThemeFolder, as the "theme" argument, to ThemeFolderFragment in the container.
 */
package org.taldelix.locker.ui.fragments.theme;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.aw.applock.fingerprint.app.locker.pro.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import java.util.List;

import org.taldelix.locker.ui.fragments.BaseMediaFragment;
import org.taldelix.locker.util.AppUtils;

public class ThemeFeatureFragment extends BaseMediaFragment implements
    AdapterView.OnItemClickListener{

    private ListView themeList;
    private ProgressBar progressBar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.theme_feature_layout, container, false);
        setupViews(root);
        return root;
    }

    private void setupViews(View root) {
        FirebaseStorage.getInstance();
        if(AppUtils.isNetworkAvailable(getActivity())){
            // The listener's callback reads themeList and progressBar, so both must be assigned
            // below before the data arrives.
            loadThemes();
        }else {
            // With no network the spinner stays visible, since only the database callbacks hide
            // it.
            showToast(getString(R.string.txt_internet_connection));
        }

        themeList = root.findViewById(R.id.lvThemes);
        progressBar = root.findViewById(R.id.iconThemeLoading);
        root.findViewById(R.id.btnBackTheme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    @Override
    public void onDataChanged() {
        goBack();
    }


    void loadThemes(){
        // Reads the database root once, so the list is not refreshed when the data changes later.
        FirebaseDatabase.getInstance().getReference().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                GenericTypeIndicator<List<ThemeFolder>> listType = new GenericTypeIndicator<List<ThemeFolder>>() {};
                // If "data" is missing, getValue returns null and the adapter shows zero rows.
                List<ThemeFolder> themes = dataSnapshot.child("data").getValue(listType);
                ThemeListAdapter adapter = new ThemeListAdapter(getActivity(), themes);
                themeList.setAdapter(adapter);
                themeList.setOnItemClickListener(ThemeFeatureFragment.this);
                // The spinner is hidden here, and on cancellation, which also logs a warning.
                if(progressBar != null){
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.w("==========", "Failed to read value.", error.toException());
                if(progressBar != null){
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Indexes the adapter's own list by the clicked position, so the row and the ThemeFolder
        // passed on match.
        ThemeListAdapter adapter = (ThemeListAdapter) parent.getAdapter();
        Bundle bundle = new Bundle();
        bundle.putSerializable("theme", adapter.getThemes().get(position));
        replaceFragment(getFragmentManager(),
                        R.id.container, ThemeFolderFragment.class,
                        bundle, true);

    }
}
