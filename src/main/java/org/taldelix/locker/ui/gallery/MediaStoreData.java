package org.taldelix.locker.ui.gallery;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo or video: a device album item from MediaStore, or a file of the vault or of the intruder
 * photos.
 */
public class MediaStoreData implements Parcelable {
    private final Uri uri;
    private final String path;
    private final String displayName;
    private final boolean video;

    /** A file of the app's own folders; it is a video when its extension says so. */
    public MediaStoreData(Context context, Uri uri, String name) {
        this(uri, uri.getPath(), name, hasVideoExtension(name));
    }

    MediaStoreData(Uri uri, String path, String displayName, boolean video) {
        this.uri = uri;
        this.path = path;
        this.displayName = displayName;
        this.video = video;
    }

    public String getPath() {
        return path;
    }

    /** The name without its extension. */
    public String getName() {
        int dot = displayName.lastIndexOf('.');
        return dot > 0 ? displayName.substring(0, dot) : displayName;
    }

    /** The media type MediaStore gave, or the extension for the app's own files. */
    public boolean isVideo() {
        return video;
    }

    public boolean isVideoFile() {
        return hasVideoExtension(path);
    }

    public Uri getUri() {
        return uri;
    }

    private static boolean hasVideoExtension(String name) {
        String lower = name == null ? "" : name.toLowerCase();
        return lower.endsWith(".mp4") || lower.endsWith(".3gp") || lower.endsWith(".mkv") || lower.endsWith(".webm");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeString(path);
        dest.writeString(displayName);
        dest.writeInt(video ? 1 : 0);
    }

    public static final Creator<MediaStoreData> CREATOR = new Creator<MediaStoreData>() {
        @Override
        public MediaStoreData createFromParcel(Parcel in) {
            return new MediaStoreData((Uri) in.readParcelable(Uri.class.getClassLoader()), in.readString(), in.readString(), in.readInt() == 1);
        }

        @Override
        public MediaStoreData[] newArray(int size) {
            return new MediaStoreData[size];
        }
    };
}
