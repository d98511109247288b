/*
 * Holds an old and a new password as they arrive in JSON, still encoded. Each getter passes the
 * stored text through Base64Codec.decodeBase64 with UTF-8 on every call, so decoded text exists
 * only when a getter is used.
 */
package com.elbenia.sflowtrend.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.support.Base64Codec;

import java.nio.charset.Charset;

public class PasswordChange {

	private static final Charset charset = Charset.forName("UTF-8");
	
	/* JSON keys */
	private static final String oldPasswordKey = "oldPassword";
	private static final String newPasswordKey = "newPassword";
	
	@JsonProperty(oldPasswordKey)
	private String oldPassword;
	@JsonProperty(newPasswordKey)
	private String newPassword;
	
	@JsonCreator
	public PasswordChange(@JsonProperty(oldPasswordKey) String oldPassword, @JsonProperty(newPasswordKey) String newPassword) {
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
	}

	public final String getOldPassword() {
		return Base64Codec.decodeBase64(oldPassword, charset);
	}
	public final String getNewPassword() {
		return Base64Codec.decodeBase64(newPassword, charset);
	}
}
