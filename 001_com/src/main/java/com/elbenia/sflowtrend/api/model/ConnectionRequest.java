/*
 * Carries the login data a client sends as JSON: user, password, revision, version and a
 * persistent flag. The password stays in its encoded Base64 form inside the object and is decoded
 * with UTF-8 only when getPassword is called. toString masks the password so log output never
 * shows it.
 */
package com.elbenia.sflowtrend.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.support.Base64Codec;

import java.nio.charset.Charset;

public class ConnectionRequest {

    /**
     * This charset is passed to the Base64 decoder in getPassword.
     */
    private static final Charset CHARSET = Charset.forName("UTF-8");

    private static final String USER_KEY = "user";
    private static final String PASSWORD_KEY = "password";
    private static final String REVISION_KEY = "revision";
    private static final String VERSION_KEY = "version";
    private static final String PERSISTENT_KEY = "persistent";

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
    public ConnectionRequest(
            @JsonProperty(USER_KEY) String user,
            @JsonProperty(PASSWORD_KEY) String password,
            @JsonProperty(REVISION_KEY) int revision,
            @JsonProperty(VERSION_KEY) String version,
            @JsonProperty(PERSISTENT_KEY) boolean persistent)
    {
        this.user = user;
        this.password = password;
        this.revision = revision;
        this.version = version;
        this.persistent = persistent;
    }

    public final String getUser() {
        return user;
    }

    /**
     * Decodes on every call instead of caching the plain text. An absent password stays null
     * rather than becoming an empty string.
     */
    public final String getPassword() {
        if (password != null) {
            return Base64Codec.decodeBase64(password, CHARSET);
        }
        return null;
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
     * The password is masked, and persistent is not printed.
     */
    @Override
    public String toString() {
        return "ConnectionRequest{" +
                "user = " + user +
                ", password = " + (password != null ? "****" : null) +
                ", revision = " + revision +
                ", version = " + version + "}";
    }
}
