// Stand-in for Firebase Storage (not served here). A local folder stands for every bucket: the
// system property firebase.storage.root (default stubs/sample/storage) names it.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    public static FirebaseStorage getInstance() {
        return new FirebaseStorage();
    }

    /** The root reference of the bucket at gsUrl. */
    public StorageReference getReferenceFromUrl(String gsUrl) {
        return new StorageReference(new File(System.getProperty("firebase.storage.root", "stubs/sample/storage")), "");
    }
}
