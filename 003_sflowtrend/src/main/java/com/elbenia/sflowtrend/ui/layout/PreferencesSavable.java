package com.elbenia.sflowtrend.ui.layout;

import java.util.prefs.Preferences;

/**
 * Implemented by objects that store their own state using a {@link Preferences}
 * object, such as the user data of {@link PreferencesTreeNode}s.
 * 
 */
public interface PreferencesSavable {
    
    /**
     * Called to allow this object to persist its state.
     * 
     * @param prefs The user data {@link Preferences} object.
     */
    void savePreferences(Preferences prefs);    
    
}
