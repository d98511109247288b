/*
 * Fixes the permissions each user role grants: hasPermission tests membership in the role's set,
 * and toString gives a localised label found under "role." plus the constant name, such as
 * role.guest.
 */
package com.elbenia.sflowtrend.config;

import com.elbenia.sflowtrend.core.Localisation;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum Role {
    
    /**
     * The sets nest: both guest permissions are in user, and each user permission is in
     * administrator.
     */
    administrator(EnumSet.of(Permission.unprotected, Permission.basic, Permission.changeOwnPassword,
            Permission.configureServer, Permission.configureSwitch, Permission.editUsers, Permission.runTrace,
            Permission.editReport, Permission.deleteReportResult, Permission.runReportSaveResult,
            Permission.setLicense, Permission.setPreferences, Permission.writeUserFile)),
    user(EnumSet.of(Permission.unprotected, Permission.basic, Permission.changeOwnPassword,
            Permission.deleteReportResult, Permission.runReportSaveResult, Permission.setPreferences,
            Permission.writeUserFile)),
    guest(EnumSet.of(Permission.unprotected, Permission.basic));
    
    private static String rolePrefix = "role.";
    
    private EnumSet<Permission> permissions;
    
    private Role(EnumSet<Permission> permissions) {
        this.permissions = permissions;
    }

    public boolean hasPermission(Permission permission) {
        return permissions.contains(permission);
    }
    
    /**
     * Package-private, read-only view; code in this package cannot change a role's permissions
     * through it.
     */
    Set<Permission> getPermissions() {
        return Collections.unmodifiableSet(permissions);
    }
    
    @Override
    public String toString() {
        // The label depends on the locale, so name() rather than toString() gives a stable
        // identifier.
        return Localisation.getText(rolePrefix + name());
    }
}
