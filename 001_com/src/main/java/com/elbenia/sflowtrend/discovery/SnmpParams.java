/*
 * Holds one device's SNMP credentials, either a v2c read and read-write community pair or a v3
 * user with optional authentication and privacy, and turns them into SNMP4J targets. Values come
 * in through constructors from plain arguments, JSON, Java Preferences or a JDOM element, and go
 * back out through save and toXml. getAuthPass and getPrivacyPass decode the password fields from
 * Base64, so those fields hold the Base64 form; on the way to Preferences or XML that form is
 * DES-encrypted to hex by the shared encrypter, and decrypted back on load. For v3, createTarget
 * discovers and sets the engine ID, and configureUsm reads it from the target to register the
 * localized user in the session's USM.
 */
package com.elbenia.sflowtrend.discovery;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.support.Base64Codec;
import com.elbenia.sflowtrend.support.HexCodec;
import com.elbenia.sflowtrend.support.IllegalNodeException;
import com.elbenia.sflowtrend.support.XmlUtil;

import java.nio.charset.Charset;
import java.security.spec.KeySpec;
import java.util.ArrayList;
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
import org.snmp4j.security.AuthHMAC128SHA224;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC256SHA384;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.nonstandard.PrivAES192With3DESKeyExtension;
import org.snmp4j.security.nonstandard.PrivAES256With3DESKeyExtension;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;

/**
 * Support for storing SNMP credentials and generating Targets.
 *  
 */
public class SnmpParams {
	/**
	 * Each constant pairs an SNMP4J protocol OID with flags telling whether it is an
	 * authentication or a privacy protocol; the constant name is what save and toXml store, and
	 * valueOf reads it back.
	 */
	public enum SecurityProto {
		sha1(AuthSHA.ID,true,false),
		sha224(AuthHMAC128SHA224.ID,true,false),
		sha256(AuthHMAC192SHA256.ID,true,false),
		sha384(AuthHMAC256SHA384.ID,true,false),
		sha512(AuthHMAC384SHA512.ID,true,false),
		md5(AuthMD5.ID,true,false),
		des(PrivDES.ID,false,true),
		aes128(PrivAES128.ID,false,true),
		aes192(PrivAES192.ID,false,true),
		aes192with3DES(PrivAES192With3DESKeyExtension.ID,false,true),
		aes256(PrivAES256.ID,false,true),
		aes256with3DES(PrivAES256With3DESKeyExtension.ID,false,true);
		private final OID oid;
		private final boolean authFlag;
		private final boolean privacyFlag;
		SecurityProto(OID oid, boolean auth,boolean privacy) {
			this.oid = oid;
			this.authFlag = auth;
			this.privacyFlag = privacy;
		}
		/**
		 * Collects, in declaration order, the constants whose flags match both arguments exactly;
		 * authProtos yields the six constants sha1 to md5 and privacyProtos the six from des to
		 * aes256with3DES.
		 */
		private static SecurityProto[] filterProtos(boolean auth, boolean priv) {
			ArrayList<SecurityProto> list = new ArrayList<>();
			for (SecurityProto v : values()) 
				if (v.authFlag == auth && v.privacyFlag == priv)
					list.add(v);
			SecurityProto[] ret = new SecurityProto[list.size()];
			list.toArray(ret);
			return ret;
		}
		public static SecurityProto[] authProtos( ) {
			return filterProtos(true,false);
		}
		public static SecurityProto[] privacyProtos() {
			return filterProtos(false,true);
		}
		OID getOid() { return oid; }
	} 
	public enum SnmpVersion {v2c, v3};
	
