/*
 * User record exchanged as JSON, made of a display name, a login and a role. Identity rests on the
 * login alone: equals and hashCode ignore name and role, so two records with the same login are
 * equal even when their roles differ. setLogin changes the hash, so a record must not have its
 * login changed while it is stored in a hash-based collection.
 */
package com.elbenia.sflowtrend.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class UserInfo {

    public static final String TYPE_NAME = "UserInfo";

    private static final String NAME_KEY ="name";

    private static final String LOGIN_KEY = "login";

    private static final String ROLE_KEY = "role";

    @JsonProperty(NAME_KEY)
    private String name;

    @JsonProperty(LOGIN_KEY)
    private String login;

    @JsonProperty(ROLE_KEY)
    private UserRole role;

    @JsonCreator
    public UserInfo(@JsonProperty(NAME_KEY) String name,
                    @JsonProperty(LOGIN_KEY) String login,
                    @JsonProperty(ROLE_KEY) UserRole role)
    {
        this.name = name;
        this.login = login;
        this.role = role;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public UserRole getRole() {
        return role;
    }

    public void setRole(UserRole role) {
        this.role = role;
    }

    /**
     * Requires a non-null login, and equals has the same requirement.
     */
    @Override
    public int hashCode() {
        return login.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof UserInfo) {
            return this.login.equals(((UserInfo)obj).getLogin());
        }
        return false;
    }

    /**
     * The display name is printed under the label "user". role.name() requires a non-null role.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb
                .append("UserInfo(")
                .append("user = ")
                .append(name)
                .append(", ")
                .append("login = ")
                .append(login)
                .append(", ")
                .append("role = ")
                .append(role.name())
                .append(")");

        return sb.toString();
    }
}
