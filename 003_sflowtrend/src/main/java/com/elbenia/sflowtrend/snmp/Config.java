package com.elbenia.sflowtrend.snmp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.support.Base64Codec;
import com.elbenia.sflowtrend.support.HexCodec;
import com.elbenia.sflowtrend.support.IllegalNodeException;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.support.XmlUtil;
import com.elbenia.sflowtrend.address.NetworkAddress;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.jdom2.Element;
import org.jdom2.Namespace;
import org.snmp4j.CommunityTarget;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Mutable instance representing full set of SNMP parameter values.
 * Includes support for versions 2c and 3 and an
 * ability to load from prefs with suitable defaults.
 */
public class Config {
    /** Tag used for root element when written to XML. */
    public static final String ROOT_ELEMENT_NAME  = "SnmpParams";
    
    /** Name of node used to save stuff in Preferences. */
    public static final String PREFERENCES_NODE_NAME  = "snmp";
    
    /**
     * These names serve as Preferences keys, XML child element names and JSON property names, so
     * renaming one makes existing saved settings unreadable.
     */
    private static final String VERSION_KEY  = "snmpVersion";
    
    private static final String COMMUNITY_KEY  = "community";
    
    private static final String RW_COMMUNITY_KEY  = "rwCommunity";
    
    private static final String USER_NAME_KEY  = "userName";
    
    private static final String USE_AUTH_KEY  = "useAuth";
    
    private static final String AUTH_PASS_KEY  = "authPass";
    
    private static final String AUTH_PROTO_KEY  = "authProto";
    
    private static final String USE_PRIVACY_KEY  = "usePrivacy";
    
    private static final String PRIVACY_PASS_KEY  = "privacyPass";
    
    private static final String PRIV_PROTO_KEY  = "privProto";
    
    /**
     * Initial capacity only for toString; the builder grows if the description is longer.
     */
    private static final int BUFFER_SIZE  = 256;
    
    private static final int DEFAULT_RETRIES  = 2;
    
    /**
     * Read once when the class loads, so a later change to the configured SNMP timeout does not
     * reach targets created afterwards.
     */
    private static final int TIMEOUT  = Configuration2.snmpTimeout.getIntValue();

    /** Encrypter used to protect sensitive String value. */
    private static final StringEncrypter ENCRYPTER;

    private static final Charset CHARSET  = Charset.forName("UTF-8");
    
    private static final Logger LOGGER  = Logger.getLogger("com.elbenia.sflowtrend.snmp");

    static {
        // If the encrypter cannot be built, ENCRYPTER stays null. encrypt and decrypt then pass
        // values through unchanged rather than failing, so passwords are stored in their base 64
        // form.
        StringEncrypter encrypter  = null;
        try {
            encrypter = new StringEncrypter(); 
        } catch (CryptoException e) {
            Debugger.logWarning(LOGGER, "SnmpParams.static", ServerResource.snmpStringEncrypter, e.getLocalizedMessage());
        }
        ENCRYPTER = encrypter;
    }
    
    /** Possible values for auth and privacy algorithms compatible with SNMPv3. */
    public enum SnmpAlgorithm {
        /**
         * save, toElement and JSON write these constant names, and valueOf reads them back, so
         * renaming one breaks loading of stored settings. Each constant is either auth-only or
         * privacy-only.
         */
        sha1(AuthSHA.ID, true, false),
        md5(AuthMD5.ID, true, false),
        des(PrivDES.ID, false, true),
        aes128(PrivAES128.ID, false, true),
        aes192(PrivAES192.ID, false, true),
        aes256(PrivAES256.ID, false, true);

        /** Key prefix used in properties. */
        private static final String  KEY_PREFIX  = "cryptoFunction.";
        
        /** OID associated with algorithm. */
        private final OID  oid;
        
        /** Indicates whether algorithm is only compatible with Auth or Privacy. */
        private final boolean  isAuth;
        private final boolean  isPriv;
        
        private SnmpAlgorithm(OID oid, boolean isAuth, boolean isPriv) {
            this.oid = oid;
            this.isAuth = isAuth;
            this.isPriv = isPriv;
        }
        
        /**
         * Keeps only algorithms whose two flags both match, in declaration order. For example,
         * (true, false) gives sha1, md5, and (false, true) gives des, aes128, aes192, aes256.
         */
        private static SnmpAlgorithm[] filterBy(boolean auth, boolean priv) {
            List<SnmpAlgorithm>  list  = new ArrayList<SnmpAlgorithm>();
            for (SnmpAlgorithm algorithm : values()) {
                if (algorithm.isAuth == auth && algorithm.isPriv == priv) { 
                    list.add(algorithm);
                }
            }
            SnmpAlgorithm[]  result  = new SnmpAlgorithm[list.size()];
            list.toArray(result);
            return result;
        }
        
