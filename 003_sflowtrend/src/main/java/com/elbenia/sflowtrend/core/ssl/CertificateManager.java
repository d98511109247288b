package com.elbenia.sflowtrend.core.ssl;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.support.KeyStoreUtil;
import com.elbenia.sflowtrend.ui.dialogs.CertificateDialog;
import com.elbenia.sflowtrend.ui.dialogs.ProgressDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.logging.Logger;

import javax.net.ssl.X509TrustManager;
import javax.swing.SwingUtilities;

/**
 * Handles the temporary and permanent keystores for SSL trust.
 */
public class CertificateManager implements DynamicTrustManager.FallbackTrustPolicy {
	/** System logger */
	private static final Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.util.ssl");
	
	/** Prefix for trusted certs */
	private static final String TRUSTED_CERT_PREFIX = "trustedCert-";
	
	/** Key store for temporarily trusted certs */
	private KeyStore temporaryStore;
	/** Key store for permanently trusted certs */
	private KeyStore permanentStore;
	/** File to save permanently trusted keys in */
	private File keyFile;
	private String keyStorePassword;
	/** Fallback trust manager */
	private DynamicTrustManager trustManager;
	
	private String host;
	private ProgressDialog dialogParent;
	
	public CertificateManager(File keyFile, String keyStorePassword, String host, ProgressDialog dialogParent) throws GeneralSecurityException, IOException {
		this.keyFile = keyFile;
		this.keyStorePassword = keyStorePassword;
		this.host = host;
		this.dialogParent = dialogParent;
		
		temporaryStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try {
			// An unreadable or absent key file starts an empty permanent store rather than failing
			// construction.
			if (keyFile.canRead()) {
				permanentStore = KeyStoreUtil.load(keyFile, keyStorePassword);
			} else {
				permanentStore = KeyStore.getInstance(KeyStore.getDefaultType());
				permanentStore.load(null,  null);
			}
		} catch (IOException e) {
			// unreadable key file: start with an empty permanent store
			permanentStore = KeyStore.getInstance(KeyStore.getDefaultType());
			permanentStore.load(null,  null);
		}
		
		temporaryStore.load(null, null);
		// Order sets the lookup order: platform defaults first, then permanent, then temporary
		// trust.
		trustManager = new DynamicTrustManager(this, permanentStore, temporaryStore);
	}
	
	/**
	 * Gets the trust manager associated with this object.
	 * 
	 * @return	the formed trust manager
	 */
	public X509TrustManager getTrustManager() {
		return trustManager;
	}
	
	/**
	 * Whether the user chose to trust the certificate, for this session or permanently.
	 */
	public boolean isAccepted(Certificate certificate) throws KeyStoreException {
		return temporaryStore.getCertificateAlias(certificate) != null
				|| permanentStore.getCertificateAlias(certificate) != null;
	}
	
	@Override
	public boolean accept(X509Certificate[] chain) {
		if (chain.length > 0) {
			CertificateDialog dialog = new CertificateDialog(null, host, chain);
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						dialogParent.setVisible(false);
						dialog.show();
						dialogParent.setVisible(true);
					}
				});
			} catch (InterruptedException e) {
				Debugger.reportInternalError("CertificateManager.validate", e);
			} catch (InvocationTargetException e) {
				Debugger.reportInternalError("CertificateManager.validate", e);
			} 
		
			try {
				// If the dialog could not be shown, the choice is read regardless, and any unknown
				// value falls to rejection.
				switch (dialog.getChoice()) {
				case reject:
					return false;
				case acceptTemporarily:
					// The first certificate in the chain is stored, the server's own certificate in
					// the usual server order.
					addTrustedCertificate(chain[0], temporaryStore);
					// Trust managers are rebuilt from the stores, so the change applies to the
					// next check.
					trustManager.updateKeyStores(permanentStore, temporaryStore);
					return true;
				case acceptPermanently:
					addTrustedCertificate(chain[0], permanentStore);
					trustManager.updateKeyStores(permanentStore, temporaryStore);
					try {
						// Save failure is only logged: the certificate is still trusted for this
						// session.
						KeyStoreUtil.save(permanentStore, keyFile, keyStorePassword);
					} catch (IOException e) {
						LOG.warning("CertificateManager.validate: could not save permanent key store: " + e);
					} catch (GeneralSecurityException e) {
						LOG.warning("CertificateManager.validate: could not save permanent key store: " + e);
					}
					
					return true;
				default:
					return false;
				}
			} catch (GeneralSecurityException e) {
				LOG.severe("CertificateManager.validate: exception validating certificate " + chain[0] + ": " + e);
				return false;
			}
		} else {
			LOG.severe("CertificateManager.validate: no certificate present");
			return false;
		}
	}
	
	/**
	 * Adds a newly trusted certificate to a keystore.
	 * 
	 * @param	certificate	the certificate to add
	 * @param	keyStore	the keystore to add it to
	 */
	private static void addTrustedCertificate(X509Certificate certificate, KeyStore keyStore) throws KeyStoreException {
		// Aliases are numbered from the entry count; with 3 entries the new alias is
		// trustedCert-4. A count below an existing alias number overwrites that entry.
		final int count = keyStore.size();
		keyStore.setCertificateEntry(TRUSTED_CERT_PREFIX + (count + 1), certificate);
	}
}
