/*
 * Carries a client's login request as bound from JSON: user, Base64-encoded password, protocol
 * revision and version, and a persistence flag. The password stays encoded in the field and is
 * decoded with UTF-8 only when getPassword is called. toString masks it.
 */
package com.elbenia.sflowtrend.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.support.Base64Codec;

import java.nio.charset.Charset;

/**
 * Request to connect to the server.
 */
public class ConnectionRequest {
	/**
	 * Turns the decoded Base64 bytes back into the password text.
	 */
	private static final Charset CHARSET = Charset.forName("UTF-8");

	private static final String USER_KEY = "user";
	private static final String PASSWORD_KEY = "password";
	private static final String PERSISTENT_KEY = "persistent";
	private static final String REVISION_KEY = "revision";
	private static final String VERSION_KEY = "version";

	@JsonProperty(USER_KEY)
	private String user;
	@JsonProperty(PASSWORD_KEY)
	private String password;
	@JsonProperty(REVISION_KEY)
	private int revision;
	@JsonProperty(VERSION_KEY)
	private String version;
	@JsonProperty(PERSISTENT_KEY)
	private boolean persistent;

	@JsonCreator
	public ConnectionRequest(@JsonProperty(USER_KEY)String user, @JsonProperty(PASSWORD_KEY)String password, @JsonProperty(REVISION_KEY)int revision,
							 @JsonProperty(VERSION_KEY)String version, @JsonProperty(PERSISTENT_KEY)boolean persistent) {
		this.user = user;
		this.password = password;
		this.revision = revision;
		this.version = version;
		this.persistent = persistent;
	}

	public final String getUser() {
		return user;
	}

	public final String getPassword() {
		// Decodes on every call; a null password is returned as null and never decoded.
		return (password != null ? Base64Codec.decodeBase64(password, CHARSET) : null);
	}

	public final int getRevision() {
		return revision;
	}

	public final String getVersion() {
		return version;
	}

	public final boolean isPersistent() {
		return persistent;
	}

	/**
	 * The persistent flag is left out of the text, and any non-null password shows as four
	 * asterisks.
	 */
	@Override
	public String toString() {
		// Masks the password field.
		return "ConnectionRequest{" + "user = " + user + ", password = " + (password != null ? "****" : null) + ", revision = " + revision + ", version = " + version + '}';
	}
}