        public static SnmpAlgorithm[] getAuthProtocols() {
            return filterBy(true, false);
        }
        
        public static SnmpAlgorithm[] getPrivProtocols() {
            return filterBy(false, true);
        }
        
        OID getOid() {
            return oid;
        }

        /**
         * Returns key used to access localised text name of this algorithm.
         * 
         * @return  key for rendering.
         */
        public String getKeyName() {
            return KEY_PREFIX + name();
        }
        
        /**
         * Localised label for display only; persistence always uses name(), never this text.
         */
        @Override
        public String toString() {
            return Localisation.getText(getKeyName());
        }
    }
    
    /** Versions of snmp we handle. */
    public enum SnmpVersion {
        /**
         * As with SnmpAlgorithm, name() is what gets stored, so these constant names must stay
         * stable.
         */
        v2c,
        v3;
        
        /** Key prefix used in properties. */
        private static final String  KEY_PREFIX  = "snmpVersion.";

        /**
         * Returns key used to access localised text name of this version.
         * 
         * @return  key for rendering.
         */
        public String getKey() {
            return KEY_PREFIX + name();
        }
        
        @Override
        public String toString() {
            return Localisation.getText(getKey());
        }
    }
    
    /** Current version of SNMP used to talk to agents. */
    @JsonProperty(VERSION_KEY)
    private SnmpVersion  version;
    
    /** v2c read-only access community string. */
    @JsonProperty(COMMUNITY_KEY)
    private String  community = "";
    
    /** v2c read-write access community string. */
    @JsonProperty(RW_COMMUNITY_KEY)
    private String rwCommunity = "";
   
    /** Holds SNMPv3 username. */
    @JsonProperty(USER_NAME_KEY)
    private String  userName = "";
    
    /** Flags whether we use authorisation. */
    @JsonProperty(USE_AUTH_KEY)
    private boolean  useAuth = false;
    
    /** Password for authorisation. */
    @JsonProperty(AUTH_PASS_KEY)
    private String  authPass = "";
    
    /** SNMPv3 protocol used for auth. */
    @JsonProperty(AUTH_PROTO_KEY)
    private SnmpAlgorithm  authProto  = SnmpAlgorithm.sha1;
    
    /** Privacy algorithm used. */
    @JsonProperty(PRIV_PROTO_KEY)
    private SnmpAlgorithm  privProto  = SnmpAlgorithm.des;
    
    /** Flags whether we use privacy. */
    @JsonProperty(USE_PRIVACY_KEY)
    private boolean  usePrivacy = false;
    
    /** Password for privacy. */
    @JsonProperty(PRIVACY_PASS_KEY)
    private String  privacyPass = "";

    
    /**
     * Constructor configures from Preferences, defaulting to SNMPv2c with community "public".
     * 
     * @param preferences   non-<code>null</code> source of saved settings.
     * 
     * @return  sensible instance with whatever settings we can find.
     */
    public final static Config fromPreferences(Preferences preferences) {
        // The defaults fill only what is missing. A null rwCommunity in the defaults becomes
        // "public" as well.
        return new Config(preferences, new Config(SnmpVersion.v2c, "public", null));
    }

    /**
     * Determines whether preferences has saved SNMP parameters.
     * 
     * @param preferences   non-<code>null</code> source of persistence.
     * 
     * @return  {@code true} iff the node directly holds a saved SNMP version setting.
     */
    public static final boolean hasSavedParams(Preferences preferences) {
        return preferences.get(VERSION_KEY, null) != null; 
    }
    
    /** 
     * Additional constructor for SNMPv3.
     * 
     * @param version   SNMP version.
     * @param userName  required username.
     * @param useAuth   whether using auth.
     * @param authPass  password for authorisation.
     * @param authProto authorisation protocol, 
     * @param usePriv   whether using privacy / encryption.
     * @param privPass  password for privacy.
     * @param privProto privacy algorithm.
     * @param encoded   <code>true</code> iff authPass and privPass are already wrapped in base 64 rather than clear text. 
     */
    public Config(
    SnmpVersion version, String userName, 
    boolean useAuth, String authPass, SnmpAlgorithm authProto, 
    boolean usePriv, String privPass, SnmpAlgorithm privProto, 
    boolean encoded) {
        
        // Password fields always hold base 64 text, and getAuthPass and getPrivacyPass decode it
        // on demand. With encoded false, the clear text is wrapped here.
        this.version = version;
        this.userName = userName;
        this.useAuth = useAuth;
        if (! encoded) {
            this.authPass = Base64Codec.encodeBase64(authPass, CHARSET);
            this.privacyPass = Base64Codec.encodeBase64(privPass, CHARSET);
        } else {
            this.authPass = authPass;
            this.privacyPass = privPass;
        }
        this.authProto = authProto;
        this.usePrivacy = usePriv;
        this.privProto = privProto;
    }

