/*
 * Holds a connection's user, role and permission set, mapped to the JSON properties "user", "role"
 * and "permissions". The public constructor takes the permissions from the role, while Jackson
 * uses the private creator to restore all three values exactly as sent.
 */
package com.elbenia.sflowtrend.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

public class Connection
{
  private static final String ROLE_PROPERTY = "role",
    PERMISSIONS_PROPERTY = "permissions",
    USER_PROPERTY = "user";

  @JsonProperty(ROLE_PROPERTY)
  private UserRole role;
  @JsonProperty(PERMISSIONS_PROPERTY)
  private Set<Privilege> permissions;
  @JsonProperty(USER_PROPERTY)
  private String user;

  /**
   * Reads role.getPermissions() at once, so role must not be null here.
   */
  public Connection(String user, UserRole role) {
    this.user = user;
    this.role = role;
    this.permissions = role.getPermissions();
  }

  /**
   * Used by Jackson so that incoming permissions are kept as received rather than taken from the
   * role.
   */
  @JsonCreator
  private Connection(@JsonProperty(USER_PROPERTY) String user, @JsonProperty(ROLE_PROPERTY) UserRole role, @JsonProperty(PERMISSIONS_PROPERTY) Set<Privilege> permissions) {
    this.user = user;
    this.role = role;
    this.permissions = permissions;
  }

  public final String getUser() {
    return user;
  }

  public final UserRole getRole() {
    return role;
  }

  @Override
  public String toString() {
    return "Connection(user " + user + " role " + role + ")";
  }
}
