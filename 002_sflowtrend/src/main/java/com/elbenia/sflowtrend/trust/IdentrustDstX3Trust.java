/*
 * Makes HTTPS connections accept a bundled root certificate when the JVM default trust store lacks
 * it. trustIdentrustDstX3 checks the accepted issuers of each default X509 trust manager for the
 * serial in identrustSerial. Only if none holds it does loadIdentrustKeystore load a JKS key store
 * from the class path and wrap it, together with the default roots, in a DynamicTrustManager. It
 * then installs an SSLContext built on that manager as the default HttpsURLConnection socket
 * factory. Failures are logged, and the default factory is left unchanged.
 */
package com.elbenia.sflowtrend.trust;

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

/** This class adds the Identrust DST X3 root certificate authority to the
 * default HTTPS socket factory when the JVM's default trust managers do not
 * already accept it.
 */
public class IdentrustDstX3Trust {

    /**
     * Class path resource holding the key store, opened with keystorePassword.
     */
    private static final String keystorePath = "/resources/identrust-dst-root-ca-x3";
    private static final char[] keystorePassword = "changeit".toCharArray();
    /**
     * The root is matched by this serial number alone, parsed as hex.
     */
    private static final BigInteger identrustSerial = new BigInteger("44afb080d6a327ba893039862ef8406b", 16);

    private static final Logger log = Logger.getLogger("com.elbenia.sflowtrend.util.ssl");

    public static void trustIdentrustDstX3() {

        // OR-ing over all managers means any single default manager holding the root is enough.
        boolean trusted = false;
        try {

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    trusted |= containsIdentrustRoot((X509TrustManager) tm);
                } else {
                    log.warning("IdentrustDSTX3.trustIdentrustDSTX3: unknown trust manager found: " + tm.getClass());
                }
            }

        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            log.warning("IdentrustDSTX3.trustIdentrustDSTX3: exception trusting Identrust DST X3: " + e.getLocalizedMessage());
            // A lookup failure returns without loading anything, leaving the default factory as it
            // was.
            return;
        }

        if (!trusted) {
            log.info("IdentrustDSTX3.trustIdentrustDSTX3: trusting Identrust DST X3");
            loadIdentrustKeystore();
        }

    }

    private static boolean containsIdentrustRoot(X509TrustManager x509tm) {
        X509Certificate certs[] = x509tm.getAcceptedIssuers();
        for (X509Certificate xc : certs) {
            // Only the serial is compared, not the issuer name or key.
            if (xc.getSerialNumber().equals(identrustSerial)) {
                return true;
            }
        }
        return false;
    }

    private static void loadIdentrustKeystore() {

        try {
            KeyStore tks = KeyStore.getInstance("JKS");

            try (InputStream tin = IdentrustDstX3Trust.class.getResourceAsStream(keystorePath)) {
                // getResourceAsStream gives null for a missing resource, which is logged rather
                // than thrown.
                if (tin != null) {
                    tks.load(tin, keystorePassword);

                    // With a null checker, server chains must be accepted by the default roots or
                    // by this key store.
                    DynamicTrustManager tm = new DynamicTrustManager(null, tks);

                    // prefer TLS, fall back to SSL
                    SSLContext sc = null;
                    try {
                        sc = SSLContext.getInstance("TLS");
                    } catch (NoSuchAlgorithmException e) {
                        sc = SSLContext.getInstance("SSL");
                    }
                    // Only trust is customised; null key managers and a null random source leave
                    // those to the provider defaults.
                    sc.init(null, new TrustManager[]{tm}, null);
                    // Affects every HttpsURLConnection created afterwards in this JVM.
                    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

                } else {
                    log.severe("IdentrustDSTX3.loadIndentrustDSTX3: could not open Identrust DST X3 keystore");
                }
            } catch (IOException | GeneralSecurityException e) {
                log.warning("IdentrustDSTX3.loadIdentrustDSTX3Cert: exception loading Identrust DST X3: " + e.getLocalizedMessage());
            }
        } catch (KeyStoreException e) {
            log.warning("IdentrustDSTX3.loadIdentrustDSTX3Cert: exception creating keystore: " + e.getLocalizedMessage());
        }
    }

}
