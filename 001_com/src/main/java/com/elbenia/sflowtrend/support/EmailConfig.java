/*
 * Holds SMTP settings, loads them from and saves them to Java Preferences, and turns them into a
 * Jakarta Mail Session. Values come in through either the Jackson-bound constructor or the
 * Preferences constructor, and save writes the same keys back. In memory the password is Base64 of
 * its UTF-8 text. In Preferences it is stored as hex of a PBE-encrypted UTF-16 form. It is decoded
 * to plain text only for toString's masking and by the authenticator attached in createSession.
 */
package com.elbenia.sflowtrend.support;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.Debugger;

import jakarta.mail.Authenticator;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;

import java.io.PrintStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class EmailConfig {

    /**
     * Each key names both the Preferences entry and the JSON property, so renaming one changes
     * both stored formats.
     */
    private static final String SERVER_KEY = "server";
    private static final String PORT_KEY = "port";
    private static final String SENDER_KEY = "sender";
    private static final String SENDER_ADDRESS_KEY = "senderAddr";
    private static final String AUTHENTICATION_KEY = "authentication";
    private static final String ENCRYPTION_KEY = "encryption";
    private static final String USERNAME_KEY = "username";
    private static final String PASSWORD_KEY = "password";
    private static final String DOMAIN_KEY = "domain";
    private static final String DEFAULT_TIMEOUT_MS = "15000";


    /**
     * Transport security choice. Each constant carries a default port, which the Preferences
     * constructor uses when no port is stored.
     */
    public enum SmtpEncryption {

        none(25),
        tls(587),
        ssl(465);

        private int port;

        private SmtpEncryption(int port) {
            this.port = port;
        }

        /**
         * Sets both flags every time, so at most one of them is true. For example, tls gives
         * ssl.enable false and starttls.enable true, while none gives both false.
         */
        private void configureSsl(Properties props) {
            props.put("mail.smtp.ssl.enable", String.valueOf(this == ssl));
            props.put("mail.smtp.starttls.enable", String.valueOf(this == tls));
        }

        public  int getPort() {
            return port;
        }

    }

    /**
     * crypt derives its key from PBE_KEY_SPEC with this algorithm. save and the Preferences
     * constructor must use the same key and parameters, or stored passwords cannot be read back.
     */
    private static final String PBE_ALGORITHM = "PBEWithMD5AndDES";

    private static final byte[] SALT = new byte[] {
    	0x01, 0x02, 0x03, 0x04,
    	0x05, 0x06, 0x07, 0x08 };

    /**
     * Passed to PBEParameterSpec as its iteration count, so key derivation runs 20 iterations over
     * SALT.
     */
    private static final int SALT_LENGTH = 20;

    private static final PBEParameterSpec PBE_PARAMS =
    	new PBEParameterSpec(SALT, SALT_LENGTH);

    private static final PBEKeySpec PBE_KEY_SPEC =
    	new PBEKeySpec("PBE_PASSWORD_PLACEHOLDER".toCharArray());

    private static final Charset UTF16 = Charset.forName("UTF-16");
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final String SMTP_HOST_PROP = "mail.smtp.host";
    private static final String SMTP_PORT_PROP = "mail.smtp.port";
    private static final String SMTP_USER_PROP = "mail.smtp.user";
    private static final String MAIL_FROM_PROP = "mail.from";
    private static final String SMTP_AUTH_PROP = "mail.smtp.auth";
    private static final String STARTTLS_PROP = "mail.smtp.starttls.enable";
    private static final String SSL_ENABLE_PROP = "mail.smtp.ssl.enable";
    private static final String SSL_TRUST_PROP = "mail.smtp.ssl.trust";
    private static final String CONNECT_TIMEOUT_PROP = "mail.smtp.connectiontimeout";
    private static final String NTLM_DOMAIN_PROP = "mail.smtp.auth.ntlm.domain";
    private static final String SASL_REALM_PROP = "mail.smtp.sasl.realm";
    private static final String TIMEOUT_PROP = "mail.smtp.timeout";

    @JsonProperty(SERVER_KEY)
    private String server;
    @JsonProperty(PORT_KEY)
    private int port;
    @JsonProperty(SENDER_KEY)
    private String sender;
    @JsonProperty(SENDER_ADDRESS_KEY)
    private String senderAddress;
    @JsonProperty(ENCRYPTION_KEY)
    private SmtpEncryption encryption;
    @JsonProperty(AUTHENTICATION_KEY)
    private boolean authentication;
    @JsonProperty(USERNAME_KEY)
    private String username;
    /**
     * Must hold Base64 of the UTF-8 password text, because save, toString and the authenticator
     * all decode it. An empty string means no password.
     */
    @JsonProperty(PASSWORD_KEY)
    private String password;
    @JsonProperty(DOMAIN_KEY)
    private String domain;


    /**
     * Creator used by Jackson. Arguments are stored as given without checks, and equals, hashCode,
     * save and createSession dereference the string fields, so those fields should not be null.
     */
    @JsonCreator
    public EmailConfig(@JsonProperty(SERVER_KEY) String server,
            @JsonProperty(PORT_KEY) int port,
            @JsonProperty(SENDER_KEY) String sender,
            @JsonProperty(SENDER_ADDRESS_KEY) String senderAddress,
            @JsonProperty(ENCRYPTION_KEY) SmtpEncryption encryption,
            @JsonProperty(AUTHENTICATION_KEY) boolean authentication,
            @JsonProperty(USERNAME_KEY) String username,
            @JsonProperty(PASSWORD_KEY) String password,
            @JsonProperty(DOMAIN_KEY) String domain) {

        this.server = server;
        this.port = port;
        this.sender = sender;
        this.senderAddress = senderAddress;
        this.encryption = encryption;
        this.authentication = authentication;
        this.username = username;
        this.password = password;
        this.domain = domain;
    }

    /**
     * Missing keys fall back to empty strings, authentication true and the encryption's default
     * port. An unknown encryption name falls back to none. Example: encryption "ssl" with no
     * stored port yields port 465.
     */
    public EmailConfig(Preferences prefs) {

        server = prefs.get(SERVER_KEY, "");
        sender = prefs.get(SENDER_KEY, "");
        senderAddress = prefs.get(SENDER_ADDRESS_KEY, "");
        SmtpEncryption enc;
        try {
            enc = SmtpEncryption.valueOf(
                    prefs.get(ENCRYPTION_KEY, SmtpEncryption.none.name()));
        } catch (IllegalArgumentException e) {
            enc = SmtpEncryption.none;
        }

        encryption = enc;
        port = prefs.getInt(PORT_KEY, enc.getPort());

        authentication = prefs.getBoolean(AUTHENTICATION_KEY, true);

        username = prefs.get(USERNAME_KEY, "");
        password = "";
        // The stored hex is decrypted, rebuilt as UTF-16 text, then re-encoded as Base64 of UTF-8
        // to match the in-memory form. If decryption fails, the error is reported and the password
        // stays empty.
        String hex = prefs.get(PASSWORD_KEY, "");
        if (hex.length() > 0) {
            byte[] bytes = HexCodec.fromHex(hex);
            try {
                password = Base64Codec.encodeBase64(new String(crypt(bytes, false), UTF16), UTF8);
            } catch (GeneralSecurityException e) {
                Debugger.reportInternalError("EmailConfiguration.getPasswordsAuthentication", e);
            }
        }

        domain = prefs.get(DOMAIN_KEY, "");
    }

    /**
     * Runs the same PBE cipher in either direction and builds a fresh key and Cipher on every
     * call, so calls share no cipher state. encrypt true encrypts; false decrypts.
     */
    private static byte[] crypt(byte[] bytes, boolean encrypt) throws GeneralSecurityException
    {
        SecretKey key = SecretKeyFactory.getInstance(PBE_ALGORITHM).generateSecret(PBE_KEY_SPEC);

        Cipher cipher = Cipher.getInstance(PBE_ALGORITHM);
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                key, PBE_PARAMS);

        return cipher.doFinal(bytes);
    }

    public final String getServer() {
        return server;
    }

    public final int getPort() {
        return port;
    }

    public final String getSender() {
        return sender;
    }

    public final String getSenderAddress() {
        return senderAddress;
    }

    public final SmtpEncryption getEncryption() {
        return encryption;
    }

    public boolean isAuthentication() {
        return authentication;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Writes every setting under the keys the Preferences constructor reads. Port and
     * authentication are written as strings, which getInt and getBoolean parse back.
     * Preferences.put rejects null values, so every string field must be set.
     */
    public void save(Preferences prefs) {

        prefs.put(SERVER_KEY, server);
        prefs.put(PORT_KEY, String.valueOf(port));
        prefs.put(SENDER_KEY, sender);
        prefs.put(SENDER_ADDRESS_KEY, senderAddress);
        prefs.put(ENCRYPTION_KEY, encryption.name());
        prefs.put(AUTHENTICATION_KEY, String.valueOf(authentication));
        prefs.put(USERNAME_KEY, username);

        String hex = "";

        // Reverses the load steps: Base64 to text, text to UTF-16 bytes, encrypt, then hex. An
        // empty password or an encryption failure stores an empty string, which reads back as no
        // password.
        if (!password.isEmpty()) {
            String pwd = Base64Codec.decodeBase64(password, UTF8);
            try {
                hex = HexCodec.toHex(crypt(pwd.getBytes(UTF16), true));
            } catch (GeneralSecurityException e) {
                Debugger.reportInternalError("EmailConfiguration.EmailConfiguration", e);
            }
        }

        prefs.put(PASSWORD_KEY, hex);
        prefs.put(DOMAIN_KEY, domain);
    }

    /**
     * Builds a new Session from the current fields on each call. The password is not put into the
     * properties; PasswordAuthenticator supplies it when credentials are requested. A non-null
     * errStream turns on debug output to that stream.
     */
    public Session createSession(PrintStream errStream) {

        Properties props = new Properties();

        props.put(SMTP_HOST_PROP, server);
        props.put(SMTP_PORT_PROP, String.valueOf(port));
        props.put(MAIL_FROM_PROP, sender);
        // An empty username leaves mail.smtp.user unset rather than setting it to an empty string.
        if (username.length() > 0) {
            props.put(SMTP_USER_PROP, username);
        }
        encryption.configureSsl(props);
        props.put(SMTP_AUTH_PROP, String.valueOf(authentication));
        props.put(CONNECT_TIMEOUT_PROP, DEFAULT_TIMEOUT_MS);
        props.put(TIMEOUT_PROP, DEFAULT_TIMEOUT_MS);

        // The same domain value serves as both the NTLM domain and the SASL realm, even when it is
        // empty.
        props.put(NTLM_DOMAIN_PROP, domain);
        props.put(SASL_REALM_PROP, domain);
        Authenticator auth = new PasswordAuthenticator();
        Session session = Session.getInstance(props, auth);

        if (errStream != null) {
            session.setDebugOut(errStream);
            session.setDebug(true);
        }

        return session;
    }


    @Override
    public int hashCode() {
        return server.hashCode() ^ sender.hashCode() ^ username.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof EmailConfig) {
            EmailConfig other = (EmailConfig) obj;
            return server.equals(other.server)
                    && port == other.port
                    && sender.equals(other.sender)
                    && senderAddress.equals(other.senderAddress)
                    && encryption == other.encryption
                    && authentication == other.authentication
                    && username.equals(other.username)
                    && password.equals(other.password)
                    && domain.equals(other.domain);
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder("Email(");
        buffer.append("server = ").append(server);
        buffer.append(", port = ").append(port);
        buffer.append(", sender = ").append(sender);
        buffer.append(", senderAddr = ").append(senderAddress);
        buffer.append(", encryption = ").append(encryption);
        buffer.append(", authentication = ").append(authentication);
        // Credential details appear only when authentication is on. The password is masked with
        // one asterisk per decoded character, so a three-character password prints as "***".
        if (authentication) {
            buffer.append(", username = ").append(username);
            if (password != null) {
                buffer.append(", password = \"");
                int len = Base64Codec.decodeBase64(password, UTF8).length();
                for (int i = 0; i < len; i++) {
                    buffer.append('*');
                }
                buffer.append('"');
            }
            buffer.append(", domain = ").append(domain);
        }
        buffer.append(')');
        return buffer.toString();
    }


    /**
     * Inner class that reads the enclosing config's username and password each time credentials
     * are requested and decodes the Base64 password to plain text. An empty password yields an
     * empty string.
     */
    private class PasswordAuthenticator extends Authenticator {

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            String pwd = "";
            if (password.length() > 0) {
                pwd = Base64Codec.decodeBase64(password, UTF8);
            }
            return new PasswordAuthentication(username, pwd);
        }

    }
}
