/*
 * Decrypts and parses a license into a map of named fields, then checks it against the running
 * system. The public constructor turns the modulus and exponent strings into an RSA public key.
 * decryptAndLoad then decrypts the hex text block by block, and load reads the resulting object
 * stream into fields. Callers run verifyDates, verifyInstallId, verifyHostname or verifyPrototype,
 * and each throws InvalidLicenseException through throwError on failure. For each check, an absent
 * field means the check passes.
 */
package com.elbenia.sflowtrend.support;

import com.elbenia.sflowtrend.ServerResource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.crypto.Cipher;

public class License {

    /**
     * Failure categories. Each carries the ServerResource that describes it, reachable through the
     * package-private getDescription.
     */
    public enum LicenseError {
        open(ServerResource.licenseOpen),
        decrypt(ServerResource.licenseDecrypt),
        read(ServerResource.licenseRead),
        invalid(ServerResource.licenseInvalid),
        notYetValid(ServerResource.licenseNotYetValid),
        expired(ServerResource.licenseExpired),
        invalidID(ServerResource.licenseInvalidID),
        invalidNumber(ServerResource.licenseInvalidNumber),
        hostname(ServerResource.licenseHostname),
        unknownHostname(ServerResource.licenseUnknownHostname),
        couldNotLoad(ServerResource.licenseCouldNotLoad),
        notConfigured(ServerResource.licenseNotConfigured);

        private ServerResource description;
        private LicenseError(ServerResource description) {
            this.description = description;
        }

        ServerResource getDescription() {return description;}
    }


    /**
     * Type codes for serialized field values. Each code is the constant's ordinal, so declaration
     * order is part of the license format: objectType 0, integerType 1, longType 2, dateType 3,
     * booleanType 4.
     */
    public enum LicenseFieldType {
        objectType,
        integerType,
        longType,
        dateType,
        booleanType;

        private int index;
        private LicenseFieldType() {
            index = this.ordinal();
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * Field names as written in the license stream. load looks them up by exact constant name, so
     * renaming a constant stops that field from loading.
     */
    public enum LicenseField {
        product,
        serial,
        installID,
        hostName,
        startDate,
        endDate,
        maxAgents,
        evaluation,
        persistent,
        resellerID,
        prototype
    }

    /**
     * Every decrypted license stream must begin with this long, or load reports it as invalid.
     */
    protected static final long MAGIC_NUMBER = -6908356579434141958L;
    static final String LICENSE_PREFIX = "license.";
    protected static final String RSA_ALGORITHM = "RSA";

    private static final int INITIAL_CAPACITY = 256;

    private static Logger LOGGER = Logger.getLogger("com.elbenia.sflowtrend.util");
    /**
     * SimpleDateFormat is not thread-safe, so every use below is synchronized on this shared
     * instance. Dates are printed in GMT.
     */
    private static DateFormat DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * EnumMap keeps entries in LicenseField declaration order, which is the order appendTo prints
     * them in.
     */
    protected Map<LicenseField, Object> fields = new EnumMap<>(LicenseField.class);

    protected License() {
    }


    /**
     * Both key parts are decimal strings parsed by BigInteger. A null license maps to open; a null
     * key part or a security failure maps to decrypt.
     */
    public License(String licenseString, String publicKeyModulus, String publicKeyExponent) throws InvalidLicenseException {
        if (licenseString == null) {
            throwError("License.License", LicenseError.open, "No license string");
        } else if (publicKeyModulus ==  null || publicKeyExponent == null) {
            throwError("License.License", LicenseError.decrypt, "No decryption key");
        } else {
            try {
                RSAPublicKeySpec keySpec = new RSAPublicKeySpec(new BigInteger(publicKeyModulus), new BigInteger(publicKeyExponent));
                KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);
                RSAPublicKey key = (RSAPublicKey) keyFactory.generatePublic(keySpec);
                Cipher cipher = Cipher.getInstance(RSA_ALGORITHM);
                decryptAndLoad(licenseString, cipher, key);
            } catch (GeneralSecurityException e) {
                throwError("License.License", LicenseError.decrypt, "Security exception: " + e.getMessage());
            }
        }
    }

