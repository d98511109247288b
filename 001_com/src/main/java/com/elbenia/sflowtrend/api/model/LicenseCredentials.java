/*
 * Carries a license id and key as the JSON properties "licenseId" and "key", built by Jackson or
 * directly through the one creator.
 */
package com.elbenia.sflowtrend.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LicenseCredentials
{
  private static final String LICENSE_ID_PROPERTY = "licenseId";
  private static final String KEY_PROPERTY = "key";

  @JsonProperty(LICENSE_ID_PROPERTY)
  private String licenseId;
  @JsonProperty(KEY_PROPERTY)
  String key;

  @JsonCreator
  public LicenseCredentials(@JsonProperty(LICENSE_ID_PROPERTY) String licenseId, @JsonProperty(KEY_PROPERTY) String key)
    throws NullPointerException
  {
    // The pair is accepted when at least one value is present, so a null id with a key still
    // passes; only both null throws.
    if(licenseId != null || key != null) {
      this.licenseId = licenseId;
      this.key = key;
    } else {
      throw new NullPointerException("both license id and license key missing");
    }
  }

  public String getLicenseId() {
    return licenseId;
  }

  public String getKey() {
    return key;
  }
}
