/*
 * Holds the user accounts, persisted as JSON in the home directory, and checks their passwords.
 * load migrates a legacy properties file into JSON, then sets up the PasswordHasher and a
 * SessionManager, which must exist before validateUser, setUser or the session methods are used.
 * The dirty flag doubles as the authentication switch: it is set when accounts are loaded or added
 * and cleared when none remain, and while it is false validateUser accepts anyone. Each stored
 * password carries a hash version, and a successful check under an older version rewrites the hash
 * in the current one. Account methods are synchronized on the instance and save after changes.
 */
package com.elbenia.sflowtrend.server.auth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.SFlowTrend;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.api.model.UserException;
import com.elbenia.sflowtrend.api.model.UserInfo;
import com.elbenia.sflowtrend.api.model.UserRole;
import com.elbenia.sflowtrend.support.Base64Codec;
import com.elbenia.sflowtrend.support.HexCodec;
import com.elbenia.sflowtrend.support.PersistentObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.server.Request;

import tools.jackson.core.type.TypeReference;

public class UserManager extends PersistentObject<UserManager> {
    
    private static final Logger LOG2 = Logger.getLogger("com.elbenia.sflowtrend.server");

    private static final String NAME_KEY = "name";
    private static final String PASSWORD_KEY = "password";
    private static final String ROLE_KEY = "role";
    
    /**
     * A login must be one or more word characters or dots. For example, "j.smith_2" passes, while
     * "j smith" fails.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("^[\\w.]+$");

    private static final String USERS_PRP_FILE = "users.prp";
    private static final String USERS_JSON_FILE = "users.json";
    private static final String SESSIONS_JSON_FILE = "sessions.json";
    
    private static final String USERS_KEY = "users";
    
    /**
     * PBKDF2 with 20000 iterations and 160-bit keys gives 20-byte hashes, stored as 28 Base64
     * characters.
     */
    private static final int PBKDF2_ITERATIONS = 20000;
    private static final int KEY_LENGTH_BITS = 160;
    /**
     * The hash version written for new or changed passwords. Records with another version are
     * rehashed on their next successful login.
     */
    private static final int CURRENT_HASH_VERSION = 1;
    
    /**
     * Users are found by keys ending in ".name". The part before that suffix is the login and also
     * prefixes the role key; for example, "ops.team.name" gives login "ops.team" and role key
     * "ops.team.role". A missing or unknown role makes valueOf throw, and the user becomes guest.
     */
    private static List<UserInfo> loadUsersFromProperties(Properties props) {
        List<UserInfo> users = new ArrayList<>();
        if (props != null) {
            for (String key : (Set<String>) (Set) props.keySet()) {
                if (key.endsWith("." + NAME_KEY)) {
                    String id = key.substring(0, key.length() - ("." + NAME_KEY).length());
                    String name = props.getProperty(key);
                    UserRole role = null;
                    try {
                        role = UserRole.valueOf(props.getProperty(id + "." + ROLE_KEY));
                    }
                    catch (Exception ex) {
                        role = UserRole.guest;
                    }
                    users.add(new UserInfo(name, id, role));
                }
            }
        }
        return users;
    }
    
