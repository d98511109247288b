/*
 * Holds a license id and key pair that Jackson builds from a JSON object with "licenseId" and
 * "key" members through the annotated constructor.
 */
package com.elbenia.sflowtrend.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LicenseCredentials {
    private static final String LICENSE_ID_KEY = "licenseId";
    private static final String KEY_KEY = "key";

    @JsonProperty(LICENSE_ID_KEY)
    private String licenseId;

    @JsonProperty(KEY_KEY)
    String key;

    @JsonCreator
    public LicenseCredentials(@JsonProperty(LICENSE_ID_KEY) String licenseId, @JsonProperty(KEY_KEY) String key) throws NullPointerException {
        // Only the case where both are null is rejected; one missing value, such as a null
        // licenseId with a key set, is accepted and its getter then returns null.
        if (null == licenseId && null == key) {
            throw new NullPointerException("both license id and license key missing");
        }
        this.licenseId = licenseId;
        this.key = key;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public String getKey() {
        return key;
    }

}