	static {
		// make sure our protocols are supported
		SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthSHA());
		// Registering in the SecurityProtocols singleton lets passwordToKey and the USM resolve
		// each authentication OID used by SecurityProto; the two privacy protocols with 3DES key
		// extension are added the same way below.
		SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthHMAC128SHA224());
		SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthHMAC192SHA256());
		SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthHMAC256SHA384());
		SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthHMAC384SHA512());
		SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthMD5());
		SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES256With3DESKeyExtension());
		SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES192With3DESKeyExtension());
	}
	
	/**
	 * Create default SnmpParams used to guess the better default
	 * @param parent preferences
	 * @return preferred default
	 */
	public static final SnmpParams defaultParams(Preferences parent) {
		// The inner v2c default, with community public and a null rw community, ends up with
		// public for both and is consulted only where the stored preferences lack a value.
		return new SnmpParams(parent,new SnmpParams(SnmpVersion.v2c,"public",null));
	}
	/**
	 * return true if saved parameters exist
	 * @param parent the preferences to check
	 * @return true if SNMP parameters were found for these preferences
	 */
	public static final boolean hasSavedParams(Preferences parent) {
		// Looks up the version key on the given node itself, without descending into a child node.
		return parent.get(VERSION_KEY,null) != null;
	}
    /**
     * When encrypt is false the passwords are plain text and are Base64-encoded here; when true
     * they are stored as given, so they must already be the Base64 text the getters decode.
     * Community fields keep their empty-string initializers.
     */
    public SnmpParams(SnmpVersion version, String userName, boolean useAuth, String authPassword, SecurityProto authProto, boolean usePrivacy, String privacyPassword, SecurityProto privacyProto, boolean encrypt) {
        this.version = version;
        this.userName = userName;
        this.useAuth = useAuth;
        if (!encrypt) {
        	authPassword = Base64Codec.encodeBase64(authPassword, UTF8);
        	privacyPassword = Base64Codec.encodeBase64(privacyPassword, UTF8);
        }
        this.authPass = authPassword;
        this.privacyPass = privacyPassword;
        this.authProto = authProto;
        this.usePrivacy = usePrivacy;
        this.privProto = privacyProto;
    }
    /**
     * Jackson builds instances through this constructor with encrypt set to true, so password
     * properties are taken in their stored Base64 form without further encoding.
     */
    @JsonCreator
    public SnmpParams(@JsonProperty(VERSION_KEY) SnmpVersion version, @JsonProperty(USER_NAME_KEY) String userName, 
    		@JsonProperty(USE_AUTH_KEY) boolean useAuth, @JsonProperty(AUTH_PASS_KEY) String authPassword, 
    		@JsonProperty(AUTH_PROTO_KEY)SecurityProto authProto, @JsonProperty(USE_PRIVACY_KEY) boolean usePrivacy, 
    		@JsonProperty(PRIVACY_PASS_KEY) String privacyPassword, @JsonProperty(PRIV_PROTO_KEY) SecurityProto privacyProto) {
    	this(version,userName,useAuth,authPassword,authProto,usePrivacy,privacyPassword,privacyProto,true);
    }
    
    /**
     * A null rwCommunity falls back to the read community, so read-write requests use the same
     * community unless a separate one is given.
     */
    public SnmpParams(SnmpVersion version, String community, String rwCommunity) {
        this.version = version;
        this.community = community;
        this.rwCommunity = rwCommunity != null ? rwCommunity : community;
    }

    /**
     * Reads from the snmp child node when it exists, otherwise from the keys on parent itself;
     * each missing or unparsable value falls back to the matching value in defaults.
     */
    public SnmpParams(Preferences parent, SnmpParams defaults) {
    	Preferences params = parent;
    	boolean hasSnmpNode = false;
    	try {
    		if (parent.nodeExists(NODE_NAME)) {
    			params = parent.node(NODE_NAME);
    			hasSnmpNode = true;
    		}
    	} catch (BackingStoreException ex) {
    		// A failing backing store is treated like a missing child node, so values are read
    		// from parent and then rewritten into the child below.
    		hasSnmpNode = false;
    		params = parent;
    	}
    	String s = null;
       	try {
    		s = params.get(VERSION_KEY, null);
    		if (s == null)
    			version = defaults.getVersion();
    		else
    			version = SnmpVersion.valueOf(s);
    	} catch (IllegalArgumentException ex) { version = defaults.getVersion(); }
    	// Only the fields of the chosen version are loaded; the rest keep their field
    	// initializers.
    	if (version == SnmpVersion.v2c) {
	    	community = params.get(COMMUNITY_KEY, defaults.getCommunity());
	    	rwCommunity = params.get(RW_COMMUNITY_KEY, defaults.rwCommunity);
	    	if (rwCommunity == null)
	    		rwCommunity = community; // rw same as ro
    	} else if (version == SnmpVersion.v3) {
    		userName = params.get(USER_NAME_KEY, defaults.getUserName());
    		useAuth = params.getBoolean(USE_AUTH_KEY, defaults.isUseAuth());
    		if (useAuth) {
    			// Stored passwords are hex cipher text, so decryptPass turns them back into the
    			// Base64 form; defaults already hold that form and are copied directly.
    			s = params.get(AUTH_PASS_KEY, null);
    			if (s != null)
    				authPass = decryptPass(s);
    			else
    				authPass = defaults.authPass;
    	    	s = params.get(AUTH_PROTO_KEY, null);
    	    	if (s == null)
    	    		authProto = defaults.getAuthProto();
    	    	else {
    	    		try {
    	    			authProto = SecurityProto.valueOf(s); 
    	    		} catch (IllegalArgumentException ex) { authProto = defaults.getAuthProto(); }
    			}
    			// Privacy password and protocol are read only when authentication is on, matching
    			// save, which writes those two keys only inside its useAuth branch.
    			usePrivacy = params.getBoolean(USE_PRIVACY_KEY, defaults.isUsePrivacy());
    			if (usePrivacy) {
        			s = params.get(PRIVACY_PASS_KEY, null);
        			if (s != null)
        				privacyPass = decryptPass(s);
        			else
        				privacyPass = defaults.privacyPass;
        	    	s = params.get(PRIV_PROTO_KEY, null);
        	    	if (s == null)
        	    		privProto = defaults.getPrivProto();
        	    	else {
        	    		try {
        	    			privProto = SecurityProto.valueOf(s); 
        	    		} catch (IllegalArgumentException ex) { privProto = defaults.getPrivProto(); }
        			}
    			}
    		}
    	}
    	// When values came from parent directly, those keys are removed there and written again
    	// into the snmp child node by save, so later loads find the child node.
    	if (!hasSnmpNode) {
    		clearSaved(params);
    		save(params);
    	}
    }
    
    /**
     * Parses the element written by toXml. If the element has a different name nothing is read and
     * version stays null; a missing version or an unknown version or protocol name is reported as
     * IllegalNodeException.
     */
    public SnmpParams(Element element, Namespace nameSpace) throws IllegalNodeException {
    	if (XmlUtil.isNamed(element, ELEMENT_NAME, nameSpace)) {
    		try {
    			String s = element.getChildText(VERSION_KEY, nameSpace);
    			if (s == null)
        			throw new IllegalNodeException(ELEMENT_NAME,ELEMENT_NAME,element.getQualifiedName(),"no snmp version: ");
    			version = SnmpVersion.valueOf(s);
    			if (SnmpVersion.v2c == version) {
            		community = element.getChildText(COMMUNITY_KEY, nameSpace);
            		rwCommunity = element.getChildText(RW_COMMUNITY_KEY, nameSpace);
            		if (rwCommunity == null)
            			rwCommunity = community;
    			} else if (SnmpVersion.v3 == version) {
    				userName = element.getChildText(USER_NAME_KEY, nameSpace);
    				// Boolean.parseBoolean yields false for a missing child, so an absent flag
    				// turns authentication or privacy off.
    				useAuth = Boolean.parseBoolean(element.getChildText(USE_AUTH_KEY, nameSpace));
    				if (useAuth) {
    					// decryptPass passes null or blank text through unchanged, so a missing
    					// password element leaves the field null.
    					authPass = decryptPass(element.getChildText(AUTH_PASS_KEY, nameSpace));
    	    			authProto = SecurityProto.valueOf(element.getChildText(AUTH_PROTO_KEY, nameSpace));
    	    			usePrivacy = Boolean.parseBoolean(element.getChildText(USE_PRIVACY_KEY, nameSpace));
    	    			if (usePrivacy) {
    	    				privacyPass = decryptPass(element.getChildText(PRIVACY_PASS_KEY, nameSpace));
    	    				privProto = SecurityProto.valueOf(element.getChildText(PRIV_PROTO_KEY, nameSpace));
    	    			}
    				}
    			} else
        			throw new IllegalNodeException(ELEMENT_NAME,ELEMENT_NAME,element.getQualifiedName(),"unsupported snmp version: " + version);
    			
    		} catch (IllegalArgumentException ex) {
    			throw new IllegalNodeException(ELEMENT_NAME,ELEMENT_NAME,element.getQualifiedName(),"illegal parameter: " + ex);
    		}
    	}
    }
    
	public final String getCommunity() { return community; }
	public final String getRwCommunity() { return rwCommunity; }

	public final String getUserName() { return userName; }
	public final boolean isUseAuth() { return useAuth; }
	public final SecurityProto getAuthProto() { return authProto; }
	/**
	 * Returns the decoded plain password, the form passwordToKey needs when configureUsm builds
	 * keys.
	 */
	public final String getAuthPass() { return Base64Codec.decodeBase64(authPass, UTF8); }
	public final boolean isUsePrivacy() { return usePrivacy; }
	public final SecurityProto getPrivProto() { return privProto; }
	public final String getPrivacyPass() { return Base64Codec.decodeBase64(privacyPass, UTF8); }
	
	public final SnmpVersion getVersion() { return version; }
    
    /**
     * encrypt an encoded password
     * @param plain encoded password
     * @return cipher text
     */
    private static final synchronized String encryptPass(String plain) {
    	// Blank input, a missing encrypter or a failed encryption all return the input unchanged,
    	// so the saved value may then be Base64 text rather than hex. Example: the Base64 of
    	// secret is decoded to secret, DES-encrypted and hex-encoded. Synchronized because encrypt
    	// and decrypt share one Cipher instance.
    	String ret = plain;
    	if (encrypter != null && plain != null && plain.trim().length() > 0)
    		try {
    			ret = encrypter.encrypt(Base64Codec.decodeBase64(plain, UTF8));
    		} catch (SnmpParamsException ex) {
    			logger.fine("SnmpParams.encypt: " + ex);
    		}
    	return ret;
    }
    
    /**
     * decrypt a cipher text string
     * @param cipherText to decode
     * @return encoded password
     */
    private static final synchronized String decryptPass(String cipherText) {
    	// Inverse of encryptPass: hex cipher text becomes plain text and is re-encoded to Base64;
    	// blank input, no encrypter or a decryption failure return the input as is.
    	String ret = cipherText;
    	if (encrypter != null && cipherText != null && cipherText.trim().length() > 0)
    		try {
    			ret = Base64Codec.encodeBase64(encrypter.decrypt(cipherText),UTF8);
    		} catch (SnmpParamsException ex) {
    			logger.fine("SnmpParams.decrypt: " + ex);
    		}
    	return ret;
    }
    
    /**
     * configure User Security Model, requires SNMPv3
     * @param snmp session
     * @param newTarget target to be used
     * @param oldTarget old Target to be replaced
     */
    public final void configureUsm(Snmp snmp, Target<UdpAddress> newTarget, Target<UdpAddress> oldTarget) throws IllegalArgumentException {
    	// Without a session there is no USM to update.
    	if (snmp == null)
    		return;
		// Moving a target from v3 to another version only removes the old user, keyed by its
		// security name and engine ID, and adds none.
		if (oldTarget != null && oldTarget.getVersion() == 3 && newTarget.getVersion() != 3) {
			UserTarget uTarget = (UserTarget)oldTarget;
			snmp.getUSM().removeAllUsers(uTarget.getSecurityName(), new OctetString(uTarget.getAuthoritativeEngineID()));
			return;
		} else if (newTarget.getVersion() == 3) {
			// The engine ID must already be on the new target, as createTarget sets it after
			// discovery; both keys are localized to it.
			byte[] engineId = ((UserTarget) newTarget).getAuthoritativeEngineID();
			// sanity check, can't have auth or priv without protocols
			if (useAuth && authProto == null)
				throw new IllegalArgumentException("SNMPv3 authorisation cannot be null");
			if (usePrivacy && privProto == null)
				throw new IllegalArgumentException("SNMPv3 privacy cannot be null");
			// if all is valid, configure the USM
			SecurityProtocols securityProtocols = SecurityProtocols.getInstance();
			byte[] aKey = null, pKey = null;
			if (useAuth)
				aKey = securityProtocols.passwordToKey(authProto.getOid(), new OctetString(getAuthPass()), engineId);
			// The privacy key is localized with the authentication protocol's hash, which is why
			// authProto's OID is passed alongside privProto's.
			if (usePrivacy)
				pKey = securityProtocols.passwordToKey(privProto.getOid(), authProto.getOid(), new OctetString(getPrivacyPass()), engineId);
			// Users of a previous v3 target are dropped first so keys for that name and engine ID
			// do not stay registered next to the new ones.
			if (oldTarget != null && oldTarget.getVersion() == 3) {
				UserTarget uTarget = (UserTarget)oldTarget;
				snmp.getUSM().removeAllUsers(uTarget.getSecurityName(), new OctetString(uTarget.getAuthoritativeEngineID()));
			}
			// A protocol passed as null registers the user without that security service, matching
			// the security level createTarget chose.
			snmp.getUSM().addLocalizedUser(
					engineId, 
					new OctetString(userName), 
					useAuth ? authProto.getOid() : null, aKey, 
					usePrivacy ? privProto.getOid() : null, pKey);
		}
    }
    
    /**
     * Get a Target iff the Device Address complies with the required SNMP Version otherwise
     * return null
     * @param address device address
     * @param readWrite true if RW access is required
     * @param snmp to allow for engine discovery
     * @return Target iff the Address complies with the required SNMP version
     */
    public final Target<UdpAddress> createTarget(NetworkAddress address, boolean readWrite, Snmp snmp) throws EngineIdException {
    	Target<UdpAddress> target = null;
    	// Agents are always addressed on UDP port 161, in SNMP4J's host/port text form.
    	UdpAddress ua = new UdpAddress(address.toString() + "/161");
    	switch(version) {
    	case v2c:
    		CommunityTarget ct = new CommunityTarget();
    		// SNMP4J numbers SNMPv2c as version 1; readWrite picks which community is sent.
    		ct.setVersion(1);
    		ct.setCommunity(new OctetString(readWrite ? rwCommunity : community));
    		target = ct;
    		break;
    	case v3:
    		UserTarget ut = new UserTarget();
    		ut.setVersion(3);
    		// Levels 1, 2 and 3 are SNMP4J's noAuthNoPriv, authNoPriv and authPriv; privacy counts
    		// only when authentication is also on.
    		if (useAuth)
    			ut.setSecurityLevel( usePrivacy ? 3 : 2);
    		else
    			ut.setSecurityLevel(1);
    		ut.setSecurityName(new OctetString(userName));
    		// Discovery queries the agent and waits up to timeout; a null result ends creation
    		// with EngineIdException, so no v3 target is returned without an engine ID.
    		byte[] engineId = snmp.discoverAuthoritativeEngineID(ua, timeout);
    		if (engineId == null) {
    			ut.setAddress(ua);
    			throw new EngineIdException(ELEMENT_NAME,"createTarget",ua);
    		}
    		ut.setAuthoritativeEngineID(engineId);
    		target = ut;
    		break;
    	}
    	// Address, RETRIES and the configured timeout apply to both target kinds.
    	if (target != null) {
	    	target.setAddress(ua);
	    	target.setRetries(RETRIES);
	    	target.setTimeout(timeout);
    	}
    	return target;
    }
    
    /**
     * Writes into the snmp child node, not into parent itself, clearing it first so keys of a
     * previous version or of disabled features do not remain; nothing here flushes the store.
     */
    public synchronized void save(Preferences parent) {
    	Preferences params = parent.node(NODE_NAME);
    	clearSaved(params);
    	params.put(VERSION_KEY, version.name());
   		if (SnmpVersion.v2c == version) {
   			params.put(COMMUNITY_KEY,community);
   			if (rwCommunity != null)
   				params.put(RW_COMMUNITY_KEY, rwCommunity);
   		}
    	if (SnmpVersion.v3 == version) {
	    	if (userName != null)
	    		params.put(USER_NAME_KEY, userName);
	    	params.putBoolean(USE_AUTH_KEY, useAuth);
	    	if (useAuth) {
	    		// only encrypt and store a non-empty password
	    		if (authPass != null && authPass.trim().length() > 0)
	    			params.put(AUTH_PASS_KEY,encryptPass(authPass));
	    		// Protocol names are stored even when no password is, so a later load can still
	    		// restore them.
	    		params.put(AUTH_PROTO_KEY, authProto.name());
	        	if (usePrivacy) {
		    		// only encrypt and store a non-empty password
	        		if (privacyPass != null && privacyPass.trim().length() > 0)
	        			params.put(PRIVACY_PASS_KEY,encryptPass(privacyPass));
	        		params.put(PRIV_PROTO_KEY, privProto.name());
	        	}
	    	}
	    	// usePrivacy is written for every v3 entry, even when authentication is off and the
	    	// privacy keys are skipped.
	    	params.putBoolean(USE_PRIVACY_KEY, usePrivacy);
    	}
    }
    
    /**
     * Removes all ten keys from the given node; its child nodes are left in place.
     */
    public void clearSaved(Preferences parent) {
       	parent.remove(AUTH_PASS_KEY);
       	parent.remove(AUTH_PROTO_KEY);
    	parent.remove(COMMUNITY_KEY);
    	parent.remove(PRIVACY_PASS_KEY);
    	parent.remove(PRIV_PROTO_KEY);
    	parent.remove(RW_COMMUNITY_KEY);
    	parent.remove(USE_AUTH_KEY);
    	parent.remove(USE_PRIVACY_KEY);
    	parent.remove(USER_NAME_KEY);
       	parent.remove(VERSION_KEY);
   }
    
    /**
     * Clears keys on parent itself and in the snmp child, removes that child and flushes parent so
     * the removal reaches the backing store; store failures are logged, not thrown.
     */
    public void cleanUpSaved(Preferences parent) {
    	// remove current, old params
    	clearSaved(parent);
    	// remove the node and all sub keys
    	try {
    		Preferences params = parent.node(NODE_NAME);
    		clearSaved(params);
			params.removeNode();
			parent.flush();
		} catch (BackingStoreException ex) {
	    	logger.warning("SnmpParams.cleanUpSavedSettings: exception removing snmp parameters: " + ex);
		}
    	
    }
    
    /**
     * parent.node creates the child if it is absent, so there is always a node to remove;
     * BackingStoreException goes to the caller.
     */
    public synchronized void removeSavedNode(Preferences parent) throws BackingStoreException {
    	parent = parent.node(NODE_NAME);
    	parent.removeNode();
    }
    
    /**
     * Mirrors save in XML so the element constructor can read it back; passwords pass through
     * encryptPass and are left out when blank.
     */
    public Element toXml(Namespace nameSpace) {
    	Element e = new Element(ELEMENT_NAME,nameSpace);
    	e.addContent(new Element(VERSION_KEY,nameSpace).setText(version.name()));
   		if (SnmpVersion.v2c == version) {
   			e.addContent(new Element(COMMUNITY_KEY,nameSpace).setText(community));
   			if (rwCommunity != null)
   				e.addContent(new Element(RW_COMMUNITY_KEY,nameSpace).setText(rwCommunity));
   		}
    	if (SnmpVersion.v3 == version) {
    		e.addContent(new Element(USER_NAME_KEY,nameSpace).setText(userName));
    		e.addContent(new Element(USE_AUTH_KEY,nameSpace).setText(Boolean.toString(useAuth)));
    		e.addContent(new Element(USE_PRIVACY_KEY,nameSpace).setText(Boolean.toString(usePrivacy)));
    		if (useAuth) {
    			if (authPass != null && authPass.trim().length() > 0)
    				e.addContent(new Element(AUTH_PASS_KEY,nameSpace).setText(encryptPass(authPass)));
    			e.addContent(new Element(AUTH_PROTO_KEY,nameSpace).setText(authProto.name()));
    			if (usePrivacy) {
    				if (privacyPass != null && privacyPass.trim().length() > 0)
    					e.addContent(new Element(PRIVACY_PASS_KEY,nameSpace).setText(encryptPass(privacyPass)));
    				e.addContent(new Element(PRIV_PROTO_KEY,nameSpace).setText(privProto.name()));
    			}
    		}
    	}
    	return e;
    }
    
    /**
     * compare credentials, first we are same version
     * @param test boolean
     * @param lhs object
     * @param rhs object
     * @return true if credentials are the same
     */
    private static boolean sameCredential(boolean test, Object lhs, boolean rhsTest, Object rhs) {
    	// Each side passes a flag saying whether its value applies. Both set: values are compared
    	// with equals; neither set: equal regardless of values; only one set: not equal. Example:
    	// useAuth false on both sides makes differing passwords irrelevant.
    	if (test) {
    		if (rhsTest)
    			return lhs.equals(rhs);
    	} else
    		return !rhsTest;
    	return false;
    }
    
    /**
     * Combines a subset of the fields equals compares for each version, so equal instances get
     * equal hashes.
     */
    public int hashCode() {
    	switch(version) {
    	case v2c:
    		return version.hashCode() ^ community.hashCode() ^ rwCommunity.hashCode();
    	case v3:
    		return version.hashCode() ^ (userName != null ? userName.hashCode() : 0) ^ (useAuth ? authPass.hashCode() : 0);
    	}
    	return 0;
    }
    
    /**
     * Compares only fields that matter for the version: both communities for v2c; for v3 the user
     * name, then passwords and protocols only where authentication or privacy is enabled.
     */
    public boolean equals(Object other) {
    	if (other instanceof SnmpParams) {
    		SnmpParams that = (SnmpParams)other;
    		return version == that.getVersion() && 
    				((version == SnmpVersion.v2c && community.equals(that.community) && rwCommunity.equals(that.rwCommunity)) ||
    				(version == SnmpVersion.v3 && 
    					sameCredential(userName != null, userName, that.userName != null, that.userName) &&
    					sameCredential(useAuth,authPass,that.useAuth,that.authPass) &&
    					sameCredential(useAuth,authProto,that.useAuth,that.authProto) &&
    					sameCredential(usePrivacy,privacyPass,that.usePrivacy,that.privacyPass) &&
    					sameCredential(usePrivacy,privProto,that.usePrivacy,that.privProto)));
    	}
    	return false;
    }
    
    /**
     * Passwords are always printed as **** rather than their values.
     */
    public StringBuilder  appendTo(StringBuilder sb) {
    	sb.append("SnmpParams {\n");
    	sb.append("    version = ").append(version);
    	if (SnmpVersion.v2c == version) {
    		sb.append("\n  rCommunity = ").append(community);
    		sb.append("\n  rwCommunity = ").append(rwCommunity);
    	} else if (SnmpVersion.v3 == version) {
    		sb.append("\n  userName = ").append(userName);
    		sb.append("\n  useAuth = ").append(useAuth);
    		sb.append("\n  authPass = ").append("****");
    		sb.append("\n  authProto = ").append(authProto);
    		sb.append("\n  usePrivacy = ").append(usePrivacy);
    		sb.append("\n  privacyPass = ").append("****");
    		sb.append("\n  privacyProto = ").append(privProto);
    	}
    	sb.append("}");
    	return sb;
    }
    
    public String toString() {
    	return appendTo(new StringBuilder(256)).toString();
    }
    
    /**
     * Wraps one DES key built from KEY_STRING's UTF-8 bytes and one Cipher that each call
     * reinitializes, so an instance must not be used from two threads at once; encryptPass and
     * decryptPass ensure this by being synchronized.
     */
    static class StringEncrypter {
        private static final String DES_ALGORITHM = "DES";
    	private static final String KEY_STRING = "REPLACE_WITH_DES_KEY_PLACEHOLDER";
    	private static final Charset CHARSET = Charset.forName("UTF8");
        private KeySpec keySpec;
    	private SecretKeyFactory keyFactory;
    	private Cipher cipher;
    	
        StringEncrypter() throws SnmpParamsException {
    		try {
                byte[] keyAsBytes = KEY_STRING.getBytes(CHARSET);
                keySpec = new DESKeySpec(keyAsBytes);
                keyFactory = SecretKeyFactory.getInstance(DES_ALGORITHM);
    			// Cipher.getInstance with only the algorithm name uses the provider's default mode
    			// and padding, which encrypt and decrypt then share.
    			cipher = Cipher.getInstance(DES_ALGORITHM);
    		} catch (Exception ex) {
    			throw new SnmpParamsException(ex);
    		}
       }

       /**
        * Encrypts the supplied String using the key this StringEncrypter was created with.
        * @param unencryptedString String to be encrypted.
        * @return the encrypted String.
        */
       String encrypt(String unencryptedString) throws SnmpParamsException {
		   // Blank input is rejected with an unchecked exception rather than SnmpParamsException.
		   if (unencryptedString == null || unencryptedString.trim().length() == 0)
			   throw new IllegalArgumentException("SnmpParams.StringEncrypter.encrypt: unencrypted string was null or empty");
           try {
				SecretKey key = keyFactory.generateSecret(keySpec);
				cipher.init(Cipher.ENCRYPT_MODE, key);
				byte[] cleartext = unencryptedString.getBytes(CHARSET);
				byte[] ciphertext = cipher.doFinal(cleartext);
				// Cipher bytes are hex-encoded so the result fits in a Preferences value or XML
				// text; decrypt reverses this.
				return HexCodec.toHex(ciphertext);
			} catch (Exception ex) {
				throw new SnmpParamsException(ex);
			}
        }
        
        /**
         * Decrypts the supplied string using the key this StringEncrypter was created with.
         * @param encryptedString String to be decrypted.
         * @return the decrypted String.
         */
        public String decrypt(String encryptedString) throws SnmpParamsException {
 		   if (encryptedString == null || encryptedString.trim().length() == 0)
 			   throw new IllegalArgumentException("SnmpParams.StringEncrypter.decrypt:encrypted string was null or empty");
 		   try {
				cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(keySpec));
				// fromHex turns the stored text into cipher bytes, and doFinal returns the clear
				// bytes that are read back as UTF-8.
				byte[] cleartext = HexCodec.fromHex(encryptedString);
				byte[] ciphertext = cipher.doFinal(cleartext);
				return new String(ciphertext, CHARSET);
			} catch (Exception ex) {
				throw new SnmpParamsException(ex);
			}
        }
    }
    
    /**
     * Checked wrapper for any JCE failure; encryptPass and decryptPass log it and fall back to the
     * input.
     */
    static class SnmpParamsException extends Exception {
		private static final long serialVersionUID = 1L;

		public SnmpParamsException(Throwable cause) { super(cause); }
    }
	
	/**
	 * Key names shared by Preferences keys, XML child elements and JSON properties, so all three
	 * stores use the same names.
	 */
	private static final String VERSION_KEY = "snmpVersion";
	private static final String COMMUNITY_KEY = "community";
	private static final String RW_COMMUNITY_KEY = "rwCommunity";
	private static final String USER_NAME_KEY = "userName";
	private static final String USE_AUTH_KEY = "useAuth";
	private static final String AUTH_PASS_KEY = "authPass";
	private static final String AUTH_PROTO_KEY = "authProto";
	private static final String USE_PRIVACY_KEY = "usePrivacy";
	private static final String PRIVACY_PASS_KEY = "privacyPass";
	private static final String PRIV_PROTO_KEY = "privProto";
	
	private static final int BUFFER_SIZE = 256;
	private static final int RETRIES = 2;
	
	/**
	 * Read once at class load, so every target created later gets that same value.
	 */
	private static final int timeout = Configuration2.snmpTimeout.getInt();
	
	/**
	 * Null when the static block below fails to build it; encryptPass and decryptPass then pass
	 * values through unchanged.
	 */
	private static final StringEncrypter encrypter;
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Logger logger = Logger.getLogger("com.elbenia.sflowtrend.snmp");
	
    static {
    	// we have to handle a possible failure here
    	StringEncrypter dummy = null;
    	// Assigned through a local so the final field is set exactly once even when construction
    	// throws.
    	try {
    		dummy = new StringEncrypter();
    	} catch (SnmpParamsException ex) {
    		Debugger.logWarning(logger,"SnmpParams.static",ServerResource.snmpStringEncrypter,ex.getLocalizedMessage());
    	}
    	encrypter = dummy;
    }
	/**
	 * Child preference node under which save stores the keys.
	 */
	public static final String NODE_NAME = "snmp";
	public static final String ELEMENT_NAME = "SnmpParams";
    
    @JsonProperty(VERSION_KEY)
    private SnmpVersion version;

    @JsonProperty(COMMUNITY_KEY)
    private String community = "";

    @JsonProperty(RW_COMMUNITY_KEY)
    private String rwCommunity = "";

    @JsonProperty(USER_NAME_KEY)
    private String userName = "";
    @JsonProperty(USE_AUTH_KEY)
    private boolean useAuth = false;
    
    /**
     * Holds the Base64 form of the password, neither plain text nor cipher text.
     */
    @JsonProperty(AUTH_PASS_KEY)
    private String authPass = "";

    /**
     * sha1 default also matters for privacy-only use, since configureUsm derives the privacy key
     * with authProto.
     */
    @JsonProperty(AUTH_PROTO_KEY)
    private SecurityProto authProto = SecurityProto.sha1;

    @JsonProperty(PRIV_PROTO_KEY)
    private SecurityProto privProto = SecurityProto.des;
    @JsonProperty(USE_PRIVACY_KEY)
    private boolean usePrivacy = false;
    @JsonProperty(PRIVACY_PASS_KEY)
    private String privacyPass = "";

}