    /**
     * Three cases are handled. If a JSON file exists it wins, and any leftover properties file is
     * deleted. A properties file on its own is imported into the JSON store and then deleted. With
     * neither file, an empty JSON file is created and authentication stays off. In the first two
     * cases dirty starts true and is then cleared if no users were loaded.
     */
    public static UserManager load(LocalServer localServer, Timer timer, String cookiePath) throws NoSuchAlgorithmException, FileNotFoundException, IOException {
        File propsFile = new File(SFlowTrend.getHomeDir(), USERS_PRP_FILE);
        File jsonFile = new File(SFlowTrend.getHomeDir(), USERS_JSON_FILE);
        UserManager um = null;
        if (jsonFile.exists()) {
            if (propsFile.exists())
                propsFile.delete();
            um = PersistentObject.loadOrCreate(jsonFile, new TypeReference<UserManager>() {}, false);
            um.dirty = true;
        }
        
        else if (propsFile.exists()) {
            um = PersistentObject.loadOrCreate(jsonFile, new TypeReference<UserManager>() {}, false);
            um.dirty = true;
            try (InputStream is = new FileInputStream(propsFile)) {
                um.importProperties(is);
            }
            propsFile.delete();
        }
        else {
            jsonFile.createNewFile();
            um = PersistentObject.loadOrCreate(jsonFile, new TypeReference<UserManager>() {}, false);
        }
        
        // Gives the user store the same owner-only read permission as the session store.
        jsonFile.setReadable(false, false);
        jsonFile.setReadable(true, true);
        
        if (um.users.size() == 0) {
            um.dirty = false;
        }

        // The hasher and session manager are set after loading because they are not part of the
        // JSON. The session store lives beside users.json.
        um.hasher = new PasswordHasher(CURRENT_HASH_VERSION);
        um.sessionManager = SessionManager.create(localServer, timer, cookiePath, new File(SFlowTrend.getHomeDir(), SESSIONS_JSON_FILE));

        return um;
    }
    
    @JsonProperty(USERS_KEY)
    private Map<String, UserRecord> users = new HashMap<>();
    
    /**
     * Not serialised. It is read only through isAuthEnabled.
     */
    private boolean dirty = false;
    
    private SessionManager sessionManager;
    
    private PasswordHasher hasher;
    
    @JsonCreator
    private UserManager(@JsonProperty(USERS_KEY) HashMap<String, UserRecord> users) {
        if (users != null)
            this.users = users;
        else
            this.users = new HashMap<>();
    }
    
    /**
     * Reads the legacy properties, copies each password value exactly as it was stored, and saves
     * once after every user has been added.
     */
    private void importProperties(InputStream is) throws IOException {
        Properties props = new Properties();
        props.load(is);
        
        for (UserInfo ui : loadUsersFromProperties(props)) {
            String login = ui.getLogin();
            // legacy passwords are kept as stored, with hash version 0 and no salt
            users.put(login, new UserRecord(ui.getName(), props.getProperty(login + "." + PASSWORD_KEY), ui.getRole(), null, 0));
        }
        
        save();
    }
    
    public boolean isAuthEnabled() {
        return dirty;
    }
    
    /**
     * Returns true for any input while authentication is off. Otherwise, null arguments, an
     * unknown login, a wrong password, or a hashing or storage failure all give false. A correct
     * password may also trigger a rehash and a save inside checkPassword.
     */
    public synchronized boolean validateUser(String login, String password) {

        if (isAuthEnabled()) {
            if (login != null && password != null) {
                UserRecord user = users.get(login);
                if (user != null) {
                    try {
                        return user.checkPassword(password, this, hasher);
                    }
                    catch (IOException ex) {
                        Debugger.logWarning(LOG2, "UserManager.setUser", ServerResource.userManagerStorageException, ex.getLocalizedMessage());
                    } catch (InvalidKeySpecException ex) {
                        Debugger.logWarning(LOG2, "UserManager.validateUser", ServerResource.userManagerHashException, ex.getLocalizedMessage());
                    }
                }
            }
        }
        else
            return true;

        return false;
    }

    /**
     * Creates a user or updates an existing one. On an existing user, a null password changes only
     * the name and role. On a new user, a null password leaves the stored password null, so that
     * login is refused. Any successful change turns authentication on. Storage and hashing
     * failures are logged rather than thrown, so only a bad login name reaches the caller as a
     * UserException.
     */
    public synchronized void setUser(String name, String login, String password, UserRole role) throws UserException {
        try {
            if (login == null || login.length() == 0 || !NAME_PATTERN.matcher(login).matches())
                throw new UserException("UserManager.setUser", ServerResource.userBadLogin);

            UserRecord user = users.get(login);
            if (user == null) {
                user = new UserRecord(name, password, role, hasher);
                users.put(login, user);
            }
            else if (password == null)
                user.setNameAndRole(name, role);
            else
                user.update(name, password, role, hasher);
            
            dirty = true;
            save();
        }
        catch (IOException ex) {
            Debugger.logWarning(LOG2, "UserManager.setUser", ServerResource.userManagerStorageException, ex.getLocalizedMessage());
       } catch (InvalidKeySpecException ex) {
           Debugger.logWarning(LOG2, "UserManager.setUser", ServerResource.userManagerHashException, ex.getLocalizedMessage());
        }
    }

