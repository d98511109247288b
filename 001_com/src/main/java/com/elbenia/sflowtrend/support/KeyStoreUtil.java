package com.elbenia.sflowtrend.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Enumeration;

/**
 * Utility functions for loading and saving key stores.
 *
 */
public class KeyStoreUtil {
    /**
     * Throws if the key store does not contain a certificate and private key with the specified alias and password.
     *
     * @param store   a key store.  Required.
     * @param keyAlias  an alias in the key store.  Required.
     * @param keyPass  the password for the key's private key entry.
     * @throws GeneralSecurityException if the specified key store doesn't contain the certificate and private key with the specified
     *                         alias and password.
     */
    public static void verifyEntry(KeyStore store, String keyAlias, String keyPass)
        throws GeneralSecurityException 
    {
        
        // A missing alias gives null rather than throwing, so both lookups are checked explicitly;
        // the certificate is checked first so its absence is reported before the key password is
        // tried.
        if ( store.getCertificate(keyAlias) == null )
            throw new GeneralSecurityException("Certificate not found with alias " + keyAlias);
        // A wrong keyPass makes getKey throw UnrecoverableKeyException, which is a
        // GeneralSecurityException and so passes straight to the caller; a null keyPass throws
        // NullPointerException instead.
        if ( store.getKey(keyAlias, keyPass.toCharArray()) == null )
            throw new GeneralSecurityException("Private key not found with alias " + keyAlias);
    }
    
    /**
     * print key store entries to stdout.
     *
     */
        public static void printEntries(KeyStore store, String keyPass)
    {
    	// The outer catch only covers aliases() and enumeration failures, for example an
    	// uninitialized store; each per-alias lookup has its own catch, so one bad entry does not
    	// stop the listing.
    	try {
			Enumeration<String> aliases = store.aliases();
		    //Can iterate through the keystore entries
		    while (aliases.hasMoreElements())
		    {
		            String aliasName = aliases.nextElement();
		            System.out.println("-----alias: " + aliasName);
					try {
						System.out.println("**Cert: " + store.getCertificate(aliasName));
					} catch (Exception e) {
						System.out.println("!Exception getting certificate: " + e);
					}
					try {
						// The store password is reused as the key password, so a key protected by
						// a different password prints an exception here rather than the key.
						System.out.println("**Key: " + store.getKey(aliasName, keyPass.toCharArray()));
					} catch (Exception e) {
						System.out.println("!Exception getting key: " + e);
					}

					try {
						// getEntry with a password fails for trusted certificate entries on some
						// providers; that failure is printed and the loop goes on to the next
						// alias.
						System.out.println("**Entry: " + store.getEntry(aliasName, new KeyStore.PasswordProtection(keyPass.toCharArray())));
					} catch (Exception e) {
						System.out.println("!Exception getting entry: " + e);
					}
		    }
		    
		} catch (Exception e) {
			System.out.println("!!Exception: " + e);
			e.printStackTrace();
		}
    }

    /**
     * Load a keystore from a file.
     *
     * @param file    file to read key store from.
     * @param storePass  password to open key store with.
     * @return  a KeyStore representing the contents.  Never null.  The returned keystore is of the default JVM type.
     * @throws IOException if the file could not be read or its contents not understood
     * @throws GeneralSecurityException if the key store could not be created or loaded.
     */
    public static KeyStore load(File file, String storePass) throws IOException, GeneralSecurityException {
        // The stream is opened before loadStream takes ownership, and loadStream closes it on
        // every path; a missing file throws FileNotFoundException before any stream exists.
        InputStream fis = new FileInputStream(file);
        return loadStream(fis, storePass);
    }

    /**
     * Load a keystore from a classloader resource.
     *
     * @param resourceClass the class to load resource with respect to.  Required.
     * @param resourceName  name of the resource to load.
     * @param storePass  password to open key store with.
     * @return  a KeyStore representing the contents.  Never null.  The returned keystore is of the default JVM type.
     * @throws IOException if the resource could not be read or its contents not understood, or the resource could not be found
     * @throws GeneralSecurityException if the key store could not be created or loaded.
     */
    public static KeyStore loadFromResource(Class<?> resourceClass, String resourceName, String storePass) throws IOException, GeneralSecurityException {
        URL url = resourceClass.getResource(resourceName);
        if (url != null) {
            // Ownership of the opened stream passes to loadStream, which closes it.
            return loadStream(url.openStream(), storePass);
        }
        // A null URL means the resource name did not resolve against resourceClass; a relative
        // name is looked up in that class's package.
        throw new IOException("KeyStoreUtil.loadKeyStore: could not load resource " + resourceName);
    }

    /**
     * This closes input whether loading succeeds or fails, so callers must not reuse the stream. A
     * null storePass throws NullPointerException here.
     */
    private static KeyStore loadStream(InputStream input, String storePass) throws IOException, GeneralSecurityException {
        try {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(input, storePass.toCharArray());
            return store;

        } finally {
            if (input != null)
                input.close();
        }
    }


    /**
     * The target file is truncated before store() writes, so a failure part way through leaves it
     * incomplete or empty.
     */
    public static void save(KeyStore store, File toFile, String storePass) throws IOException, GeneralSecurityException {
        try (FileOutputStream out = new FileOutputStream(toFile)) {
            store.store(out, storePass.toCharArray());
        }
    }
}