    private void decryptAndLoad(String hexString, Cipher cipher, RSAPublicKey key) throws InvalidLicenseException {
        try {
            byte[] bytes = HexCodec.fromHex(hexString);
            int encryptedLength = bytes.length;
            // Each block is the modulus size in bytes, for example 256 for a 2048-bit key, and the
            // hex input is consumed in whole blocks of that size. A shorter last block makes
            // doFinal throw, which surfaces as a read error. dptr adds up the plaintext bytes each
            // block yields, so only that prefix of the output array is parsed.
            int blockSize = key.getModulus().bitLength() / 8;
            byte[] encryptedBytes = new byte[encryptedLength];
            byte[] chunk;
            int dptr = 0;
            synchronized (cipher) {
                cipher.init(Cipher.DECRYPT_MODE, key);
                for (int ptr = 0; ptr < bytes.length; ptr += blockSize) {
                    dptr += cipher.doFinal(bytes, ptr, blockSize, encryptedBytes, dptr);
                }
            }
            chunk = encryptedBytes;
            load(new ByteArrayInputStream(chunk, 0, dptr));
        } catch (GeneralSecurityException e) {
            throwError("License.localFromEncryptedhexString", LicenseError.decrypt, "Security Exception: " + e.getMessage());
        } catch (IOException e) {
            throwError("License.localFromEncryptedhexString", LicenseError.read, "I/O Exception: " + e.getMessage());
        } catch (Exception e) {
            throwError("License.localFromEncryptedhexString", LicenseError.read, "Other Exception: " + e.getMessage());
        }

    }


    /**
     * Reads the magic number, then a count, then that many entries of name string, type byte and
     * value. A wrong magic number throws invalid. An unknown field name is logged instead of
     * failing the load. Once opened, the object stream is closed on every exit.
     */
    private void load(InputStream in) throws InvalidLicenseException, IOException {
        ObjectInputStream istm = null;
        try {
            istm = new ObjectInputStream(in);

            long check = istm.readLong();
            if (check != MAGIC_NUMBER) {
                throwError("License.load", LicenseError.invalid, "Invalid magic number");
            }
            int cnt = istm.readInt();
            for (int i = 0; i < cnt; i++) {
                try {
                    LicenseField field = LicenseField.valueOf((String)istm.readObject());
                    Object value;
                    byte type = istm.readByte();
                    // Type bytes are compared with the ordinals. For example, byte 3 reads a long
                    // and wraps it as a Date. Codes with no branch, including 0, fall through to
                    // readObject.
                    if (type == LicenseFieldType.integerType.getIndex()) {
                        value = istm.readInt();
                    } else if (type == LicenseFieldType.longType.getIndex()) {
                        value = istm.readLong();
                    } else if (type == LicenseFieldType.dateType.getIndex()) {
                        value = new Date(istm.readLong());
                    } else if (type == LicenseFieldType.booleanType.getIndex()) {
                        value = istm.readBoolean();
                    } else {
                        value = istm.readObject();
                    }
                    fields.put(field, value);

                } catch (IllegalArgumentException e) {
                    LOGGER.warning("License.load: exception: " + e);
                }
            }
        } catch (ClassNotFoundException e) {
            throwError("License.load", LicenseError.invalid, "Class not found Exception: " + e.getMessage());
        }
        finally {
            if (istm != null) try {istm.close();} catch (Exception ignored) {}
        }

    }


    public Object getField(LicenseField field) {
        return fields.get(field);
    }

