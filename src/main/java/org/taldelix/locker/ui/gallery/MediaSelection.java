package org.taldelix.locker.ui.gallery;

import com.bumptech.glide.RequestManager;

/**
 * Glide's requests for one screen's media grid, bound to that fragment's lifecycle.
 */
public class MediaSelection {
    final RequestManager requests;

    MediaSelection(RequestManager requests) {
        this.requests = requests;
    }
}
