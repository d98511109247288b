package com.elbenia.sflowtrend.support;

import com.elbenia.sflowtrend.ServerResource;

/**
 * Handle license errors.
 * <p>
 * Information about the license error is incorporated in an
 * <code>InvalidLicenseException</code>: the error type, the product
 * and the feature that encountered it.
 * </p>
 */
public class InvalidLicenseException extends LocalizedException
{
	/** Marker for serialization. */
	private static final long serialVersionUID = 1L;
	
	/** Type of license error. */
	private License.LicenseError licenseType;
	
	/** Feature that has encountered the license error. */
	private String feature;
	
	/** Product that has encountered the license error. */
	private String product;
	
	/**
	 * Constructor.
	 * 
	 * @param source       class, package or bean that has raised the exception
	 * @param licenseType  type of license error, which supplies the message
	 * @param product      product that has encountered the license error.
	 * @param feature      feature that has encountered the license error.
	 * @param objects      objects used to build the message
	 */
	public InvalidLicenseException(String source, License.LicenseError licenseType, String product, String feature, 
			                       Object... objects)
	{
		// The message comes from the error type, and its arguments are passed on unchanged.
		super(source, licenseType.getDescription(), objects);
		this.product = product;
		this.licenseType = licenseType;
		this.feature = feature;
	}
	
	/**
	 * Constructor.
	 * <p>
	 * This is only suitable for generating exceptions with English-language
	 * description.
	 * </p>
	 * @param source     class, package or bean that has raised the exception
	 * @param message    message associated with the exception
	 */
	public InvalidLicenseException(String source, String message)
	{
		// Here licenseType and feature stay null and product is "", so callers must handle the
		// null getters for this form.
		super(source, ServerResource.remoteException, message);
		this.product = "";
	}
	
	/** @return the error type */
	public License.LicenseError getLicenseType() { return licenseType; }
	
	/** @return feature that has encountered the license error */
	public String getFeature() { return feature; }

	/** @return product that has encountered the license error */
	public String getProduct() { return product; }

	/**
	 * The output holds both the base message and the localized message, which may give the same
	 * text twice.
	 */
	@Override
	public String toString() 
	{ return "InvalidLicenseException: " + this.getMessage() + ": " + this.getLocalizedMessage(); }

}
