/*
 * Describes a logged-in user's name, role and permission set, written to and read from JSON under
 * "user", "role" and "permissions".
 */
package com.elbenia.sflowtrend.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

public class UserSession {
    private static final String ROLE_KEY = "role";
    private static final String PERMISSIONS_KEY = "permissions";
    private static final String USER_KEY = "user";

    @JsonProperty(ROLE_KEY)
    private Role role;

    @JsonProperty(PERMISSIONS_KEY)
    private Set<Permission> permissions;

    @JsonProperty(USER_KEY)
    private String user;

    public UserSession(String user, Role role) {
        this.user = user;
        this.role = role;
        // Permissions come from the role here, so a null role makes this call throw
        // NullPointerException.
        this.permissions = role.getPermissions();
    }

    /**
     * Jackson uses this constructor, which takes the permissions stored in the JSON rather than
     * asking the role, so a session read back keeps whatever set was written.
     */
    @JsonCreator
    private UserSession(@JsonProperty(USER_KEY) String user, @JsonProperty(ROLE_KEY) Role role,
                       @JsonProperty(PERMISSIONS_KEY) Set<Permission> permissions) {
        this.user = user;
        this.role = role;
        this.permissions = permissions;
    }

    public final String getUser() {
        return user;
    }

    public final Role getRole() {
        return role;
    }

    @Override
    public String toString() {
        return "Connection(user " + user + " role " + role + ')';
    }
}
