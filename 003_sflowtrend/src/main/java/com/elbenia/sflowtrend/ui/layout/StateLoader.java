package com.elbenia.sflowtrend.ui.layout;

import java.util.prefs.Preferences;

/** Makes a saved object back from its preferences node. */
public interface StateLoader {

    /** @throws IllegalArgumentException if the node holds no valid object */
    PreferencesSavable load(Preferences prefs) throws IllegalArgumentException;
}
