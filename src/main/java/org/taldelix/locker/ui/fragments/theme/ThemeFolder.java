package org.taldelix.locker.ui.fragments.theme;

import java.io.Serializable;
import java.util.List;

/**
 * A theme folder of the database: its name, its storage folder and its packs.
 */
public class ThemeFolder implements Serializable {
    public String name;
    public String folder;
    public List<PackObj> packs;
}
