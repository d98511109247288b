/*
 * Keeps "remember me" logins for the local server. Each session maps a random decimal id to a
 * salted SHA-256 hash of a random token, plus the user, an expiry and a used flag, and the map is
 * written out through the inherited save(). persistSession creates a session and hands back the id
 * and raw token as HttpOnly cookies. authorise reads those two cookies back, checks the token
 * against the stored hash and, on first use, issues a fresh session in its place. unpersistSession
 * deletes a session and returns cookies that clear the browser copies, while a timer task started
 * by open drops expired entries. The sessions map is the lock for all session state, and the
 * digest is locked separately around each hash.
 */
package com.elbenia.sflowtrend.auth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.events.EventSeverity;
import com.elbenia.sflowtrend.e.LocalServer;
import com.elbenia.sflowtrend.support.Base64Codec;
import com.elbenia.sflowtrend.prefs.PersistentObject;
import com.elbenia.sflowtrend.servlet.ConnectServlet;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class PersistentSessions extends PersistentObject<PersistentSessions>
  {
  private static final String SESSIONS_KEY = "sessions";

  private static final String LOGIN_ID_COOKIE = "login-id";
  private static final String LOGIN_TOKEN_COOKIE = "login-token";

  /**
   * The cleanup task first runs 83 seconds after open and then every 83 seconds.
   */
  private static final long CLEANUP_PERIOD_MILLIS = 83 * 1000;

  /**
   * Once a session's token has been accepted, markUsed cuts its expiry to 30 s from then; during
   * that window the same cookies still authorise, but no new cookies are issued.
   */
  private static final long REUSE_WINDOW_MILLIS = 30 * 1000;

  /**
   * Read once when the class loads. It is used as the cookie max-age in seconds and, multiplied by
   * 1000L, for the stored expiry.
   */
  private static final int SESSION_LIFETIME_SECONDS = Configuration2.persistentSessionLifetime.getIntValue();

  private static final Logger logger = Logger.getLogger("com.elbenia.sflowtrend.server");

  @JsonProperty(SESSIONS_KEY)
  private Map<String, Session2> sessions = new HashMap<String, Session2>();
  private transient LocalServer server;
  private transient String cookiePath;
  private transient SecureRandom random = new SecureRandom();
  /**
   * A single shared SHA-256 instance. Callers synchronize on it because reset, update and digest
   * must not interleave between threads.
   */
  private transient MessageDigest digest;

  /**
   * Only this path sets digest, server and cookiePath. An instance obtained any other way would
   * throw NullPointerException in authorise or persistSession.
   */
  static PersistentSessions open(LocalServer localServer, Timer timer, String cookiePath, File f) throws IOException, NoSuchAlgorithmException
    {
    if(!f.exists())
      { f.createNewFile(); }

    // The first call removes read permission for everyone and the second grants it back to the
    // owner only, so the file of token hashes is owner-readable where the file system allows it.
    f.setReadable(false, false);
    f.setReadable(true, true);
    PersistentSessions ret = PersistentObject.load(f, new TypeReference<PersistentSessions>(){}, true);

    ret.digest = MessageDigest.getInstance("SHA-256");
    ret.server = localServer;
    ret.cookiePath = cookiePath;

    // Uses ret.new because the task is an inner class that works on this instance's map and save.
    timer.schedule(ret.new ExpireSessionsTask(), CLEANUP_PERIOD_MILLIS, CLEANUP_PERIOD_MILLIS);

    return ret;
    }

  /**
   * @param sessions the sessions
   */
  @JsonCreator
  private PersistentSessions(@JsonProperty(SESSIONS_KEY) Map<String, Session2> sessions)
    {
    if(sessions != null)
      { this.sessions = sessions; }
    else
      { new HashMap<String, PersistentSessions.Session2>(); }
    }

  /**
   * Returns null when either cookie is absent. On the first valid use it returns the user with
   * fresh cookies, and on a repeat use within the reuse window the user with null cookies. In
   * every other case it returns a null user with expiring cookies.
   */
  public SessionCookies authorise(HttpServletRequest request)
    {
    SessionCookies ret = null;

    try
      {
      CookieParser cookies = new CookieParser(request.getCookies());

      synchronized(sessions)
        {
        Session2 session = sessions.get(cookies.getLoginId());
        // An expired entry is treated as absent here but left in the map; ExpireSessionsTask
        // removes it later.
        if(session != null && session.isExpired(new Date()) == true)
          { session = null; }

        if(session != null)
          {
          String user = session.verifyToken(cookies.getToken(), digest);

          if(user != null)
            {
            // On the first reconnect the old session keeps working for 30 s, while persistSession
            // issues a new id and token pair with a full lifetime. The nested
            // synchronized(sessions) inside it is allowed because Java monitors are reentrant.
            if(session.isUsed() == false)
              {
              session.markUsed();
              String addr = ConnectServlet.getRemoteHostName(request);
              server.logEvent(EventSeverity.informational, ServerResource.eventUserReconnected, addr, user);
              logger.info("PersistentSesions.authorise: " + addr + " connected as user: " + user);

              ret = persistSession(user);
              }
            else
              { ret = new SessionCookies(user, null); }
            }
          else
            {
            // A token mismatch deletes the session outright, so one wrong token for an id ends
            // that session.
            sessions.remove(cookies.getLoginId());
            try
              { save(); }
            catch(IOException ex)
              { Debugger.logWarning(logger, "PersistentSessions.authorise", ServerResource.userManagerStorageException, ex.getLocalizedMessage()); }
            }
          }

        // Reached for an unknown id, an expired session or a rejected token; the reply tells the
        // browser to drop both cookies.
        if(ret == null)
          { ret = expiredCookies(cookies.getLoginId(), cookies.getToken()); }
        }
      }
    catch(MissingCookieException ex)
      { /*- no prior persistent session */ }

    return ret;
    }

  /**
   * Draws an 8-byte salt and a 32-byte token. Only the salted hash and the salt are stored, so the
   * raw token exists only in the cookie returned here.
   */
  SessionCookies persistSession(String login)
    {
    byte[] salt = new byte[8];
    random.nextBytes(salt);

    byte[] rawToken = new byte[32];
    random.nextBytes(rawToken);

    byte[] hashedToken;
    synchronized(digest)
      {
      digest.reset();
      digest.update(salt);
      hashedToken = digest.digest(rawToken);
      }

    String id = null;
    synchronized(sessions)
      {
      do
        {
        byte[] rawId = new byte[16];
        random.nextBytes(rawId);
        // BigInteger over 16 random bytes is signed, for example negative when the first byte's
        // high bit is set, so abs yields a non-negative decimal of up to 39 digits. The loop
        // redraws on the rare collision with an existing id.
        id = new BigInteger(rawId).abs().toString();
        }
      while(sessions.containsKey(id) == true);

      sessions.put(id,
                   new Session2(Base64Codec.encodeToBase64String(hashedToken),
                                Base64Codec.encodeToBase64String(salt),
                                login,
                                new Date(System.currentTimeMillis() + (SESSION_LIFETIME_SECONDS * 1000L))));
      // Saving inside the lock keeps the written file in step with the map. A failed save is only
      // logged, and the cookies are still returned.
      try
        { save(); }
      catch(IOException ex)
        { Debugger.logWarning(logger, "PersistentSessions.persistSession", ServerResource.userManagerStorageException, ex.getLocalizedMessage()); }
      }

    Cookie[] cookies =
      {
      new Cookie(LOGIN_ID_COOKIE, id),
      new Cookie(LOGIN_TOKEN_COOKIE, Base64Codec.encodeToBase64String(rawToken))
      };

    for(Cookie c : cookies)
      {
      // The cookie max-age matches the stored expiry, so the browser drops the cookies at about
      // the time the server stops accepting them.
      c.setMaxAge(SESSION_LIFETIME_SECONDS);
      c.setHttpOnly(true);
      c.setPath(cookiePath);
      }

    return new SessionCookies(login, cookies);
    }

  /**
   * Returns null when either cookie is missing. Otherwise it removes the session, even an unknown
   * id, saves, and returns deletion cookies.
   */
  Cookie[] unpersistSession(Cookie[] clientCookies)
    {
    Cookie[] ret = null;

    try
      {
      CookieParser cookies = new CookieParser(clientCookies);

      synchronized(sessions)
        {
        sessions.remove(cookies.getLoginId());

        try
          { save(); }
        catch(IOException ex)
          { Debugger.logWarning(logger, "PersistentSessions.unpersistSession", ServerResource.userManagerStorageException, ex.getLocalizedMessage()); }
        }

      ret = expiredCookies(cookies.getLoginId(), cookies.getToken()).getCookies();
      }
    catch(MissingCookieException ex)
      { /*- not a persistent session */ }

    return ret;
    }

  /**
   * A cookie with max-age 0 and the same name and path makes the browser delete its stored copy,
   * which is why the path must equal the cookiePath used when the cookies were set.
   */
  private SessionCookies expiredCookies(String loginId, String token)
    {
    Cookie[] ret =
      {
      new Cookie(LOGIN_ID_COOKIE, loginId),
      new Cookie(LOGIN_TOKEN_COOKIE, token)
      };

    for(Cookie c : ret)
      {
      c.setMaxAge(0);
      c.setHttpOnly(true);
      c.setPath(cookiePath);
      }

    return new SessionCookies(null, ret);
    }

  void saveSessions() throws IOException
    { save(); }

  @Override
  public String toString()
    {
    synchronized(sessions)
      { return sessions.toString(); }
    }

  /**
   * Extracts the two login cookies from a request. It stops as soon as both have been seen and
   * throws MissingCookieException when the array is null or either cookie is absent. If a name
   * repeats before the other cookie appears, the later value wins.
   */
  private static class CookieParser
    {
    private String loginId = null;
    private String token = null;

    CookieParser(Cookie[] cookies) throws MissingCookieException
      { readCookies(cookies); }

    private void readCookies(Cookie[] cookies) throws MissingCookieException
      {
      if(cookies != null)
        {
        for(Cookie c : cookies)
          {
          switch(c.getName())
            {
            case LOGIN_ID_COOKIE:
              loginId = c.getValue();
              if(token != null)
                { return; }
              break;
            case LOGIN_TOKEN_COOKIE:
              token = c.getValue();
              if(loginId != null)
                { return; }
              break;
            }
          }
        }

      throw new MissingCookieException();
      }

    final String getLoginId()
      { return loginId; }

    final String getToken()
      { return token; }

    }

  /**
   * One stored session. The token hash and salt are Base64 text, and used records whether
   * authorise has already rotated it.
   */
  private static class Session2
    {
    private static final String TOKEN_KEY = "token";
    private static final String SALT_KEY = "salt";
    private static final String USER_KEY = "user";
    private static final String EXPIRY_KEY = "expiry";
    private static final String USED_KEY = "used";

    @JsonProperty(TOKEN_KEY)
    private String token;
    @JsonProperty(SALT_KEY)
    private String salt;
    @JsonProperty(USER_KEY)
    private String user;
    @JsonProperty(EXPIRY_KEY)
    private Date expiry;
    @JsonProperty(USED_KEY)
    private boolean used;

    @JsonCreator
    private Session2(@JsonProperty(TOKEN_KEY) String token,
        @JsonProperty(SALT_KEY) String salt,
        @JsonProperty(USER_KEY) String user,
        @JsonProperty(EXPIRY_KEY) Date expiry,
        @JsonProperty(USED_KEY) boolean used)
      {
      this.token = token;
      this.salt = salt;
      this.user = user;
      this.expiry = expiry;
      this.used = used;
      }

    Session2(String token, String salt, String user, Date expiry)
      { this(token, salt, user, expiry, false); }

    /**
     * Rehashes the presented token with this session's salt and compares the result with the
     * stored hash. It returns the owner on a match and null otherwise.
     */
    String verifyToken(String testToken, MessageDigest digest)
      {
      byte[] hashed;
      synchronized(digest)
        {
        digest.reset();
        digest.update(Base64Codec.decodeToBytes(salt));
        hashed = digest.digest(Base64Codec.decodeToBytes(testToken));
        }

      return Arrays.equals(hashed, Base64Codec.decodeToBytes(token)) == true ? user : null;
      }

    final boolean isUsed()
      { return used; }

    final void markUsed()
      {
      used = true;
      expiry = new Date(System.currentTimeMillis() + REUSE_WINDOW_MILLIS);
      }

    /**
     * An expiry equal to now already counts as expired.
     */
    final boolean isExpired(Date now)
      { return expiry.after(now) == false; }

    @Override
    public String toString()
      { return "session(token = " + token + "salt = " + salt + ", user = " + user + "expiry = " + expiry + ", used = " + used + ")"; }

    }

  /**
   * Thrown by CookieParser only to signal that no complete cookie pair was sent.
   */
  private static class MissingCookieException extends Exception
    {
    }

  /**
   * Result of a session check: a null user means not authorised, and null cookies mean there is
   * nothing to send back.
   */
  public static final class SessionCookies
    {
    private Cookie[] cookies;
    private String user;

    private SessionCookies(String user, Cookie[] cookies)
      {
      this.cookies = cookies;
      this.user = user;
      }

    public final String getUser()
      { return user; }

    public final Cookie[] getCookies()
      { return cookies; }

    }

  /**
   * Runs on the Timer thread under the same lock as requests. It saves on every run, even when
   * nothing was removed.
   */
  private class ExpireSessionsTask extends TimerTask
    {
    @Override
    public void run()
      {
      Date now = new Date();

      synchronized(sessions)
        {
        for(Iterator<Map.Entry<String,Session2>> it = sessions.entrySet().iterator(); it.hasNext();)
          {
          Session2 session = it.next().getValue();
          if(session.isExpired(now) == true)
            { it.remove(); }
          }

        try
          { save(); }
        catch(IOException ex)
          { Debugger.logWarning(logger, "PersistentSessions.ExpireSessionsTask.run", ServerResource.userManagerStorageException, ex.getLocalizedMessage()); }
        }
      }

    }
  }
