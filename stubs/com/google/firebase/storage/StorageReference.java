// Stand-in for Firebase Storage (not served here): a path inside the local folder that stands for
// the bucket.
package com.google.firebase.storage;

import java.io.File;

public class StorageReference {
    private final File root;
    private final String path;

    StorageReference(File root, String path) {
        this.root = root;
        this.path = path;
    }

    public StorageReference child(String childPath) {
        return new StorageReference(root, path.isEmpty() ? childPath : path + "/" + childPath);
    }

    /** Copies the object to destination; the task reports progress, success or failure. */
    public FileDownloadTask getFile(File destination) {
        return new FileDownloadTask(new File(root, path), destination);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageReference && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return new File(root, path).getPath();
    }
}
