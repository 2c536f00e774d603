/*
 * Downloads one theme pack from Firebase Storage, unpacks it into the app cache and applies it, or
 * applies a pack that is already on disk. onCreate takes the pack and its parent folder name from
 * the intent. setupViews then chooses download or Apply mode by checking for the pack's zip under
 * <cache>/FIREBASE/<parent>/<pack>/. A download click may first go through the storage permission
 * request. downloadTheme then fetches the zip, drives a progress dialog and calls unzip, which
 * writes the extracted directory to preferences. The back button and both success paths end in
 * finishWithResult, and RESULT_OK is set only after an apply or a successful unzip.
 */
package org.taldelix.locker.ui.fragments.theme;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.aw.applock.fingerprint.app.locker.pro.R;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.taldelix.locker.host.BaseActivity;
import org.taldelix.locker.ui.MainActivity;
import org.taldelix.locker.ui.gallery.GlideApp;
import org.taldelix.locker.util.AppPreferences;
import org.taldelix.locker.util.AppUtils;

public class DownloadSourceActivity extends BaseActivity implements View.OnClickListener {
    private ProgressBar progressBar;
    /**
     * True when setupViews finds the pack's zip, which switches the button to Apply. It is not
     * updated after a download, because a successful download finishes the activity.
     */
    boolean isDownloaded = false;
    /**
     * Parent folder of the pack, taken from the "folderName" extra. It is the first segment of
     * both the storage path and the cache path.
     */
    String folderName;
    PackObj packObj;
    AdView adView;
    /**
     * Directory holding the extracted pack, ending in a slash, e.g. <cache>/FIREBASE/nature/leaf/.
     * It is set only when the zip already exists and is stored as the applied theme on Apply.
     */
    String themeDir = "";
    /**
     * Chunk size of 8192 bytes, used for the zip input buffer, each output stream and the copy
     * buffer in unzip.
     */
    int bufferSize = 8 * 1024;
    private ImageView previewImage;
    private FirebaseStorage storage;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        storage = FirebaseStorage.getInstance();
        Intent i = getIntent();
        if (i != null) {
            // Both extras are written by ThemeFolderFragment. setupViews dereferences
            // packObj.folder, so the activity needs the "packOBJ" extra to start.
            packObj = (PackObj) i.getSerializableExtra("packOBJ");
            folderName = i.getStringExtra("folderName");
        }
        // Static flag on MainActivity, set to true here and not reset anywhere in this class.
        MainActivity.skipLockCheck = true;
        setContentView(R.layout.download_source_layout);
        // Ad loading comes after setContentView because it looks up the banner container and the
        // main view in this layout.
        loadBannerAd();
        setupViews();
    }

    private void setupViews() {
        findViewById(R.id.btnBackDownloadTheme).setOnClickListener(this);
        progressBar = findViewById(R.id.progressDownloadTheme);
        progressBar.setMax(100);
        Button btnDownload = findViewById(R.id.btnDownloadTheme);
        btnDownload.setOnClickListener(this);

        // The pack folder is passed as both folder and file name, so the probe is
        // <cache>/FIREBASE/<parent>/<pack>/<pack>.zip, the same file downloadTheme writes. For
        // example, parent "nature" and pack "leaf" give .../nature/leaf/leaf.zip.
        if(isThemeDownloaded(folderName, packObj.folder, packObj.folder)){
            themeDir = getCacheDir() + "/FIREBASE/" + folderName + "/" + packObj.folder + "/";
            isDownloaded = true;
            btnDownload.setText("Apply");
        }

        previewImage = findViewById(R.id.imgThemeDownload);
        // The preview is the pack's template.png, stored beside its zip in the same bucket at
        // <parent>/<pack>/template.png.
        StorageReference previewRef = FirebaseStorage.getInstance().getReferenceFromUrl("gs://theme-storage.example").child(folderName + "/" + packObj.folder + "/template.png");

        // The listener hides the download progress bar once the preview is ready and leaves it
        // visible on failure. Returning false in both cases lets Glide still update the target
        // itself. Disk and memory caches are off, so Glide keeps no copy of the preview.
        GlideApp.with(this).load(previewRef).listener(new RequestListener<Drawable>() {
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
        }).placeholder(R.drawable.bg_overlay).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(previewImage);
    }

    /**
     * Checks only that the zip file exists, not that it was extracted. Any exception while
     * building the path counts as not downloaded.
     */
    boolean isThemeDownloaded(String parent, String folder, String fileName) {
        try {
            String path = getCacheDir() + "/FIREBASE/" + parent + "/" + folder + "/" + fileName + ".zip";
            File f = new File(path);
            if(f.exists()){
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBackDownloadTheme:
                finishWithResult(false);
                break;

            case R.id.btnDownloadTheme:
                if(isDownloaded){
                    // In Apply mode the stored directory becomes the theme under preference key
                    // "41xx18012018", the same key unzip writes after a fresh download.
                    AppPreferences.getInstance(this).put("41xx18012018", themeDir);
                    Toast.makeText(this, getString(R.string.txt_theme_applied), Toast.LENGTH_LONG).show();
                    finishWithResult(true);
                }else {
                    if(AppUtils.isNetworkAvailable(this)){
                        // Without permission the click only asks for it, and the download resumes
                        // from onRequestPermissionsResult rather than from here.
                        if (!hasStoragePermission()) {
                            ensurePermissions();
                        }else {
                            try {
                                downloadTheme(storage, folderName, packObj.folder);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }else {
                        Toast.makeText(this, getString(R.string.txt_internet_connection), Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishWithResult(false);
    }

    private void requestStoragePermissions() {
        // Request code 111 ties the answer back to onRequestPermissionsResult. READ is listed
        // first, so grantResults[0] there is the read permission.
        String[] permissions = new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                          };
        ActivityCompat.requestPermissions(this, permissions, 111);
    }

    public void ensurePermissions() {
        if (!hasStoragePermission()) {
            requestStoragePermissions();
        }
    }

    private boolean hasStoragePermission() {
        // Returns true below Android 6.0, where permissions are granted at install time, or when
        // either storage permission is already granted.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || (ContextCompat
                .checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)
                || ((ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 111){
            // Only the first result is checked. When it is granted, the download that the click
            // deferred starts here with the same pack.
            if(grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                try {
                    downloadTheme(storage, folderName, packObj.folder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public void downloadTheme(FirebaseStorage storage, String folder, final String folderTheme) throws IOException{
        // Fetches <folder>/<pack>/<pack>.zip into the cache path that isThemeDownloaded probes,
        // then extracts it beside the zip. The success, failure and progress listeners all sit on
        // the task that getFile returns, and all of them update the same dialog and timer.
        StorageReference storageRef = storage.getReferenceFromUrl("gs://theme-storage.example").child(folder + "/" + folderTheme + "/" + folderTheme + ".zip");

        try {
            // cacheDir and unzipDir name the same directory, once as a File and once as the String
            // that unzip takes.
            final File cacheDir = new File(getCacheDir(), "FIREBASE/" + folder + "/" + folderTheme);
            final String unzipDir = getCacheDir() + "/FIREBASE/" + folder + "/" + folderTheme;
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            final File localFile = new File(cacheDir, folderTheme + ".zip");

            // This local dialog shadows the progressBar field, and every callback below uses the
            // dialog, not the field.
            final ProgressDialog progressBar = new ProgressDialog(DownloadSourceActivity.this);
            progressBar.setMessage(getString(R.string.txt_downloading));
            progressBar.setMax(100);
            progressBar.setIndeterminate(false);
            progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressBar.setCancelable(true);
            progressBar.show();

            final Random random = new Random();
            final Timer timer = new Timer();
            // Advances the progress bar slowly until real progress arrives
            TimerTask timerTask = new TimerTask() {
                int count = 0;
                @Override
                public void run() {
                    // Each tick adds 0, 1 or 2 percent, so ticks every 250 ms add at most 8
                    // percent a second. For example, 40 ticks (ten seconds) add at most 80.
                    int rand = random.nextInt(3);
                    // Reads the dialog's current value instead of keeping its own count, so jumps
                    // made by onProgress are kept and the small steps continue from them.
                    count = progressBar.getProgress() + rand;
                    progressBar.setProgress(count);
                }
            };

            // The first tick runs at once, then one runs every 250 ms until cancelTimer is called.
            timer.schedule(timerTask, 0, 250);
            storageRef.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    Toast.makeText(DownloadSourceActivity.this, getString(R.string.txt_theme_downloaded), Toast.LENGTH_LONG).show();
                    if (progressBar != null) {
                        progressBar.setProgress(100);
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                progressBar.dismiss();
                            }
                        }, 500);
                    }
                    cancelTimer(timer);
                    // Cancelling the timer drops the delayed dismiss before it runs, so it is done here.
                    progressBar.dismiss();
                    // Registers the downloaded zip with the media scanner. The path is the same
                    // file that unzip opens below.
                    MediaScannerConnection.scanFile(DownloadSourceActivity.this, new String[]{localFile.getPath()}, null, null);
                    try {
                        // This path equals localFile's path. A successful unzip also stores the
                        // applied theme, so the activity finishes with RESULT_OK without an Apply
                        // click.
                        unzip(unzipDir + "/" + folderTheme + ".zip", unzipDir);
                        finishWithResult(true);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Without its zip the pack is offered for download again, not as Apply.
                        localFile.delete();
                        Toast.makeText(DownloadSourceActivity.this, getString(R.string.txt_theme_cant_downloaded), Toast.LENGTH_LONG).show();
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    Toast.makeText(DownloadSourceActivity.this, getString(R.string.txt_theme_cant_downloaded), Toast.LENGTH_LONG).show();
                    if (progressBar != null) {
                        progressBar.dismiss();
                    }
                    // isDownloaded stays false on failure, so the button still offers a download.
                    cancelTimer(timer);
                    // Handle failure
                    exception.printStackTrace();
                }
            }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    // Percent as a double, e.g. 300 KB of 1,200 KB gives 25.0, and the cast
                    // truncates 25.7 to 25. The dialog only moves forward, so if the timer already
                    // shows 30 it stays at 30 until real progress passes it.
                    double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                    if (progressBar.getProgress() < progress) {
                        progressBar.setProgress((int) progress);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts null. After cancel, the Timer takes no new tasks and runs none that are still
     * pending.
     */
    public void cancelTimer(Timer timer){
        if(timer != null){
            timer.purge();
            timer.cancel();
        }
    }

    /**
     * Extracts zipFile into location, creating directories as needed and overwriting existing
     * files. Every exception is logged and thrown on as an IOException, so the preference at the
     * end is written only if all entries were processed.
     */
    public void unzip(String zipFile, String location) throws IOException {
        byte[] buffer = new byte[bufferSize];
        try {
            // The trailing separator lets entry names be appended directly, and it gives location
            // the same form as themeDir, since location is what gets stored as the theme.
            if ( !location.endsWith(File.separator) ) {
                location += File.separator;
            }
            File f = new File(location);
            if(!f.isDirectory()) {
                f.mkdirs();
            }
            // The canonical form resolves links and ".." so the containment check compares real
            // paths. The added separator stops a sibling such as leafX from matching leaf.
            String canonicalLocation = f.getCanonicalPath() + File.separator;
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), bufferSize));
            try {
                ZipEntry ze = null;
                while ((ze = zin.getNextEntry()) != null) {
                    // Entry names are appended as the archive gives them, e.g. "img/bg.png"
                    // becomes <location>img/bg.png.
                    String path = location + ze.getName();
                    File unzipFile = new File(path);

                    // Skip entries that would land outside the target directory
                    if (!unzipFile.getCanonicalPath().startsWith(canonicalLocation)) {
                        continue;
                    }

                    if (ze.isDirectory()) {
                        if(!unzipFile.isDirectory()) {
                            unzipFile.mkdirs();
                        }
                    } else {
                        // Parents are created for file entries too, because a file can come before
                        // any directory entry for its folder.
                        File parentFolder = unzipFile.getParentFile();
                        if(parentFolder != null ) {
                            if ( !parentFolder.isDirectory()){
                                parentFolder.mkdirs();
                            }
                        }

                        // unzip the file
                        FileOutputStream out = new FileOutputStream(unzipFile, false);
                        // The stream is opened with append false, so a file left by an earlier
                        // extraction is truncated and rewritten.
                        BufferedOutputStream fout = new BufferedOutputStream(out, bufferSize);
                        try {
                            int size = 0;
                            // read returns -1 at the end of the current entry, not of the whole
                            // archive. closeEntry then moves past it before the next getNextEntry.
                            while ((size = zin.read(buffer, 0, buffer.length)) != -1) {
                                fout.write(buffer, 0, size);
                            }

                            zin.closeEntry();
                        } finally {
                            // Each output is flushed and closed even when the copy throws, before
                            // the exception reaches the outer catch.
                            fout.flush();
                            fout.close();
                        }
                        MediaScannerConnection.scanFile(this, new String[]{unzipFile.getPath()}, null, null);
                    }
                }

                // Reached only after the loop has read every entry. Entries skipped by the
                // containment check do not stop it.
                AppPreferences.getInstance(this).put("41xx18012018", location);
            } finally {
                zin.close();
            }
        }
        catch (Exception e) {
            Log.e("=============", "Unzip exception", e);
            e.printStackTrace();
            throw new IOException("Unzip failed", e);
        }
    }

    void finishWithResult(boolean success){
        // ThemeFolderFragment checks request 333 for RESULT_OK to decide on its promo dialog. The
        // data Intent carries no extras.
        setResult(success? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    void loadBannerAd(){
        // When shouldShowAds is false, no AdView is created and adView stays null, which onDestroy
        // allows for.
        if(!AppUtils.shouldShowAds(this)){
            return;
        }
        final RelativeLayout themeMainView = findViewById(R.id.themeMainView);
        adView = new AdView(this, "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        final LinearLayout bannerLayout = findViewById(R.id.adsBannerFBlayout);
        bannerLayout.addView(adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("======Banner Ads: ", "Error: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                //Ads is loaded successfully
                if(bannerLayout != null){
                    bannerLayout.setVisibility(View.VISIBLE);
                }
                if(themeMainView != null){
                    // Once a banner loads, themeMainView's height is set to 0. With no ad, neither
                    // view is changed here.
                    ViewGroup.LayoutParams layoutParams = themeMainView.getLayoutParams();
                    layoutParams.height = 0;
                    themeMainView.setLayoutParams(layoutParams);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        adView.loadAd();
    }

    @Override
    protected void onDestroy() {
        // adView is null when ads were skipped.
        if(adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