    /**
     * Removing the last user turns authentication off. An unknown login leaves the map unchanged
     * but still causes a save.
     */
    public synchronized void removeUser(String login) {
        users.remove(login);
        if (users.size() == 0)
            dirty = false;
        try {
            save();
        }
        catch (IOException ex) {
            Debugger.logWarning(LOG2, "UserManager.removeUser", ServerResource.userManagerStorageException, ex.getLocalizedMessage());
        }
    }
    
    /**
     * A null password leaves the stored hash as it was, though the file is still saved. Only an
     * unknown login is reported to the caller.
     */
    public synchronized void setUserPassword(String login, String password) throws UserException {
        UserRecord user = users.get(login);
        if (user != null) {
            if (password != null) {
                try {
                    user.hashPassword(password, hasher);
                }
                catch (InvalidKeySpecException ex) {
                    Debugger.logWarning(LOG2, "UserManager.setUserPassword", ServerResource.userManagerHashException, ex.getLocalizedMessage());
                }
            }
            try {
                save();
            }
            catch (IOException ex) {
                Debugger.logWarning(LOG2, "UserManager.setUserPassword", ServerResource.userManagerStorageException, ex.getLocalizedMessage());
            }
        }
        else
            throw new UserException("UserManager.setUserPassword", ServerResource.userUnknownUser, login);
    }
    
    public synchronized UserRole getUserRole(String login) {
        UserRecord user = users.get(login);
        if (user != null)
            return user.getRole();
        else
            return null;
    }
    
    /**
     * Builds a new list of UserInfo values, so callers do not get the internal map. The order
     * follows the HashMap and is not fixed.
     */
    public synchronized List<UserInfo> getUsers() {
        ArrayList<UserInfo> users2 = new ArrayList<>();
        for (String login : users.keySet()) {
            UserRecord user = users.get(login);
            UserInfo ui = user.toUserInfo(login);
            users2.add(ui);
        }
        return users2;
    }
    
    /**
     * Each call creates a new persistent session for the user and returns its two cookies for the
     * response.
     */
    public List<HttpCookie> getSessionCookies(String user) {
        return sessionManager.persistSession(user).getCookies();
    }
    
    /**
     * Returns cookies that expire the session named in the given cookies, or null if either cookie
     * is missing.
     */
    public List<HttpCookie> getLogoutCookies(List<HttpCookie> cookies) {
        return sessionManager.unpersistSession(cookies);
    }
    
    public SessionManager.AuthResult authorise(Request request) {
        return sessionManager.authorise(request);
    }
    
    /**
     * Saves the session store every time, but saves the user store only when it holds users.
     */
    public void terminate() {
        try {
            sessionManager.save2();
            if (users.size() > 0)
                save();
        }
        catch(IOException ex) {
            Debugger.logWarning(LOG2, "UserManager.terminate", ServerResource.userManagerStorageException, ex.getLocalizedMessage());
        }
    }
    
    /**
     * One account as stored. password is the hash text, salt is Base64 or null for legacy records,
     * and version selects how checkPassword recomputes the hash.
     */
    private static class UserRecord {
        
        private static final String NAME_KEY = "name";
        private static final String PASSWORD_KEY = "password";
        private static final String ROLE_KEY = "role";
        private static final String VERSION_KEY = "version";
        private static final String SALT_KEY = "salt";
        
        @JsonProperty(NAME_KEY)
        private String name;
        
        @JsonProperty(PASSWORD_KEY)
        private String password;   // null => user cannot log in
        
        @JsonProperty(ROLE_KEY)
        private UserRole role;
        
        @JsonProperty(SALT_KEY)
        private String salt;
        
        @JsonProperty(VERSION_KEY)
        private int version;
        