    /** 
     * Additional constructor for SNMPv3 from JSON data.
     * 
     * @param version   SNMP version.
     * @param userName  required username.
     * @param useAuth   whether using auth.
     * @param authPass  base 64 encoded password for authorisation, in UTF-8.
     * @param authProto authorisation protocol, 
     * @param usePriv   whether using privacy / encryption.
     * @param privPass  base 64 encoded password for privacy, in UTF-8.
     * @param privProto privacy algorithm.
     */
    @JsonCreator
    public Config(
    @JsonProperty(VERSION_KEY) SnmpVersion version,
    @JsonProperty(USER_NAME_KEY) String userName, 
    @JsonProperty(USE_AUTH_KEY) boolean useAuth,
    @JsonProperty(AUTH_PASS_KEY) String authPass,
    @JsonProperty(AUTH_PROTO_KEY) SnmpAlgorithm authProto, 
    @JsonProperty(USE_PRIVACY_KEY) boolean usePriv, 
    @JsonProperty(PRIVACY_PASS_KEY) String privPass,
    @JsonProperty(PRIV_PROTO_KEY) SnmpAlgorithm privProto) {
        // JSON carries passwords already in base 64, hence encoded true. community and rwCommunity
        // are not creator parameters, so Jackson sets them through their annotated fields after
        // construction.
        this(version, userName, useAuth, authPass, authProto, usePriv, privPass, privProto, true);
    }
    
    /**
     * Simple constructor for SNMPv2c.
     * 
     * @param version       SNMP version.
     * @param community     read-only access community string.
     * @param rwCommunity   optional r/w access community string, may be <code>null</code>.
     */
    public Config(SnmpVersion version, String community, String rwCommunity) {
        this.version = version;
        this.community  = community;
        // A missing read-write community falls back to the read-only one, so v2c writes use the
        // same string unless another is given.
        this.rwCommunity = rwCommunity == null ? community : rwCommunity;
    }

    /**
     * Constructor retrieves parameters from <code>Preferences</code> where available.
     * 
     * @param preferences   non-<code>null</code> source of saved data.
     * @param defaults      used to fill in for missing parameters.
     */
    public Config(Preferences preferences, Config defaults) {
        // Settings are read from the "snmp" child node when it exists; otherwise keys are looked
        // up directly on the passed node.
        Preferences  prefs  = preferences;
        boolean  saved  = false;
        try {
            if (preferences.nodeExists(PREFERENCES_NODE_NAME)) {
                saved = true;
                prefs = preferences.node(PREFERENCES_NODE_NAME);
            }
        } catch (BackingStoreException ex) {
            // An unreadable store is treated like a missing child node: keys are read from the
            // passed node and rewritten at the end.
            saved = false;
            prefs = preferences;
        }
        try {
            String  versionName  = prefs.get(VERSION_KEY, null);
            if (versionName == null) {
                version = defaults.getVersion();
            } else {
                version = SnmpVersion.valueOf(versionName);
            }
        } catch (IllegalArgumentException ex) {
            // An unknown version name falls back to the default rather than failing.
            version = defaults.getVersion();
        }
        if (version == SnmpVersion.v2c) {
            community = prefs.get(COMMUNITY_KEY, defaults.getCommunity());
            rwCommunity = prefs.get(RW_COMMUNITY_KEY, defaults.rwCommunity);
            if (community == null) {
                rwCommunity = community;
            }
        } else if (version == SnmpVersion.v3) {
            userName = prefs.get(USER_NAME_KEY, defaults.getUserName());
            useAuth = prefs.getBoolean(USE_AUTH_KEY, defaults.isUseAuth());
            // Privacy is read only inside the auth branch, so without auth usePrivacy stays false.
            // This class never builds a privacy-without-auth setup.
            if (useAuth) {
                String  pass  = prefs.get(AUTH_PASS_KEY, null);
                if (pass != null) {
                    // decrypt turns the stored hex back into the base 64 form the field must hold.
                    // A missing value takes the defaults' field as is, which is already in that
                    // form.
                    authPass = decrypt(pass);
                } else {
                    authPass = defaults.authPass;
                }
                String  autProto  = prefs.get(AUTH_PROTO_KEY, null);
                if (autProto == null) {
                    authProto = defaults.getAuthProto();
                } else {
                    try {
                        authProto = SnmpAlgorithm.valueOf(autProto);
                    } catch (IllegalArgumentException ex) {
                        authProto = defaults.getAuthProto();
                    }
                }
                usePrivacy = prefs.getBoolean(USE_PRIVACY_KEY, defaults.isUsePrivacy());
                if (usePrivacy) {
                    String  privPass  = prefs.get(PRIVACY_PASS_KEY, null);
                    if (privPass != null) {
                        privacyPass = decrypt(privPass);
                    } else {
                        privacyPass = defaults.privacyPass;
                    }
                    String  privProt  = prefs.get(PRIV_PROTO_KEY, null);
                    if (privProt == null) {
                        privProto = defaults.getPrivProto();
                    } else {
                        try {
                            privProto = SnmpAlgorithm.valueOf(privProt);
                        } catch (IllegalArgumentException ex) {
                            privProto = defaults.getPrivProto();
                        }
                    }
                }
            }
        }
        
        // if we found no saved settings then keep defaults in case caller wants to use them
        if (! saved) {
            // Here prefs is the passed node itself. Its flat keys are removed and save writes the
            // loaded values into its "snmp" child, so the next load takes the child-node branch
            // above.
            removeSettings(prefs);
            save(prefs);
        }
    }
    
