package com.elbenia.sflowtrend.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.support.Base64Codec;

import java.nio.charset.Charset;

/**
 * A request to assign or change a user's name and/or password.
 */
public class UserChangeRequest {
	/**
	 * The password is carried Base64-encoded and decoded as UTF-8.
	 */
	private static final Charset CHARSET = Charset.forName("UTF-8");

	private static final String USER_KEY = "user";
	private static final String PASSWORD_KEY = "password";

	@JsonProperty(USER_KEY)
	private UserInfo user;
	@JsonProperty(PASSWORD_KEY)
	private String password;

	@JsonCreator
	public UserChangeRequest(@JsonProperty(USER_KEY)UserInfo user, @JsonProperty(PASSWORD_KEY)String password) {
		this.user = user;
		this.password = password;
	}

	public final UserInfo getUser() {
		return user;
	}

	/**
	 * The decoded password when the caller intends to set the password.
	 *
	 * This will be null when just changing the details of the user e.g. role.
 	 * @return the decoded password or null.
     */
	public final String getPassword() {
		return (password != null ? Base64Codec.decodeBase64(password, CHARSET) : null);
	}

	@Override
	public String toString() {
		// Masks the password field.
		return "UserChangeRequest{" + "user = " + user + ", password = " + (password != null ? "****" : null) + '}';
	}
}
