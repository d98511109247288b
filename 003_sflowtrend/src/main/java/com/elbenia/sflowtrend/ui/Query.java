package com.elbenia.sflowtrend.ui;

/**
 * Describes the various operations for which the user may be prompted to confirm his request. Each operation carries a level
 * that specifies how the associated dialog is presented.
 * 
 */
public enum Query {
    /**
     * Only agent deletion and disabling carry level 2; every other query carries 0.
     */
    deleteAgent("deleteAgentWarning", 2), //$NON-NLS-1$
    disableAgent("disableAgentWarning", 2), //$NON-NLS-1$
    changeAdvancedQuery("changeAdvancedQueryWarning", 0), //$NON-NLS-1$
    changeScriptedQuery("changeScriptedQueryWarning", 0), //$NON-NLS-1$
    deleteReport("deleteReportWarning", 0), //$NON-NLS-1$
    quit("quitWarning", 0); //$NON-NLS-1$

    /*
     * String keys shared by all Query enumerators
     */
    private static final String warningPrefix = "warning."; //$NON-NLS-1$

    /**
     * String constant describing the operation causing the warning
     */
    private final String messageKey;
    /**
     * The level of "severity" associated with the warning
     */
    private final int level;

    /**
     * Initializes a new instance from the key of the warning text and the level of the warning.
     * 
     * @param key the lookup string
     * @param level the level of the warning
     */
    private Query(String key, int level) {
        messageKey = key;
        this.level = level;
    }

    /**
     * Returns the key looked up to generate the warning
     * 
     * @return the key looked up to generate the warning
     */
    public final String getMessageKey() {
        // This key is fixed per constant, unlike getWarningKey(), which is derived from the
        // constant name, e.g. "warning.deleteAgent" versus "deleteAgentWarning".
        return messageKey;
    }

    /**
     * Returns the warning level
     * 
     * @return the warning level
     */
    public final int getLevel() {
        return level;
    }

    /**
     * Returns the warning-specific initial key
     * 
     * @return the warning-specific initial key
     */
    public String getWarningKey() {
        // Renaming a constant changes this key but not its message key.
        return warningPrefix + name();
    }
}