    /**
     * Constructor reads parameters from an XML element; an element with another name is ignored.
     * 
     * @param xml   source element.
     * @param xmlns namespace of the element and its children.
     * @throws IllegalNodeException if the element content is missing or invalid.
     */
    public Config(Element xml, Namespace xmlns) throws IllegalNodeException {
        // An element with another name leaves every field at its initial value, including a null
        // version.
        if (XmlUtil.isNamed(xml, ROOT_ELEMENT_NAME, xmlns)) {
            try {
                String  ver  = xml.getChildText(VERSION_KEY, xmlns);
                if (ver == null) {
                    throw new IllegalNodeException(ROOT_ELEMENT_NAME, ROOT_ELEMENT_NAME, xml.getQualifiedName(), "no snmp version: ");
                }
                version = SnmpVersion.valueOf(ver);
                if (SnmpVersion.v2c == version) {
                    community = xml.getChildText(COMMUNITY_KEY, xmlns);
                    rwCommunity = xml.getChildText(RW_COMMUNITY_KEY, xmlns);
                    if (rwCommunity == null) {
                        rwCommunity = community;
                    }
                } else if (SnmpVersion.v3 == version) {
                    userName = xml.getChildText(USER_NAME_KEY, xmlns);
                    // Boolean.parseBoolean reads a missing flag as false, so absent useAuth or
                    // usePrivacy elements turn those features off.
                    useAuth = Boolean.parseBoolean(xml.getChildText(USE_AUTH_KEY, xmlns));
                    if (useAuth) {
                        // Stored passwords are hex from encrypt; decrypt returns base 64 so the
                        // field keeps its form.
                        authPass = decrypt(xml.getChildText(AUTH_PASS_KEY, xmlns));
                        authProto = SnmpAlgorithm.valueOf(xml.getChildText(AUTH_PROTO_KEY, xmlns));
                        usePrivacy = Boolean.parseBoolean(xml.getChildText(USE_PRIVACY_KEY, xmlns));
                        if (usePrivacy) {
                            privacyPass = decrypt(xml.getChildText(PRIVACY_PASS_KEY, xmlns));
                            privProto = SnmpAlgorithm.valueOf(xml.getChildText(PRIV_PROTO_KEY, xmlns));
                        }
                    }
                } else {
                    throw new IllegalNodeException(ROOT_ELEMENT_NAME, 
                                                   ROOT_ELEMENT_NAME, 
                                                   xml.getQualifiedName(), "unsupported snmp version: " + version);
                }
            } catch (IllegalArgumentException ex) {
                // An unknown version or algorithm name passed to valueOf is reported as an invalid
                // node.
                throw new IllegalNodeException(ROOT_ELEMENT_NAME, 
                                               ROOT_ELEMENT_NAME, 
                                               xml.getQualifiedName(), "illegal parameter: " + ex);
            }
        }
    }
    
    /** 
     * Accessor returns read-only community string used by SNMPv2c. 
     * 
     * @return  read-only String based on <code>UTF 8</code>; may be <code>null</code>.
     */
    public final String getCommunity() {
        return community;
    }
    
    /**
     * Accessor returns read-write community string for SnMPv2c.
     * 
     * @return  read-write community string; may be <code>null</code>.
     */
    public final String getRwCommunity() {
        return rwCommunity;
    }

    /** 
     * Accessor returns <code>userName</code> for SNMPv3. 
     * 
     * @return  UTF 8 string; may be <code>null</code>.
     */
    public final String getUserName() {
        return userName;
    }
    
    /** 
     * Accessor returns <code>useAuth</code> flag for SNMPv3. 
     * 
     * @return  whether authorisation is in use.
     */
    public final boolean isUseAuth() {
        return useAuth;
    }
    
