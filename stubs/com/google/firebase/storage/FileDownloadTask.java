// Stand-in for Firebase Storage (not served here): copies a file of the local bucket folder on
// the main thread, in chunks, reporting progress; then success, or failure when it is missing.
// Listeners run on the main thread; one added after the end gets the outcome at once.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileDownloadTask {
    public class TaskSnapshot {
        private final long done;
        private final long total;

        TaskSnapshot(long done, long total) {
            this.done = done;
            this.total = total;
        }

        /** Bytes transferred so far. */
        public long getBytesTransferred() {
            return done;
        }

        /** Total bytes. */
        public long getTotalByteCount() {
            return total;
        }
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super TaskSnapshot>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new ArrayList<>();
    private boolean complete;
    private TaskSnapshot result;
    private Exception error;

    FileDownloadTask(final File source, final File destination) {
        // The copy is a single job posted to the main looper, so it runs only when that looper is
        // idled. The real SDK downloads off the main thread.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                copy(source, destination);
            }
        });
    }

    private void copy(File source, File destination) {
        try {
            if (!source.isFile()) {
                // A missing object fails here with FileNotFoundException. The real SDK reports a
                // StorageException with an object-not-found code.
                throw new FileNotFoundException("Object does not exist at location: " + source);
            }
            long total = source.length();
            long done = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    TaskSnapshot progress = new TaskSnapshot(done, total);
                    for (OnProgressListener<? super TaskSnapshot> l : snapshot(progressListeners)) {
                        l.onProgress(progress);
                    }
                }
            }
            finish(new TaskSnapshot(done, total), null);
        } catch (Exception e) {
            destination.delete();
            finish(null, e);
        }
    }

    private void finish(TaskSnapshot snapshot, Exception e) {
        synchronized (this) {
            complete = true;
            result = snapshot;
            error = e;
        }
        for (OnSuccessListener<? super TaskSnapshot> l : snapshot(successListeners)) {
            deliver(l);
        }
        for (OnFailureListener l : snapshot(failureListeners)) {
            deliver(l);
        }
    }

    private synchronized <T> List<T> snapshot(List<T> listeners) {
        return new ArrayList<>(listeners);
    }

    private void deliver(Object listener) {
        if (error == null && listener instanceof OnSuccessListener) {
            ((OnSuccessListener<TaskSnapshot>) listener).onSuccess(result);
        } else if (error != null && listener instanceof OnFailureListener) {
            ((OnFailureListener) listener).onFailure(error);
        }
    }

    private FileDownloadTask add(final Object listener, List list) {
        synchronized (this) {
            if (!complete) {
                list.add(listener);
                return this;
            }
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                deliver(listener);
            }
        });
        return this;
    }

    public FileDownloadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        return add(listener, successListeners);
    }

    public FileDownloadTask addOnFailureListener(OnFailureListener listener) {
        return add(listener, failureListeners);
    }

    public FileDownloadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        return add(listener, progressListeners);
    }
}
