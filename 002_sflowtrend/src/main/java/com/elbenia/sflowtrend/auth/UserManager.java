/*
 * Holds local user accounts (name, role, versioned salted password hash) in users.json under the
 * home directory, migrating entries from the older users.prp properties file. It validates logins
 * and owns the PersistentSessions used for cookie logins. open must build every instance, because
 * it sets the hasher and sessions that the other methods rely on. Public mutators synchronize on
 * the instance and save after each change. While no users exist, validateUser accepts anyone. A
 * stored hash version of 0 means unsalted SHA-1 hex and 1 means PBKDF2; a successful login with an
 * older version rehashes the password at the current one.
 */
package com.elbenia.sflowtrend.auth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.SFlowTrend;
import com.elbenia.sflowtrend.e.LocalServer;
import com.elbenia.sflowtrend.server.users.PasswordException;
import com.elbenia.sflowtrend.server.users.Role;
import com.elbenia.sflowtrend.server.users.UserInfo;
import com.elbenia.sflowtrend.support.Base64Codec;
import com.elbenia.sflowtrend.support.HexCodec;
import com.elbenia.sflowtrend.prefs.PersistentObject;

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
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class UserManager extends PersistentObject<UserManager>
  {
  private static final Logger logger = Logger.getLogger("com.elbenia.sflowtrend.server");

  private static final String NAME_PROPERTY = "name";
  private static final String PASSWORD_PROPERTY = "password";
  private static final String ROLE_PROPERTY = "role";
  /**
   * Logins must be one or more letters, digits, underscores or dots.
   */
  private static final Pattern USERNAME_PATTERN = Pattern.compile("^[\\w.]+$");
  private static final String LEGACY_USERS_FILE = "users.prp";
  private static final String USERS_FILE = "users.json";
  private static final String SESSIONS_FILE = "sessions.json";
  private static final String USERS_PROPERTY_KEY = "users";

  /**
   * 20,000 PBKDF2 rounds produce a 160-bit key, the same 20 bytes as SHA-1 output, which is 28
   * characters in Base64.
   */
  private static final int HASH_ITERATIONS = 20000;
  private static final int HASH_KEY_BITS = 20 * 8;

  /**
   * New passwords get this version. A stored entry with a different version is rehashed at this
   * one after its next successful login.
   */
  private static final int CURRENT_HASH_VERSION = 1;

  /**
   * Reads keys of the form "<login>.name". For example, "ops.admin.name" yields login "ops.admin"
   * with the value as the display name. The role comes from "<login>.role"; when it is missing or
   * not a Role constant, valueOf throws and the user becomes guest.
   */
  private static List<UserInfo> parseLegacyUsers(Properties users)
    {
    ArrayList<UserInfo> ret = new ArrayList<UserInfo>();

    if(users != null)
      {
      for(String key : (Set<String>) (Set) users.keySet())
        {
        if(key.endsWith("." + NAME_PROPERTY))
          {
          // Strips "name" (4 characters) plus the preceding dot from the end of the key.
          String login = key.substring(0, key.length() - NAME_PROPERTY.length() - 1);
          String name = users.getProperty(key);
          Role role = null;
          try
            { role = Role.valueOf(users.getProperty(login + "." + ROLE_PROPERTY)); }
          catch(Exception ex)
            { role = Role.guest; }
          ret.add(new UserInfo(name, login, role));
          }
        }
      }

    return ret;
    }

  /**
   * Chooses one of three startup cases. If users.json exists it is loaded and any legacy file is
   * deleted without import. If only the legacy file exists, its entries are imported and the file
   * is then deleted. If neither exists, an empty users.json is created and loaded.
   */
  public static UserManager open(LocalServer localServer, Timer timer, String cookiePath)
      throws NoSuchAlgorithmException, FileNotFoundException, IOException
    {
    UserManager ret = null;

    File legacyUsers = new File(SFlowTrend.getHomeDir(), LEGACY_USERS_FILE);
    File users = new File(SFlowTrend.getHomeDir(), USERS_FILE);

    if(users.exists())
      {
      if(legacyUsers.exists())
        { legacyUsers.delete(); }
      ret = PersistentObject.load(users, new TypeReference<UserManager>(){}, false);
      ret.usersDefined = true;
      }
    else if(legacyUsers.exists())
      {
      ret = PersistentObject.load(users, new TypeReference<UserManager>(){}, false);
      ret.usersDefined = true;

      InputStream is = new FileInputStream(legacyUsers);

      try
        { ret.importLegacy(is); }
      finally
        { is.close(); }

      legacyUsers.delete();
      }
    else
      {
      users.createNewFile();
      ret = PersistentObject.load(users, new TypeReference<UserManager>(){}, false);
      }

    // These two calls leave the user file readable by the owner only.
    users.setReadable(false, false);
    users.setReadable(true, true);

    // Whatever branch ran, an empty map means no users are defined, which turns off password
    // checks.
    if(ret.users.size() == 0)
      { ret.usersDefined = false; }

    ret.hasher = new PasswordHasher(CURRENT_HASH_VERSION);

    ret.sessions = PersistentSessions.open(localServer, timer, cookiePath, new File(SFlowTrend.getHomeDir(), SESSIONS_FILE));

    return ret;
    }

  @JsonProperty(USERS_PROPERTY_KEY)
  private Map<String, UserEntry> users = new HashMap<String, UserEntry>();
  /**
   * Not persisted. It is recomputed in open and changed by setUser and removeUser.
   */
  private transient boolean usersDefined = false;
  private transient PersistentSessions sessions;
  private transient PasswordHasher hasher;

  @JsonCreator
  private UserManager(@JsonProperty(USERS_PROPERTY_KEY) HashMap<String, UserEntry> users)
    {
    if(users != null)
      { this.users = users; }
    else
      { this.users = new HashMap<String, UserEntry>(); }
    }

  /**
   * Copies each legacy password string as the stored hash, with a null salt and version 0, so it
   * is checked as unsalted SHA-1 hex until a login upgrades it.
   */
  private void importLegacy(InputStream is) throws IOException
    {
    Properties p = new Properties();
    p.load(is);

    for(UserInfo user : parseLegacyUsers(p))
      {
      String login = user.getLogin();
      users.put(login,
                new UserEntry(user.getName(),
                              p.getProperty(login + "." + PASSWORD_PROPERTY),
                              user.getRole(),
                              null,
                              0));
      }
    save();
    }

  public boolean hasUsers()
    { return usersDefined; }

  /**
   * With no users defined this returns true for any login and password, including nulls.
   */
  public synchronized boolean validateUser(String login, String password)
    {
    boolean ret = false;

    if(hasUsers())
      {
      if(login != null && password != null)
        {
        UserEntry user = users.get(login);
        if(user != null)
          {
          // checkPassword may rehash and save. If that save throws, ret is never assigned and the
          // login is refused even though the password matched.
          try
            { ret = user.checkPassword(password, this, hasher); }
          catch(IOException ex)
            { Debugger.logWarning(logger, "UserManager.setUser", ServerResource.userManagerStorageException, ex.getLocalizedMessage()); }
          catch(InvalidKeySpecException ex)
            { Debugger.logWarning(logger, "UserManager.validateUser", ServerResource.userManagerHashException, ex.getLocalizedMessage()); }
          }
        }
      }
    else
      { ret = true; }

    return ret;
    }

  /**
   * An invalid login raises PasswordException. For an existing user, a null password keeps the
   * current hash. A new user created with a null password has no hash, and checkPassword rejects
   * every attempt for that user.
   */
  public synchronized void setUser(String name, String login, String password, Role role)
      throws PasswordException
    {
    try
      {
      if(login != null && login.length() != 0 && USERNAME_PATTERN.matcher(login).matches() == true)
        {
        UserEntry user = users.get(login);

        if(user == null)
          {
          user = new UserEntry(name, password, role, hasher);
          users.put(login, user);
          }
        else
          {
          if(password == null)
            { user.setNameAndRole(name, role); }
          else
            { user.updateAll(name, password, role, hasher); }
          }

        usersDefined = true;
        save();
        }
      else
        { throw new PasswordException("UserManager.setUser", ServerResource.userBadLogin); }
      }
    catch(IOException ex)
      { Debugger.logWarning(logger, "UserManager.setUser", ServerResource.userManagerStorageException, ex.getLocalizedMessage()); }
    catch(InvalidKeySpecException ex)
      { Debugger.logWarning(logger, "UserManager.setUser", ServerResource.userManagerHashException, ex.getLocalizedMessage()); }
    }

  /**
   * Saves even when the login was not present.
   */
  public synchronized void removeUser(String login)
    {
    users.remove(login);
    if(users.size() == 0)
      { usersDefined = false; }

    try
      { save(); }
    catch(IOException ex)
      { Debugger.logWarning(logger, "UserManager.removeUser", ServerResource.userManagerStorageException, ex.getLocalizedMessage()); }
    }

  /**
   * Unknown logins raise PasswordException. A null password leaves the hash unchanged, but the
   * file is still saved.
   */
  public synchronized void setUserPassword(String login, String password) throws PasswordException
    {
    UserEntry user = users.get(login);

    if(user != null)
      {
      if(password != null)
        {
        try
          { user.setPassword(password, hasher); }
        catch(InvalidKeySpecException ex)
          { Debugger.logWarning(logger, "UserManager.setUserPassword", ServerResource.userManagerHashException, ex.getLocalizedMessage()); }
        }

      try
        { save(); }
      catch(IOException ex)
        { Debugger.logWarning(logger, "UserManager.setUserPassword", ServerResource.userManagerStorageException, ex.getLocalizedMessage()); }
      }
    else
      { throw new PasswordException("UserManager.setUserPassword", ServerResource.userUnknownUser, login); }
    }

  /**
   * Returns null for an unknown login.
   */
  public synchronized Role getUserRole(String login)
    {
    Role ret = null;

    UserEntry user = users.get(login);
    if(user != null)
      { ret = user.getRole(); }

    return ret;
    }

  /**
   * The order follows HashMap iteration and is unspecified.
   */
  public synchronized List<UserInfo> listUsers()
    {
    ArrayList<UserInfo> ret = new ArrayList<UserInfo>();

    for(String login : users.keySet())
      {
      UserEntry user = users.get(login);
      ret.add(user.toUserInfo(login));
      }

    return ret;
    }

  /**
   * Requires sessions, which only open sets.
   */
  public Cookie[] createSessionCookies(String login)
    { return sessions.persistSession(login).getCookies(); }

  public Cookie[] clearSessionCookies(Cookie[] cookies)
    { return sessions.unpersistSession(cookies); }

  public PersistentSessions.SessionCookies authorise(HttpServletRequest request)
    { return sessions.authorise(request); }

  /**
   * Skips saving the user file when it holds no users.
   */
  public void terminate()
    {
    try
      {
      sessions.saveSessions();

      if(users.size() > 0)
        { save(); }
      }
    catch(IOException ex)
      { Debugger.logWarning(logger, "UserManager.terminate", ServerResource.userManagerStorageException, ex.getLocalizedMessage()); }
    }

  /**
   * The hash methods are synchronized because one MessageDigest and one SecretKeyFactory are
   * shared by all callers.
   */
  private static class PasswordHasher
    {
    private MessageDigest digest;
    private SecretKeyFactory keyFactory;
    private SecureRandom random = new SecureRandom();
    private int hashVersion;

    PasswordHasher(int version) throws NoSuchAlgorithmException
      {
      // "SHA" is the standard JCA name for SHA-1 and backs version 0 hashes only.
      digest = MessageDigest.getInstance("SHA");
      keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

      hashVersion = version;
      }

    /**
     * Version 0 ignores the salt. Version 1 needs a non-null salt, since PBEKeySpec throws
     * NullPointerException on null, and checkPassword relies on that. Any other version logs and
     * returns null, which then never equals a stored hash.
     */
    synchronized String hashWithVersion(String pass, byte[] salt, int hashVersion) throws InvalidKeySpecException
      {
      String ret = null;

      switch(hashVersion)
        {
        case 0: // old unsalted SHA-1 algorithm
          // getBytes uses the platform default charset.
          ret = HexCodec.toHex(digest.digest(pass.getBytes()));
          break;
        case 1: // PBKDF2-HMAC-SHA1 algorithm
          PBEKeySpec spec = new PBEKeySpec(pass.toCharArray(),
                                           salt,
                                           HASH_ITERATIONS,
                                           HASH_KEY_BITS);
          ret = Base64Codec.encodeToBase64String(keyFactory.generateSecret(spec).getEncoded());
          break;
        default:
          logger.severe("UserManager.hash: unknown hash version " + hashVersion);
          break;
        }

      return ret;
      }

    synchronized String hashPassword(String pass, byte[] salt) throws InvalidKeySpecException
      { return hashWithVersion(pass, salt, hashVersion); }

    /**
     * Each password gets a fresh 8-byte salt.
     */
    synchronized byte[] newSalt()
      {
      byte[] ret = new byte[8];
      random.nextBytes(ret);
      return ret;
      }

    int getHashVersion()
      { return hashVersion; }

    }

  /**
   * One stored account, with the password hash, Base64 salt and the hash version that produced
   * them. The salt is null and the version 0 for entries migrated from the legacy file.
   */
  private static class UserEntry
    {
    private static final String NAME_KEY = "name";
    private static final String PASSWORD_KEY = "password";
    private static final String ROLE_KEY = "role";
    private static final String VERSION_KEY = "version";
    private static final String SALT_KEY = "salt";

    @JsonProperty(NAME_KEY)
    private String name;
    @JsonProperty(PASSWORD_KEY)
    private String passwordHash;
    @JsonProperty(ROLE_KEY)
    private Role role;
    @JsonProperty(SALT_KEY)
    private String salt;
    @JsonProperty(VERSION_KEY)
    private int version;

    @JsonCreator
    private UserEntry(@JsonProperty(NAME_KEY) String name, @JsonProperty(PASSWORD_KEY) String passwordHash, @JsonProperty(ROLE_KEY) Role role,
        @JsonProperty(SALT_KEY) String salt, @JsonProperty(VERSION_KEY) int version)
      {
      this.name = name;
      this.passwordHash = passwordHash;
      this.role = role;
      this.salt = salt;
      this.version = version;
      }

    /**
     * Passing a null password leaves passwordHash null.
     */
    private UserEntry(String name, String password, Role role, PasswordHasher hasher) throws InvalidKeySpecException
      {
      this.name = name;
      this.role = role;
      setPassword(password, hasher);
      }

    private Role getRole()
      { return role; }

    /**
     * Replaces hash, salt and version together so that they always describe the same computation.
     */
    private void setPassword(String password, PasswordHasher hasher) throws InvalidKeySpecException
      {
      if(password != null)
        {
        byte[] salt = hasher.newSalt();
        passwordHash = hasher.hashPassword(password, salt);
        this.salt = Base64Codec.encodeToBase64String(salt);
        version = hasher.getHashVersion();
        }
      }

    private void setNameAndRole(String name, Role role)
      {
      this.name = name;
      this.role = role;
      }

    private void updateAll(String name, String password, Role role, PasswordHasher hasher) throws InvalidKeySpecException
      {
      this.name = name;
      this.role = role;
      setPassword(password, hasher);
      }

    private UserInfo toUserInfo(String login)
      { return new UserInfo(name, login, role); }

    /**
     * Hashes the attempt with the stored salt and version and compares it with the stored hash. An
     * entry without a hash never matches.
     */
    private boolean checkPassword(String pass, UserManager users, PasswordHasher hasher) throws InvalidKeySpecException, IOException
      {
      boolean ret = false;

      if(passwordHash != null)
        {
        byte[] salt = null;
        if(this.salt != null)
          { salt = Base64Codec.decodeToBytes(this.salt); }

        try
          { ret = passwordHash.equals(hasher.hashWithVersion(pass, salt, version)); }
        catch(NullPointerException ex)
          { ret = false; /*- no stored salt */ }

        if(ret == true)
          {
          // Example: a migrated version 0 entry, after a correct password, is rehashed with a new
          // salt at version 1 and the whole user file is saved.
          if(version != hasher.getHashVersion())
            {
            setPassword(pass, hasher);
            users.save();
            }
          }
        }

      return ret;
      }

    }

  }