    /**
     * @return  authProto for v3; may be <code>null</code>.
     */
    public final SnmpAlgorithm getAuthProto() {
        return authProto;
    }
    
    /**
     * Retrieves auth password in UTf 8.
     * 
     * @return  string; may be <code>null</code>.
     */
    public final String getAuthPass() {
        // The field holds base 64 text; this returns the clear text.
        return Base64Codec.decodeBase64(authPass, CHARSET);
    }
    
    /** 
     * Accessor returns <code>usePrivacy</code> flag for SNMPv3. 
     * 
     * @return  usePrivacy for v3.
     */
    public final boolean isUsePrivacy() {
        return usePrivacy;
    }
    
    /**
     * @return  privProto for v3, may be <code>{@code null}</code>.
     */
    public final SnmpAlgorithm getPrivProto() {
        return privProto;
    }

    /**
     * Retrieves privacy password in UTf 8.
     * 
     * @return  string; may be <code>null</code>.
     */
    public final String getPrivacyPass() {
        return Base64Codec.decodeBase64(privacyPass, CHARSET);
    }
    
    /** 
     * Accessor returns Version used by instance. 
     * 
     * @return  Version value.
     */
    public final SnmpVersion getVersion() {
        return version;
    }
    
    /**
     * Synchronized because the one ENCRYPTER shares a single Cipher whose init and doFinal calls
     * must not interleave between threads. The input is base 64: its clear text is encrypted and
     * returned as hex. Blank input, or any failure, returns the input unchanged; this blank check
     * also keeps StringEncrypter from rejecting blanks.
     */
    private static final synchronized String encrypt(String source) {
        String  encrypted  = source;
        if (ENCRYPTER != null && source != null && source.trim().length() > 0) {
            try {
                encrypted = ENCRYPTER.encrypt(Base64Codec.decodeBase64(source, CHARSET));
            } catch (CryptoException ex) {
                LOGGER.fine("SnmpParams.encypt: " + ex);
            }
        }
        return encrypted;
    }

    /**
     * Inverse of encrypt: takes hex and returns base 64 of the clear text. Blank input, or any
     * failure, returns the input as is.
     */
    private static final synchronized String decrypt(String source) {
        String  decrypted  = source;
        if (ENCRYPTER != null && source != null && source.trim().length() > 0) {
            try {
                decrypted = Base64Codec.encodeBase64(ENCRYPTER.decrypt(source), CHARSET);
            } catch (CryptoException ex) {
                LOGGER.fine("SnmpParams.decrypt: " + ex);
            }
        }
        return decrypted;
    }
   
    /**
     * Factory method returns preconfigured SNMP session.
     * 
     * @return  ready-to-use SNMP session.
     * 
     * @throws IOException if the transport cannot be created or started.
     * @throws IllegalArgumentException if SNMPv3 auth or privacy is enabled without a protocol.
     */
    public final Snmp createSnmp() throws IOException, IllegalArgumentException {
        DefaultUdpTransportMapping  transport = new DefaultUdpTransportMapping();
        Snmp  snmp  = new Snmp(transport);
        if (version == SnmpVersion.v3) {
            // Checked first because the UsmUser arguments below call getOid on these protocols.
            if (useAuth && authProto == null) {
                throw new IllegalArgumentException("SNMPv3 authorisation cannot be null");
            }
            if (usePrivacy && privProto == null) {
                throw new IllegalArgumentException("SNMPv3 privacy cannot be null");
            }
            // The USM is registered in the process-wide SecurityModels instance, not just in this
            // session.
            USM  usm  = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
            SecurityModels.getInstance().addSecurityModel(usm);
            // The user is keyed by userName, which createTarget sets as the target's security
            // name. Auth and privacy parts are null when their flag is off.
            snmp.getUSM().addUser(
                    new OctetString(userName),
                    new UsmUser(
                    new OctetString(userName), 
                    useAuth ? authProto.getOid() : null,
                    useAuth ? new OctetString(getAuthPass()) : null,
                    usePrivacy ? privProto.getOid() : null,
                    usePrivacy ? new OctetString(getPrivacyPass()) : null));
        }
        // Listening starts only after the session and user are fully set up.
        transport.listen();
        return snmp;
    }

