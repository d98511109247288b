package com.elbenia.sflowtrend.core.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Makes HTTPS connections trust the certificate held in the bundled keystore when the default
 * trust store lacks it.
 */
public class IdentrustRootTrust {
	/** Path to Identrust DST X3 CA keystore */
	private static final String RESOURCE_PATH = "/resources/identrust-dst-root-ca-x3"; 
	/** Password to keystore containing Identrust DST X3 CA */
	private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
	/** Serial number of Identrust DST X3 CA */
	private static final BigInteger IDENTRUST_SERIAL = new BigInteger("44afb080d6a327ba893039862ef8406b", 16);
	/** System logger */
	private static final Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.util.ssl");
	
	/**
	 * Ensures that Identrust DST X3 is trusted.
	 * This will load the certificate if required.
	 */
	public static void trustIdentrustRoot() {
		boolean identrustTrusted = false;
		
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()); 
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) { 
			    if (tm instanceof X509TrustManager) { 
			        // OR-accumulates so that any one X509 trust manager holding the serial counts
			        // as trusted.
			        identrustTrusted |= hasIdentrustIssuer((X509TrustManager) tm);
			    } else {
			    	LOG.warning("IdentrustDSTX3.trustIdentrustDSTX3: unknown trust manager found: " + tm.getClass());
			    }
			}
			
			if (!identrustTrusted) {
				LOG.info("IdentrustDSTX3.trustIdentrustDSTX3: trusting Identrust DST X3");
				installIdentrustRoot();
			}
		} catch (NoSuchAlgorithmException | KeyStoreException e) {
			LOG.warning("IdentrustDSTX3.trustIdentrustDSTX3: exception trusting Identrust DST X3: " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Determines if a key trust manager has an accepted issuer for Identrust DST X3,
	 * matched by serial number.
	 * 
	 * @param	manager		the manager to check
	 * @return	true if the manager has accepted Identrust DST X3 as an issuer
	 */
	private static boolean hasIdentrustIssuer(X509TrustManager manager) {
		for (X509Certificate cert : manager.getAcceptedIssuers()) {
			// Matches by serial number alone, not issuer name or key.
			if (cert.getSerialNumber().equals(IDENTRUST_SERIAL)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Loads the Identrust certificates and installs a default SSL socket
	 * factory that trusts them.
	 */
	private static void installIdentrustRoot() {
		try {
			KeyStore identrustStore = KeyStore.getInstance("JKS");
			try (InputStream is = IdentrustRootTrust.class.getResourceAsStream(RESOURCE_PATH)) {
				if (is != null) {
					identrustStore.load(is, KEYSTORE_PASSWORD);
					// The null fallback means chains that no manager trusts are rejected outright.
					// The default trust managers are also included by DynamicTrustManager.
					DynamicTrustManager dtm = new DynamicTrustManager(null, identrustStore);
					SSLContext ctx;
					try {
						ctx = SSLContext.getInstance("TLS");
					} catch (NoSuchAlgorithmException e) {
						// Reached only if the TLS context is unavailable; a failure here is caught
						// below as a GeneralSecurityException.
						ctx = SSLContext.getInstance("SSL");
					}
					
					ctx.init(null, new TrustManager[] { dtm }, null);
					// Replaces the process-wide default factory for every later
					// HttpsURLConnection.
					HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
				} else {
					LOG.severe("IdentrustDSTX3.loadIndentrustDSTX3: could not open Identrust DST X3 keystore");
				}
			} catch (IOException | GeneralSecurityException e) {
				LOG.warning("IdentrustDSTX3.loadIdentrustDSTX3Cert: exception loading Identrust DST X3: " + e.getLocalizedMessage());
			}
		} catch (KeyStoreException e) {
			LOG.warning("IdentrustDSTX3.loadIdentrustDSTX3Cert: exception creating keystore: " + e.getLocalizedMessage());
		}
	}
}
