package com.elbenia.sflowtrend.config;

/**
 * The functional permissions that can be assigned to <code>Role</code> values.
 */
public enum Permission {
    /**
     * No permission required.
     */
    unprotected,
    /**
     * Basic information available to all roles.
     */
    basic,
    /**
     * Permission to change the users and their roles.
     */
    editUsers,
    /**
     * Permissions to change one's own password.
     */
    changeOwnPassword,
    /**
     * Permission to edit the switch configuration.
     */
    configureSwitch,
    /**
     * Permission to edit the server configuration.
     */
    configureServer,
    /**
     * Permission to run traceroutes.
     */
    runTrace,
    /**
     * Permission to create a template for a report that can be run.
     */
    editReport,
    /**
     * Permission to delete previous report results.
     */
    deleteReportResult,
    /**
     * Permission to schedule a report to run in the background.
     */
    runReportSaveResult,
    /**
     * Permission to cancel a running report schedule.
     */
    cancelReportSchedule,
    /**
     * Permission to set the license using a UI.
     */
    setLicense,
    /**
     * Permission to set the preferences using a UI.
     */
    setPreferences,
    /**
     * Permission to write to a user file.
     */
    writeUserFile
}