    /**
     * Initialises a new target for a specified agent address
     * matching the current session.
     * 
     * @param address   non-<code>null</code> address of peer to target.
     * @param writable  whether the SNMPv2c read-write community is used instead of the read-only one.
     */
    public final Target createTarget(NetworkAddress address, boolean writable) {
        Target  target  = null;
        // Only v2c uses the writable flag; v3 targets always use the single configured user.
        switch (version) {
        case v2c:
            CommunityTarget  c2Target  = new CommunityTarget();
            c2Target.setVersion(SnmpConstants.version2c);
            if (writable) {
                c2Target.setCommunity(new OctetString(rwCommunity));
            } else {
                c2Target.setCommunity(new OctetString(community));
            }
            target = c2Target;
            break;
        case v3:
            UserTarget  c3Target  = new UserTarget();
            c3Target.setVersion(SnmpConstants.version3);
            if (useAuth) {
                // Privacy is applied only together with auth, matching how settings are loaded.
                c3Target.setSecurityLevel(usePrivacy ? SecurityLevel.AUTH_PRIV : SecurityLevel.AUTH_NOPRIV);
            } else {
                c3Target.setSecurityLevel(SecurityLevel.NOAUTH_NOPRIV);
            }
            c3Target.setSecurityName(new OctetString(userName));
            target = c3Target;
            break;
        default:
            break;
        }
        
        // set shared attributes of target
        if (target != null) {
            // UdpAddress parses "host/port" text, so address.toString() must give a bare host. The
            // port is the standard agent port 161, giving for example "host/161".
            target.setAddress(new UdpAddress(address.toString() + "/" + SnmpConstants.DEFAULT_COMMAND_RESPONDER_PORT));
            target.setRetries(DEFAULT_RETRIES);
            target.setTimeout(TIMEOUT);
        }
        return target;
    }
    
    /**
     * Saves non-transient attributes to persistent storage passed as param.
     * This implementation saves settings in a subtree of the passed node.
     * 
     * @param saveNode  non-<code>null</code> node in persistent store.
     */
    public synchronized void save(Preferences saveNode) {
        // Settings go into the "snmp" child node, which the preferences constructor reads first.
        // Clearing it first stops keys from the other version lingering.
        Preferences  node  = saveNode.node(PREFERENCES_NODE_NAME);
        removeSettings(node);
        node.put(VERSION_KEY, version.name());
        if (SnmpVersion.v2c == version) {
            node.put(COMMUNITY_KEY, community);
            if (rwCommunity != null) {
                node.put(RW_COMMUNITY_KEY, rwCommunity);
            }
        } else if (SnmpVersion.v3 == version) {
            if (userName != null) {
                node.put(USER_NAME_KEY, userName);
            }
            node.putBoolean(USE_AUTH_KEY, useAuth);
            if (useAuth) {
                // Blank passwords are not written, so a later load falls back to the defaults'
                // password.
                if (authPass != null && authPass.trim().length() > 0) {
                    node.put(AUTH_PASS_KEY, encrypt(authPass));
                }
                node.put(AUTH_PROTO_KEY, authProto.name());
                if (usePrivacy) {
                    if (privacyPass != null && privacyPass.trim().length() > 0) {
                        node.put(PRIVACY_PASS_KEY, encrypt(privacyPass));
                    }
                    node.put(PRIV_PROTO_KEY, privProto.name());
                }
            }
            // Written even when auth is off, although loading ignores it in that case.
            node.putBoolean(USE_PRIVACY_KEY, usePrivacy);
        }
    }
    
    /**
     * Removes any and all settings saved in a <code>Preferences</code>, 
     * without actually removing the node.
     * 
     * @param prefs 
     */
    public void removeSettings(Preferences prefs) {
        // Removes only this class's keys; any child nodes of prefs remain.
        prefs.remove(AUTH_PASS_KEY);
        prefs.remove(AUTH_PROTO_KEY);
        prefs.remove(COMMUNITY_KEY);
        prefs.remove(PRIVACY_PASS_KEY);
        prefs.remove(PRIV_PROTO_KEY);
        prefs.remove(RW_COMMUNITY_KEY);
        prefs.remove(USE_AUTH_KEY);
        prefs.remove(USE_PRIVACY_KEY);
        prefs.remove(USER_NAME_KEY);
        prefs.remove(VERSION_KEY);
    }
    
    /**
     * Clears keys stored directly on prefs and in the "snmp" child, removes that child, then
     * flushes so the removal reaches the backing store.
     */
    public void cleanUpSavedSettings(Preferences prefs) {
        // clear out settings not in a sub node
        removeSettings(prefs);
        
        // clear out settings in our node then remove it
        try {
            Preferences  node  = prefs.node(PREFERENCES_NODE_NAME);
            removeSettings(node);
            node.removeNode();
            prefs.flush();
        } catch (BackingStoreException ex) {
            LOGGER.warning("SnmpParams.cleanUpSavedSettings: exception removing snmp parameters: " + ex);
        }
    }
    