    /**
     * The serial is read from fields, so it is null when the error happens before load has stored
     * one.
     */
    private void throwError(String method, LicenseError error, String message, Object... args) throws InvalidLicenseException {
        throw new InvalidLicenseException(method, error, message, getSerial(), (Object[]) args);
    }

    /**
     * The license is not yet valid when now is before start, and expired when now is at or after
     * end. A license whose end equals the current millisecond is therefore already expired.
     */
    public void verifyDates() throws InvalidLicenseException {
        Date start = (Date)getField(LicenseField.startDate);
        Date end =  (Date)getField(LicenseField.endDate);
        Date now = new Date();
        if (start != null && (now.before(start))) {
            synchronized(DATE_FORMAT) {
                throwError("License.verifyDates", LicenseError.notYetValid, "License not yet valid (start is " + DATE_FORMAT.format(start) + ")", start);
            }
        } else if (end != null && (!now.before(end))) {
            synchronized (DATE_FORMAT) {
                throwError("License.verifyDates", LicenseError.expired, "License expired (end was " + DATE_FORMAT.format(end) + ")", end);
            }
        }
    }


    public void verifyPrototype() throws InvalidLicenseException {
        if (isPrototype()) {
            throwError("License.verifyPrototype", LicenseError.notConfigured, "Prototype license");
        }
    }

    /**
     * Otherwise the stored Integer is unboxed and must equal systemInstallID.
     */
    public void verifyInstallId(int systemInstallID) throws InvalidLicenseException {
        Integer id = (Integer) getField(LicenseField.installID);
        if (id != null && id != systemInstallID) {
            throwError("License.verifyInstallID", LicenseError.invalidID, "Invalid install ID (system has " + systemInstallID + ", license has " + id + ")");
        }
    }


    /**
     * A match against any of three forms is accepted: Hostname.getLocalHostname and the
     * InetAddress host name, both compared ignoring case, or the local IP address text compared
     * exactly. Only when all three differ is hostname thrown. Failure to resolve the local host
     * gives unknownHostname.
     */
    public void verifyHostname() throws InvalidLicenseException {
        String hostName = (String) getField(LicenseField.hostName);
        if (hostName != null) {
            try {
                String systemHostname = Hostname.getLocalHostname();
                if (!hostName.equalsIgnoreCase(systemHostname)) {
                    String localHostName = InetAddress.getLocalHost().getHostName();
                    if (!hostName.equalsIgnoreCase(localHostName)) {
                        if (!hostName.equals(InetAddress.getLocalHost().getHostAddress())) {
                            throwError("License.verifyHostname", LicenseError.hostname, "Invalid hostname (system is " + systemHostname + ")", systemHostname, localHostName);
                        }
                    }
                }
            } catch (UnknownHostException e) {
                throwError("License.verifyHostname", LicenseError.unknownHostname, "Invalid hostname: cannot read hostname of host");
            }
        }
    }


    /**
     * Only a stored Boolean.TRUE counts. A missing field or any other value means the license is
     * not a prototype.
     */
    public boolean isPrototype() {
        Object prototype =  getField(LicenseField.prototype);
        return(prototype != null && prototype.equals(Boolean.TRUE));
    }

    public String getSerial() {
        return (String)fields.get(LicenseField.serial);
    }

    /**
     * Appends one "name = value" line per stored field. Date values are formatted under the shared
     * format's lock; other values use their string form.
     */
    public StringBuilder appendTo(StringBuilder builder) {
        synchronized (DATE_FORMAT) {
            for (Map.Entry<LicenseField, Object> entry : fields.entrySet()) {
                builder.append(entry.getKey()).append(" = ");
                if (entry.getValue() instanceof Date) {
                    builder.append(DATE_FORMAT.format(entry.getValue()));
                } else {
                    builder.append(entry.getValue());
                }
                builder.append('\n');
            }
        }
        return builder;
    }

    @Override
    public String toString() {
        return appendTo(new StringBuilder(INITIAL_CAPACITY)).toString();
    }
}
