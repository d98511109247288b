package com.elbenia.sflowtrend.core.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Dynamic trust manager: allows key stores to be updated.
 */
public class DynamicTrustManager implements X509TrustManager {
	/** Interface for accepting/rejecting untrusted certificates */
	public static interface FallbackTrustPolicy {
		/**
		 * Determines whether an untrusted certificate should be accepted.
		 * 
		 * @param	certificates	the proposed certificate
		 * @return	true to accept, otherwise false.
		 */
		public boolean accept(X509Certificate[] certificates);
	};
	
	/** Fallback policy */
	private FallbackTrustPolicy fallback;	
	/** Trust managers */
	private List<X509TrustManager> trustManagers;
	
	/**
	 * Constructs a dynamic trust manager with a fixed set of trusted certificates.
	 */
	public DynamicTrustManager(FallbackTrustPolicy fallback, KeyStore... keyStores) throws GeneralSecurityException {
		this.fallback = fallback;
		updateKeyStores(keyStores);
	}
	
	/**
	 * Updates the key store containing the trusted certificates.
	 * 
	 * @param	keyStores	the key stores containing trusted certificates
	 */
	void updateKeyStores(KeyStore... keyStores) throws GeneralSecurityException {
		// The platform default trust managers are always checked first, before the given key
		// stores.
		List<TrustManagerFactory> factories = new ArrayList<TrustManagerFactory>();
		TrustManagerFactory tmf;
		tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	    tmf.init((KeyStore) null);
	    factories.add(tmf);
	    
	    for (KeyStore keyStore : keyStores) {
			tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		    tmf.init(keyStore);
		    factories.add(tmf);
	    }
	    
	    // A new list is assigned rather than cleared, so checks in progress keep iterating the old
	    // list.
	    trustManagers = new ArrayList<X509TrustManager>();
	    
	    for (TrustManagerFactory tmfs : factories) {
	    	for (TrustManager tm : tmfs.getTrustManagers()) { 
			    if (tm instanceof X509TrustManager) { 
			    	trustManagers.add((X509TrustManager) tm);
			    }
			}
	    }
	    
		if (trustManagers.isEmpty()) {
			throw new GeneralSecurityException("DynamicTrustManager.updateKeyStores: could not find any X509TrustManagers");
		}
	}
	
	/**
	 * Checks whether a client is trusted.
	 * 
	 * @param	chain	the certificate chain provided by the client
	 * @param	authType	the authentication used by the client
	 * @throws	CertificateException	thrown if no trust manager can confirm trust
	 */
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Trusted as soon as any manager accepts. With an empty manager list nothing is thrown,
		// but updateKeyStores never leaves it empty.
		CertificateException saved = null;
		for (X509TrustManager tm : trustManagers) {
			try {
				tm.checkClientTrusted(chain, authType);
				return;
			} catch (CertificateException e) {
				// save only first exception
				if (saved == null) {
					saved = e;
				}
			} catch (RuntimeException e) {
				// save only first exception
				if (saved == null) {
					// Runtime failures from one manager are treated as rejection by that manager
					// so the others are still tried.
					saved = new CertificateException(e);
				}
			}
		}
		
		if (saved != null) {
			throw saved;
		}
	}

	/**
	 * Checks whether a server is trusted, asking the fallback policy if no trust manager confirms trust.
	 * 
	 * @param	chain	the certificate chain provided by the server
	 * @param	authType	the authentication used by the server
	 * @throws	CertificateException	thrown if no trust manager can confirm trust and the fallback rejects it
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		CertificateException saved = null;
		for (X509TrustManager tm : trustManagers) {
			try {
				tm.checkServerTrusted(chain, authType);
				return;
			} catch (CertificateException e) {
				// save only first exception
				if (saved == null) {
					saved = e;
				}
			} catch (RuntimeException e) {
				// save only first exception
				if (saved == null) {
					saved = new CertificateException(e);
				}
			}
		}
		
		// The fallback is asked only after every manager rejects; it sees the full chain and may
		// return after prompting the user.
		if (saved != null && (fallback == null || !fallback.accept(chain))) {
			throw saved;
		}
	}

	/**
	 * Gets the list of issuers accepted in the trust chain.
	 * 
	 * @return	the list of accepted issuers
	 */
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		List<X509Certificate> acceptedIssuers = new ArrayList<X509Certificate>();
		for (X509TrustManager tm : trustManagers) {
			acceptedIssuers.addAll(Arrays.asList(tm.getAcceptedIssuers()));
		}
		
		return acceptedIssuers.toArray(new X509Certificate[acceptedIssuers.size()]);
	}
}