        @JsonCreator
        private UserRecord(
            @JsonProperty(NAME_KEY) String name,
            @JsonProperty(PASSWORD_KEY) String password,
            @JsonProperty(ROLE_KEY)  UserRole role,
            @JsonProperty(SALT_KEY) String salt,
            @JsonProperty(VERSION_KEY) int version) {
            
            this.name = name;
            this.password = password;
            this.role = role;
            this.salt = salt;
            this.version = version;
        }
        
        private UserRecord(String name, String password, UserRole role, PasswordHasher hasher) throws InvalidKeySpecException {
            this.name = name;
            this.role = role;
            hashPassword(password, hasher);
        }
        
        private UserRole getRole() {
            return role;
        }
        
        /**
         * Every new password gets a fresh 8-byte salt and the current version. A null password
         * leaves all three fields unchanged.
         */
        private void hashPassword(String password, PasswordHasher hasher) throws InvalidKeySpecException {
            if (password != null) {
                byte[] salt = hasher.newSalt();
                this.password = hasher.hashCurrent(password, salt);
                this.salt = Base64Codec.encodeToBase64String(salt);
                this.version = hasher.currentVersion();
            }
        }
        
        private void setNameAndRole(String name, UserRole role) {
            this.name = name;
            this.role = role;
        }
        
        private void update(String name, String password, UserRole role, PasswordHasher hasher) throws InvalidKeySpecException {
            this.name = name;
            this.role = role;
            hashPassword(password, hasher);
        }
        
        private UserInfo toUserInfo(String login) {
            return new UserInfo(name, login, role);
        }

        /**
         * The record's own version and salt are used, so legacy version 0 records are checked
         * without a salt. A version with no hashing rule makes hash return null, which never
         * equals the stored text. On a match under an older version, the password is rehashed with
         * the current scheme and the whole store is saved. For example, a version 0 record becomes
         * version 1 with a new salt on its first successful login.
         */
        private boolean checkPassword(String password, UserManager um, PasswordHasher hasher) throws InvalidKeySpecException, IOException {
            if (this.password == null)
                return false;

            byte[] salt = null;
            if (this.salt != null)
                salt = Base64Codec.decodeToBytes(this.salt);

            boolean ok = false;

            try {
                ok = this.password.equals(hasher.hash(password, salt, this.version));
            } catch (NullPointerException ex) {
            }

            if (ok) {
                if (version != hasher.currentVersion()) {
                    hashPassword(password, hasher);
                    um.save();
                }
            }

            return ok;
        }
        
    }
    
    /**
     * Shared by all records. Its MessageDigest and SecretKeyFactory are single instances, so the
     * hashing methods are synchronized on the hasher to keep calls from interleaving.
     */
    private static class PasswordHasher {
        
        private MessageDigest digest;
        private SecretKeyFactory keyFactory;
        private SecureRandom random;
        private int version;
        
        PasswordHasher(int version) throws NoSuchAlgorithmException {
            random = new SecureRandom();
            
            digest = MessageDigest.getInstance("SHA");
            
            keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

            this.version = version;
        }
        
        synchronized String hash(String password, byte[] salt, int version) throws InvalidKeySpecException {
            switch(version) {
                case 0:
                    // Version 0 is the hex form of an unsalted digest of the password's bytes in
                    // the platform default charset. The salt argument is ignored.
                    return HexCodec.toHex(digest.digest(password.getBytes()));

                case 1:
                    // Version 1 runs PBKDF2 over the password characters with the given salt,
                    // iteration count and key length, and Base64-encodes the result.
                    PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, KEY_LENGTH_BITS);
                    byte[] result = keyFactory.generateSecret(keySpec).getEncoded();
                    return Base64Codec.encodeToBase64String(result);

                default:
                    // Unknown versions are logged and fall through to the null return.
                    LOG2.severe(() -> "UserManager.hash: unknown hash version " + version);
            }

            return null;
        }
        
        synchronized String hashCurrent(String password, byte[] salt) throws InvalidKeySpecException {
            return hash(password, salt, version);
        }
        
        /**
         * Returns 8 random bytes per call, the same salt size the session store uses.
         */
        synchronized byte[] newSalt() {
            byte[] salt = new byte[8];
            random.nextBytes(salt);
            return salt;
        }
        
        int currentVersion() {
            return version;
        }
    }
}
