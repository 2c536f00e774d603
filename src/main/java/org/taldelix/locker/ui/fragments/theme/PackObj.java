/*
 * Serializable description of one theme pack, sent to DownloadSourceActivity as the "packOBJ"
 * extra. Its folder names the pack's storage directory, its zip file and its cache directory, and
 * toString lists all five fields.
 */
package org.taldelix.locker.ui.fragments.theme;

import java.io.Serializable;

public class PackObj implements Serializable {
    public String name;
    public String folder;
    public String name_bg;
    public String name_lock;
    public String name_unlock;

    @Override
    public String toString() {
        return "PackOBJ{" +
                "name='" + name + '\'' +
                ", folder='" + folder + '\'' +
                ", name_bg='" + name_bg + '\'' +
                ", name_lock='" + name_lock + '\'' +
                ", name_unlock='" + name_unlock + '\'' +
                '}';
    }
}
