/*
 * Carries a user record together with an optional password, as sent in JSON. The password is kept
 * in Base64 form and decoded with UTF-8 only in getPassword. A null password stays null, and
 * toString masks a present one.
 */
package com.elbenia.sflowtrend.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.support.Base64Codec;

import java.nio.charset.Charset;

public class UserChangeRequest {

    private static final Charset CHARSET = Charset.forName("UTF-8");

    private static final String USER_KEY = "user";
    private static final String PASSWORD_KEY = "password";

    @JsonProperty(USER_KEY)
    private UserInfo user;

    @JsonProperty(PASSWORD_KEY)
    private String password;

    @JsonCreator
    public UserChangeRequest(
            @JsonProperty(USER_KEY) UserInfo user,
            @JsonProperty(PASSWORD_KEY) String password)
    {
        this.user = user;
        this.password = password;
    }

    public final UserInfo getUser() {
        return user;
    }

    public final String getPassword() {
        if (password != null) {
            return Base64Codec.decodeBase64(password, CHARSET);
        }
        return null;
    }

    /**
     * Prints the request with the password masked.
     */
    @Override
    public String toString() {
        // The user is printed through UserInfo.toString, which calls role.name(), so a user with a
        // null role throws here.
        return "UserChangeRequest{" +
                "user = " + user +
                ", password = " + (password != null ? "****" : null) + "}";
    }
}
