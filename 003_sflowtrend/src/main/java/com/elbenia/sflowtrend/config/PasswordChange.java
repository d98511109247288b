/*
 * Holds an old and new password pair received in JSON in Base64 form. The fields keep the encoded
 * text, and each getter decodes it with UTF-8 on every call, so the plain values are not kept in
 * the object.
 */
package com.elbenia.sflowtrend.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.support.Base64Codec;

import java.nio.charset.Charset;

/**
 * Class that encapsulates a change password request.
 */
public class PasswordChange {
    
    private static final Charset CHARSET = Charset.forName("UTF-8");
    private static final String OLD_PASSWORD_KEY = "oldPassword";
    private static final String NEW_PASSWORD_KEY = "newPassword";

    @JsonProperty(OLD_PASSWORD_KEY)
    private String oldPassword;
    @JsonProperty(NEW_PASSWORD_KEY)
    private String newPassword;
    
    @JsonCreator
    public PasswordChange(
            @JsonProperty(OLD_PASSWORD_KEY) String oldPassword, 
            @JsonProperty(NEW_PASSWORD_KEY) String newPassword) {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    public final String getOldPassword() {
        return Base64Codec.decodeBase64(oldPassword, CHARSET);
    }

    public final String getNewPassword() {
        return Base64Codec.decodeBase64(newPassword, CHARSET);
    }
}
