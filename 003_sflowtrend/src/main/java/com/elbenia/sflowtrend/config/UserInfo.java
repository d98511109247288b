/*
 * Holds a user's display name, login and role as exchanged in JSON, with setters for editing each
 * one. Identity rests on login alone: equals and hashCode ignore name and role, so two records
 * with the same login count as one user in sets and maps.
 */
package com.elbenia.sflowtrend.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Data representation of an authorised user.
 */
public class UserInfo {
	public static final String USER_INFO_TYPE = "UserInfo";

	private static final String NAME_KEY = "name";
	private static final String LOGIN_KEY = "login";
	private static final String ROLE_KEY = "role";

	@JsonProperty(NAME_KEY)
	private String name;
	@JsonProperty(LOGIN_KEY)
	private String login;
	@JsonProperty(ROLE_KEY)
	private Role role;

	@JsonCreator
	public UserInfo(@JsonProperty(NAME_KEY)String name, @JsonProperty(LOGIN_KEY)String login, @JsonProperty(ROLE_KEY)Role role) {
		this.name = name;
		this.login = login;
		this.role = role;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLogin() {
		return this.login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}

	@Override
	public int hashCode() {
		// login must be non-null, since both hashCode and equals call methods on it directly.
		return login.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof UserInfo)
			return this.login.equals(((UserInfo) o).getLogin());
		else
			return false;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// role must be non-null here, because its enum constant name is printed.
		sb.append("UserInfo(user = ").append(name).append(", login = ").append(login).append(", role = ").append(role.name()).append(")");
		return sb.toString();
	}
}
