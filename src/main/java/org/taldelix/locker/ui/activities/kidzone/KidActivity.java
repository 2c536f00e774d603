/*
 * Shows a grid of the apps whose packages are stored in the kid zone string set and starts one on
 * tap. The ApplicationInfo list is loaded once in onCreate, and both the adapter and the click
 * listener read it by position. Back does not leave directly: it asks for the passcode, and the
 * right one opens MainActivity and finishes this activity.
 */
package org.taldelix.locker.ui.activities.kidzone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aw.applock.fingerprint.app.locker.pro.R;

import java.util.ArrayList;
import java.util.List;

import org.taldelix.locker.host.BaseActivity;
import org.taldelix.locker.ui.MainActivity;
import org.taldelix.locker.ui.PasscodeChecker;
import org.taldelix.locker.util.AppPreferences;

/**
 * The kid zone: only the apps chosen for it, in a grid; a tap opens one. Leaving asks the
 * passcode.
 */
public class KidActivity extends BaseActivity {
    /**
     * Filled once in onCreate, in the set's iteration order; positions in the grid index into it.
     */
    private final List<ApplicationInfo> apps = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kid_layout);
        final PackageManager pm = getPackageManager();
        for (String packageName : AppPreferences.getStringSet(this, "com.aw.locker.kidzone")) {
            try {
                // Packages that are no longer installed are skipped, so positions count only the
                // apps found.
                apps.add(pm.getApplicationInfo(packageName, 0));
            } catch (PackageManager.NameNotFoundException e) {
                // uninstalled since it was chosen
            }
        }
        if (apps.isEmpty()) {
            // With no apps the message shows over an empty grid.
            Toast.makeText(this, R.string.kid_zone_empty, Toast.LENGTH_LONG).show();
        }
        GridView grid = findViewById(R.id.gridKidApps);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return apps.size();
            }

            @Override
            public Object getItem(int position) {
                return apps.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // Inflated only when there is no recycled view to refill.
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.kid_item, parent, false);
                }
                ApplicationInfo app = apps.get(position);
                ((ImageView) view.findViewById(R.id.kidAppIcon)).setImageDrawable(pm.getApplicationIcon(app));
                ((TextView) view.findViewById(R.id.kidAppName)).setText(pm.getApplicationLabel(app));
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Null when the package has no launcher activity, and the tap then does nothing.
                Intent launch = pm.getLaunchIntentForPackage(apps.get(position).packageName);
                if (launch != null) {
                    startActivity(launch);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        final EditText field = new EditText(this);
        field.setHint(R.string.passcode_enter);
        new AlertDialog.Builder(this)
                .setTitle(R.string.passcode_enter)
                .setView(field)
                .setPositiveButton(R.string.upper_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes after either answer; a wrong passcode leaves the user
                        // in the kid zone with a message.
                        if (PasscodeChecker.isPasscode(KidActivity.this, field.getText().toString())) {
                            startActivity(new Intent(KidActivity.this, MainActivity.class));
                            // Finishing removes this activity from the back stack.
                            finish();
                        } else {
                            Toast.makeText(KidActivity.this, R.string.passcode_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
