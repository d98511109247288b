/*
 * Names the MIME type strings that the HTTP code serves and looks them up by file extension or by
 * full type string. The static block builds both maps once every constant exists. Loading the
 * nested Extension enum there runs its constructors, and each entry flagged true sets itself as
 * the default extension of its MimeType. A second default for the same type throws
 * IllegalStateException while the class loads.
 */
package com.elbenia.sflowtrend.http;

import java.util.HashMap;
import java.util.Map;

public enum MimeType {
	applicationJavaScript("application/javascript;charset=UTF-8", null),
	applicationJson("application/json;charset=UTF-8", null),
	applicationOctetStream("application/octet-stream", null),
	applicationPdf("application/pdf", null),
	applicationPostscript("application/postscript", null),
	applicationXJavaArchive("application/x-java-archive", null),
	applicationXJavaJnlpFile("application/x-java-jnlp-file", null),
	applicationXml("application/xml;charset=UTF-8", null),
	applicationZip("application/zip", null),
	contentUnknown("content/unknown", null),
	imageGif("image/gif", "gif"),
	imageJpeg("image/jpeg", "jpeg"),
	imagePng("image/png", "png"),
	imageVndMicrosoftIcon("image/vnd.microsoft.icon", null),
	objectSvg("image/svg+xml", ".svg"),
	textCss("text/css;charset=UTF-8", null),
	textCsv("text/csv;charset=UTF-8", null),
	textHtml("text/html;charset=UTF-8", null),
	textPlain("text/plain;charset=UTF-8", null);

	/**
	 * Keys are Extension constant names, written without a dot.
	 */
	private static Map<String, MimeType> byExtension;
	private static Map<String, MimeType> byMimeType;
	
	static {
		byExtension = new HashMap<>();
		byMimeType = new HashMap<>();
		for (final MimeType mimeType : MimeType.values()) {
			byMimeType.put(mimeType.getMimeType(), mimeType);
		}
		// Extension is first used here, so its constructors, and the default-extension calls they
		// make, run only after every MimeType constant is built.
		for (final Extension ext : Extension.values()) {
			byExtension.put(ext.name(), ext.mimeType);
		}
	}
	
	/**
	 * Lookup is exact and case sensitive: "jpg" gives imageJpeg, while "JPG", ".jpg", null or any
	 * unknown extension gives contentUnknown.
	 */
	public static MimeType fromExtension(final String extension) {
		if (extension == null) {
			return contentUnknown;
		}
		final MimeType mimeType = byExtension.get(extension);
		if (mimeType == null) {
			return contentUnknown;
		}
		return mimeType;
	}
	
	/**
	 * Matches the full string, including any charset suffix: "text/html;charset=UTF-8" gives
	 * textHtml, while "text/html" or an unknown string gives null.
	 */
	public static MimeType fromMimeType(final String mimeType) {
		return byMimeType.get(mimeType);
	}
	
	private String mimeType;
	
	private String extension;
	
	/**
	 * Constructor for enum MimeType
	 */
	MimeType(final String mimeType, final String extension) {
		this.mimeType = mimeType;
		this.extension = extension;
	}
	
	/**
	 * Several extensions can map to one type, for example htm and html to textHtml, but only the
	 * entry flagged true becomes that type's default.
	 */
	private enum Extension {
		css(MimeType.textCss, true),
		csv(MimeType.textCsv, true),
		exe(MimeType.applicationOctetStream, true),

		gif(MimeType.imageGif, true),
		
		h(MimeType.textPlain),
		htm(MimeType.textHtml),
		html(MimeType.textHtml, true),
		
		ico(MimeType.imageVndMicrosoftIcon, true),
		
		jar(MimeType.applicationXJavaArchive, true),
		java(MimeType.textPlain),
		jnlp(MimeType.applicationXJavaJnlpFile, true),
		jpeg(MimeType.imageJpeg, true),
		jpg(MimeType.imageJpeg),
		js(MimeType.applicationJavaScript, true),
		json(MimeType.applicationJson, true),
		pdf(MimeType.applicationPdf, true),
		png(MimeType.imagePng, true),
		ps(MimeType.applicationPostscript, true),
		text(MimeType.textPlain),
		txt(MimeType.textPlain, true),

		xml(MimeType.applicationXml, true),
		zip(MimeType.applicationZip, true);
		
		private MimeType mimeType;
		
		Extension(final MimeType mimeType) {
			this(mimeType, false);
		}
		
		Extension(final MimeType mimeType, final boolean setExt) {
			this.mimeType = mimeType;
			
			if (setExt) mimeType.setDefaultExtension(this);
		}
		
	}

	public String getMimeType() {
		return mimeType;
	}
	
	public String getExtension() {
		return extension;
	}

	private Extension defaultExtension;
	
	/**
	 * Accepts exactly one default per type; any later call throws, naming both extensions.
	 */
	private void setDefaultExtension(final Extension extension) {
		if (defaultExtension == null) {
			defaultExtension = extension;
		} else
			throw new IllegalStateException("MimeType.setDefaultExtension: default extension for " 
					+ this + " set already to " + defaultExtension + ": cannot set to " + extension);
	}
	
	/**
	 * No Extension entry is flagged for contentUnknown or objectSvg, so for those two this throws
	 * NullPointerException.
	 */
	public String getDefaultExtensionName() {
		return defaultExtension.name();
	}

}
