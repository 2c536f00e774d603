/*
 * Shows the packs of one theme folder in a grid and starts DownloadSourceActivity for the tapped
 * pack. The folder arrives from ThemeFeatureFragment as the "theme" argument. Each pack click
 * sends the pack and theme.folder with request code 333, and a RESULT_OK answer may show a promo
 * dialog.
 */
package org.taldelix.locker.ui.fragments.theme;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.aw.applock.fingerprint.app.locker.pro.R;

import org.taldelix.locker.ui.dialogs.ActionDialog;
import org.taldelix.locker.ui.fragments.BaseMediaFragment;
import org.taldelix.locker.util.AppPreferences;

public class ThemeFolderFragment extends BaseMediaFragment {
    ThemeFolder theme;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // getArguments must be non-null, and setupViews reads theme.name, so the "theme" argument
        // is required.
        if(bundle.containsKey("theme")){
            this.theme = (ThemeFolder) bundle.getSerializable("theme");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.theme_folder_fragment, container, false);
        setupViews(root);
        return root;
    }

    private void setupViews(View root) {
        root.findViewById(R.id.btnBackFolderTheme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        ((TextView) root.findViewById(R.id.txtFolderTitle)).setText(theme.name);
        GridView grid = root.findViewById(R.id.gridThemeFolder);
        // The anonymous adapter supplies onPackClick. Calling startActivityForResult on the
        // fragment routes the result back to onActivityResult below.
        grid.setAdapter(new ThemePackAdapter(getActivity(), theme) {
            @Override
            public void onPackClick(PackObj obj, String parentFolder) {
                Intent i = new Intent(getActivity(), DownloadSourceActivity.class);
                i.putExtra("packOBJ", obj);
                i.putExtra("folderName", parentFolder);
                startActivityForResult(i, 333);
            }
        });
    }

    @Override
    public void onDataChanged() {
        super.onDataChanged();
        goBack();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 333 matches the code used in onPackClick. A cancelled download or back press shows
        // nothing.
        if(requestCode == 333){
            if(resultCode == Activity.RESULT_OK){
                showPromoDialogIfNeeded();
            }
        }
    }

    void showPromoDialogIfNeeded() {
        // The dialog appears after each successful download or apply until the boolean preference
        // "9xx18012018" is true. Nothing in this class sets it, and both buttons only dismiss.
        if (!AppPreferences.getInstance(getActivity()).getBoolean(
                "9xx18012018")) {
            ActionDialog dialog = new ActionDialog(
                    getActivity()) {
                @Override
                public void onPositive(Dialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onNegative(
                        Dialog dialog) {
                    dialog.dismiss();
                }
            };
            dialog.show();
        }
    }
}