    /**
     * Removes any saved settings from preferences.
     * 
     * @param prefs non-<code>null</code> preferences root node.
     * @throws BackingStoreException
     */
    public synchronized void removeSavedNode(Preferences prefs) throws BackingStoreException {
        // node() creates the child if it is missing, so this also succeeds when nothing was saved.
        // No flush is done here.
        prefs.node(PREFERENCES_NODE_NAME).removeNode();
    }
    
    /**
     * Produces the layout the XML constructor reads, with passwords as hex from encrypt. A null
     * rwCommunity is omitted and reads back as the read-only community.
     */
    public Element toElement(Namespace xmlns) {
        Element  element  = new Element(ROOT_ELEMENT_NAME, xmlns);
        element.addContent(new Element(VERSION_KEY, xmlns).setText(version.name()));

        if (SnmpVersion.v2c == version) {
            element.addContent(new Element(COMMUNITY_KEY, xmlns).setText(community));
            if (rwCommunity != null) {
                element.addContent(new Element(RW_COMMUNITY_KEY, xmlns).setText(rwCommunity));
            }
        } else if (SnmpVersion.v3 == version) {
            element.addContent(new Element(USER_NAME_KEY, xmlns).setText(userName));
            element.addContent(new Element(USE_AUTH_KEY, xmlns).setText(Boolean.toString(useAuth)));
            element.addContent(new Element(USE_PRIVACY_KEY, xmlns).setText(Boolean.toString(usePrivacy)));
            if (useAuth) {
                if (authPass != null && authPass.trim().length() > 0) {
                    element.addContent(new Element(AUTH_PASS_KEY, xmlns).setText(encrypt(authPass)));
                }
                element.addContent(new Element(AUTH_PROTO_KEY, xmlns).setText(authProto.name()));
                if (usePrivacy) {
                    if (privacyPass != null && privacyPass.trim().length() > 0) {
                        element.addContent(new Element(PRIVACY_PASS_KEY, xmlns).setText(encrypt(privacyPass)));
                    }
                    element.addContent(new Element(PRIV_PROTO_KEY, xmlns).setText(privProto.name()));
                }
            }
        }
        
        
        return element;
    }
    
    /**
     * True when both sides contribute equal values, or when neither side contributes. For example,
     * two v3 configs with useAuth false match whatever passwords they hold.
     */
    private static boolean optionalEquals(boolean thisContributes, Object thisValue, boolean thatContributes, Object thatValue) {
        return (thisContributes ? (thatContributes && thisValue.equals(thatValue)) : ! thatContributes);
    }
    
    @Override
    public int hashCode() {
        // Uses only fields that equals compares under the same conditions, so equal instances hash
        // alike. Passwords are hashed in their base 64 form.
        switch (version) {
        case v2c:
            return version.hashCode() ^ community.hashCode() ^ rwCommunity.hashCode();
        case v3:
            return version.hashCode() ^ (userName != null ? userName.hashCode() : 0) ^ (useAuth ? authPass.hashCode() : 0);
        default:
            return 0;
        }
    }
    
    @Override
    public boolean equals(Object other) {
        // instances must have same version & other props
        boolean  equal  = false;
        if (other instanceof Config) {
            Config thatParms = (Config)other;
            // && binds tighter than ||, so this reads: same version, and either the v2c comparison
            // or the v3 comparison holds.
            equal = version == thatParms.getVersion() && 
                    (version == SnmpVersion.v2c && community.equals(thatParms.community) &&
                            rwCommunity.equals(thatParms.rwCommunity) ||
                       (version == SnmpVersion.v3 && 
                        optionalEquals(userName != null, userName, thatParms.userName != null, thatParms.userName) &&
                        optionalEquals(useAuth, authPass, thatParms.useAuth, thatParms.authPass) &&
                        optionalEquals(useAuth, authProto, thatParms.useAuth, thatParms.authProto) &&
                        optionalEquals(usePrivacy, privacyPass, thatParms.usePrivacy, thatParms.privacyPass) &&
                        optionalEquals(usePrivacy, privProto, thatParms.usePrivacy, thatParms.privProto)));
        }
        return equal;
    }

    /**
     * Builds human eye friendly description.
     * 
     * @param result    non-<code>null</code> until where we render character data.
     * @return  same <code>StringBuilder</code> passed as parm.
     */
    public StringBuilder appendDescription(StringBuilder result) {
        result.append(ROOT_ELEMENT_NAME + " {\n").append("    version = " + version);
        if (version == SnmpVersion.v2c) {
            result.append("\n  rCommunity = ").append(community).append("\n  rwCommunity = ").append(this.rwCommunity);
        } else if (version == SnmpVersion.v3) {
            // Passwords are never rendered, only a fixed mask.
            result.append("\n  userName = ").append(userName)
                  .append("\n  useAuth = ").append(useAuth)
                  .append("\n  authPass = ").append("****")
                  .append("\n  authProto = ").append(authProto)
                  .append("\n  usePrivacy = ").append(usePrivacy)
                  .append("\n  privacyPass = ").append("****")
                  .append("\n  privacyProto = ").append(privProto);
        }
        result.append("}");
        return result;
    }

