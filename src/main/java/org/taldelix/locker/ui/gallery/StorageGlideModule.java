/*
 * Registers a loader so that Glide can take a Firebase StorageReference as a model and get an
 * InputStream from it. Each load downloads the object into a new temporary file in the app's cache
 * folder, opens the file, deletes it and hands the open stream to Glide, which closes it through
 * cleanup. A failure to create the file, to download or to open it ends in onLoadFailed.
 */
package org.taldelix.locker.ui.gallery;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lets Glide load a StorageReference: the object is fetched to a cache file through getFile. Glide's
 * annotation processor builds GlideApp from this module.
 */
@GlideModule
public final class StorageGlideModule extends AppGlideModule {
    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // Uses the application context so the loader holds no activity.
        registry.append(StorageReference.class, InputStream.class, new StorageLoaderFactory(context.getApplicationContext()));
    }

    private static class StorageLoaderFactory implements ModelLoaderFactory<StorageReference, InputStream>, ModelLoader<StorageReference, InputStream> {
        private final Context context;

        StorageLoaderFactory(Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public ModelLoader<StorageReference, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            // The factory is its own loader; it keeps only the context, so one instance serves
            // every build.
            return this;
        }

        @Override
        public void teardown() {
        }

        @Override
        public LoadData<InputStream> buildLoadData(@NonNull StorageReference model, int width, int height, @NonNull Options options) {
            // The reference itself is the cache key, so equal references share cached images.
            return new LoadData<>(new ObjectKey(model), new StorageFetcher(context, model));
        }

        @Override
        public boolean handles(@NonNull StorageReference model) {
            return true;
        }
    }

    private static class StorageFetcher implements DataFetcher<InputStream> {
        private final Context context;
        private final StorageReference reference;
        /**
         * Set after a successful download and closed by cleanup; it stays null when the load
         * failed.
         */
        private InputStream stream;

        StorageFetcher(Context context, StorageReference reference) {
            this.context = context;
            this.reference = reference;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull final DataCallback<? super InputStream> callback) {
            try {
                // Creates a new, uniquely named file for each load, so concurrent loads never
                // share a file.
                final File file = File.createTempFile("storage", ".img", context.getCacheDir());
                reference.getFile(file).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot snapshot) {
                        try {
                            stream = new FileInputStream(file);
                            // Deleting right after opening removes the name while the open stream
                            // can still read the data, as Linux file systems allow, so temporary
                            // files do not pile up.
                            file.delete();
                            callback.onDataReady(stream);
                        } catch (IOException e) {
                            callback.onLoadFailed(e);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Removes the partial or empty file before reporting.
                        file.delete();
                        callback.onLoadFailed(e);
                    }
                });
            } catch (IOException e) {
                // Reached when the temporary file cannot be created; no download starts.
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ignored) {
                // the stream is gone either way
            }
        }

        @Override
        public void cancel() {
        }

        @NonNull
        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            // Tells Glide the data came from the network, which its cache strategy takes into
            // account.
            return DataSource.REMOTE;
        }
    }
}
