// Stand-in for Firebase Storage (not served here): progress callback of a transfer.
package com.google.firebase.storage;

public interface OnProgressListener<T> {
    void onProgress(T snapshot);
}
