/*
 * Combines several X509 trust managers into one: those of the JVM default trust store, plus those
 * built from each given KeyStore. A certificate chain is accepted as soon as any one manager
 * accepts it. If all reject, the first rejection is thrown, except that a server chain may still
 * pass through the optional ExtraTrustChecker. updateKeyStores rebuilds the whole list, and the
 * accepted issuers are the union over all managers.
 */
package com.elbenia.sflowtrend.trust;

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

public class DynamicTrustManager implements X509TrustManager {

    // allows the user of this class to accept server certs
    // that none of the trust managers accepted
    public interface ExtraTrustChecker {

        public boolean accepts(X509Certificate[] x509certificates);
    }

    private List<X509TrustManager> trustManagers;
    private ExtraTrustChecker serverChecker;

    /**
     * A null serverChecker means a server chain needs some trust manager's approval.
     */
    public DynamicTrustManager(ExtraTrustChecker serverChecker, KeyStore... keyStores) throws GeneralSecurityException {

        this.serverChecker = serverChecker;
        updateKeyStores(keyStores);
    }

    void updateKeyStores(KeyStore... keyStores) throws GeneralSecurityException {

        List<TrustManagerFactory> factories = new ArrayList<>();

        TrustManagerFactory defaultTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore initialises the factory from the JVM default trust material, so default
        // managers are always present and are tried before those of the given stores.
        defaultTrustManagerFactory.init((KeyStore) null);
        factories.add(defaultTrustManagerFactory);

        for (KeyStore ks : keyStores) {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            factories.add(tmf);
        }

        // The list is rebuilt from scratch, so key stores passed to an earlier call are dropped.
        trustManagers = new ArrayList<>();
        for (TrustManagerFactory tmf : factories) {
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    trustManagers.add((X509TrustManager) tm);
                }
            }
        }

        // At least one X509 trust manager must come out of all factories together, or construction
        // or update fails.
        if (trustManagers.isEmpty()) {
            throw new GeneralSecurityException("DynamicTrustManager.updateKeyStores: could not find any X509TrustManagers");
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509certificates, String s) throws CertificateException {

        // Only the first failure is kept, and a RuntimeException is wrapped so that callers always
        // see a CertificateException.
        CertificateException cx = null;
        for (X509TrustManager tm : trustManagers) {
            try {
                tm.checkClientTrusted(x509certificates, s);
                return;
            } catch (CertificateException ce) {
                if (cx == null) {
                    cx = ce;
                }
            } catch (RuntimeException ee) {
                if (cx == null) {
                    cx = new CertificateException(ee);
                }
            }
        }
        // Runtime exceptions from a manager count as rejections, so cx is set whenever every
        // manager failed.
        if (cx != null) {
            throw cx;
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509certificates, String s) throws CertificateException {

        CertificateException cx = null;
        for (X509TrustManager tm : trustManagers) {
            try {
                tm.checkServerTrusted(x509certificates, s);
                return;
            } catch (CertificateException ce) {
                if (cx == null) {
                    cx = ce;
                }
            } catch (RuntimeException re) {
                if (cx == null) {
                    cx = new CertificateException(re);
                }
            }
        }

        // send the exception upstream if no-one cares...
        if (cx != null && (serverChecker == null || !serverChecker.accepts(x509certificates))) {
            throw cx;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {

        List<X509Certificate> certs = new ArrayList<>();
        for (X509TrustManager tm : trustManagers) {
            // Issuers are appended without checks, so a certificate held by several managers
            // appears more than once.
            certs.addAll(Arrays.asList(tm.getAcceptedIssuers()));
        }
        return certs.toArray(new X509Certificate[certs.size()]);
    }
}