    @Override
    public String toString() {
        return appendDescription(new StringBuilder(BUFFER_SIZE)).toString();
    }
    
    
    
    /**
     * Simple encrypter to protect sensitive data in local storage.
     * This class will encrypt a string for storage then later
     * decrypt it to retrieve the string again.  The implementation uses
     * DES (Data Encryption Standard) with a hard coded passphrase which really
     * ought to be stored elsewhere so is not open to easy attack.
     */
    static class StringEncrypter {
        
        /** Name of algorithm used for encoding. */
        private static final String  ALGORITHM  = "DES";
        
        /** Literal for passphrase used to generate key. */
        private static final String  PASSPHRASE  = "CHANGE_ME_ENCRYPTION_PASSPHRASE";
         
        /** Character set used for text decoding. */
        private static final Charset CHARSET  = Charset.forName( "UTF8" );
        
        /**
         * The key is rebuilt from this spec on every call. DESKeySpec needs at least 8 bytes of
         * key material and uses only the first 8.
         */
        private KeySpec keySpec;
        
        private SecretKeyFactory keyFactory;
        
        /**
         * One Cipher is reused for both directions, with init resetting its mode on each call. It
         * is not thread-safe, which is why the outer encrypt and decrypt are synchronized.
         */
        private Cipher cipher;
         
        /**
         * Constructor uses the hard coded passphase to prepare for encryption
         * and decryption.
         * 
         * @throws CryptoException
         */
        StringEncrypter() throws CryptoException {
            try {
                byte[] keyAsBytes = PASSPHRASE.getBytes( CHARSET );
                keySpec = new DESKeySpec(keyAsBytes);
                keyFactory = SecretKeyFactory.getInstance(ALGORITHM);
                cipher = Cipher.getInstance(ALGORITHM);
            } catch (Exception ex) {
                throw new CryptoException(ex);
            }
         }
        
        /**
         * Encrypts a non-<code>null</code> string.
         * 
         * @param unencryptedString non-<code>null</code> to encrypt.
         * @return  encrypted value.
         * @throws CryptoException if there is any problem with the encryption.
         */
        String encrypt(String unencryptedString) throws CryptoException {
            // Blank input is rejected here; the outer wrappers check for it before calling.
            if (unencryptedString == null || unencryptedString.trim().length() == 0) {
                throw new IllegalArgumentException("SnmpParams.StringEncrypter.encrypt: unencrypted string was null or empty");
            }
            try {
                SecretKey key  = keyFactory.generateSecret(keySpec);
                cipher.init(Cipher.ENCRYPT_MODE, key);
                byte[] cleartext  = unencryptedString.getBytes(CHARSET);
                byte[] ciphertext = cipher.doFinal(cleartext);
                // Hex output: n ciphertext bytes become 2n characters.
                return HexCodec.toHex(ciphertext);
            } catch (Exception ex) {
                throw new CryptoException(ex);
            }
        }

        /**
         * Decrypts an encrypted string.
         * 
         * @param encryptedString   non-<code>null</code> string in hex.
         * @return  decrypted value.
         * @throws CryptoException
         */
        public String decrypt(String encryptedString) throws CryptoException {
            if (encryptedString == null || encryptedString.trim().length() <= 0) {
                throw new IllegalArgumentException("SnmpParams.StringEncrypter.decrypt:encrypted string was null or empty");
            }
            try {
                SecretKey key = keyFactory.generateSecret(keySpec);
                cipher.init(Cipher.DECRYPT_MODE, key);
                // Input must be hex as produced by encrypt. Here cleartext holds the encrypted
                // bytes and ciphertext the decrypted ones.
                byte[] cleartext = HexCodec.fromHex(encryptedString);
                byte[] ciphertext = cipher.doFinal(cleartext);
                return bytesToString(ciphertext);
            } catch (Exception ex) {
                throw new CryptoException( ex );
            }
        }

        private static String bytesToString(byte[] bytes) {
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                stringBuffer.append((char) bytes[i]);
            }
            return stringBuffer.toString();
        }
    }
    
    /** 
     * Models an checked exception thrown to indicate problem with encryption.
     */
    static class CryptoException extends Exception {
        private static final long serialVersionUID  = 1L;
        
        /**
         * Wraps the underlying JCE or codec failure as the cause.
         */
        public CryptoException(Throwable cause) {
            super(cause);
        }
    }
}
