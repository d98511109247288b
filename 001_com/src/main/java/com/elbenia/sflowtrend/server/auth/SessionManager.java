/*
 * Keeps persistent login sessions, stored as JSON, that let a browser sign back in from a pair of
 * cookies. persistSession issues a random login id and token, keeps only a salted SHA-256 digest
 * of the token, and returns the cookies. authorise reads the cookies back, checks the digest and
 * exchanges a valid pair for a fresh one, while unpersistSession drops a session on logout. The
 * sessions map is shared by request threads and a timer task that removes expired records, so each
 * access locks on it, and changes are saved to storage. Instances must come from create, which
 * sets the digest, server and cookie path that deserialisation leaves unset.
 */
package com.elbenia.sflowtrend.server.auth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.event.Severity;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.server.servlet.RequestInfo;
import com.elbenia.sflowtrend.support.Base64Codec;
import com.elbenia.sflowtrend.support.PersistentObject;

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
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.server.Request;

import tools.jackson.core.type.TypeReference;

public class SessionManager extends PersistentObject<SessionManager> {

    private static final String SESSIONS_KEY = "sessions";
    
    private static final String LOGIN_ID_COOKIE = "login-id";
    private static final String LOGIN_TOKEN_COOKIE = "login-token";
    
    /**
     * Expired records are swept every 83 seconds, starting 83 seconds after create.
     */
    private static final long CLEANUP_INTERVAL_MS = 83 * 1000;
    /**
     * After markUsed, a record expires 30 seconds later, so the old cookies keep authorising until
     * a sweep after that point removes the record.
     */
    private static final long USED_GRACE_MS = 30 * 1000;
    
    /**
     * Lifetime in seconds, read once at class load. It sets both the record expiry and the cookie
     * max-age.
     */
    private final static int SESSION_LIFETIME = Configuration2.serverWebserverPersistentSessionLifetime.getInt();
    
    private static final Logger LOG3 = Logger.getLogger("com.elbenia.sflowtrend.server");
    
    /**
     * Makes the file readable only by its owner: the first call removes read access for everyone,
     * and the second grants it back to the owner alone. Fields that are not serialised are set
     * after loading, and the cleanup task is scheduled last, once the instance is complete.
     */
    static SessionManager create(LocalServer localServer, Timer timer, String cookiePath, File storage) throws IOException, NoSuchAlgorithmException {
        if (!storage.exists())
            storage.createNewFile();
        
        storage.setReadable(false, false);
        storage.setReadable(true, true);
        
        SessionManager session = PersistentObject.loadOrCreate(storage, new TypeReference<SessionManager>() {}, true);
        String alg = "SHA-256";
        session.digest = MessageDigest.getInstance(alg);
        session.localServer = localServer;
        session.cookiePath = cookiePath;
        
        timer.schedule(session.new ExpireSessionsTask(), CLEANUP_INTERVAL_MS, CLEANUP_INTERVAL_MS);
        
        return session;
    }
    
    // instance members
    
    @JsonProperty(SESSIONS_KEY)
    private Map<String, SessionRecord> sessions = new HashMap<>();
    
    private LocalServer localServer;
    private String cookiePath;
    
    /**
     * random is created in the constructor, so it exists for loaded and new instances alike.
     * digest is only set by create.
     */
    private SecureRandom random;
    private MessageDigest digest;
    
    /**
     * Called by Jackson with the stored map. If the map is missing, the field keeps the empty
     * HashMap from its initialiser.
     */
    @JsonCreator
    private SessionManager(@JsonProperty(SESSIONS_KEY) Map<String, SessionRecord> sessions) {
        random = new SecureRandom();
        
        if (sessions != null)
            this.sessions = sessions;
        else
            sessions = new HashMap<>();
    }
    
    /**
     * Returns null when the request lacks either cookie. Otherwise the login id selects a record
     * and the token is checked against its digest. A used record yields the user with no cookies.
     * An unused record is marked used and replaced by a new session, whose cookies the caller must
     * send. An unknown id or a wrong token yields a null user, with cookies that expire the
     * client's pair.
     */
    public AuthResult authorise(Request request) {
        try {
            CookieParser cp = new CookieParser(Request.getCookies(request));
            synchronized (sessions) {
                SessionRecord sr = sessions.get(cp.getLoginId());
                if (sr != null) {
                    String user = sr.verifyToken(cp.getToken(), digest);
                    if (user != null) {
                        // A record that was already exchanged still authorises but issues no
                        // further sessions, so each cookie pair is exchanged at most once.
                        if (sr.isUsed())
                            return new AuthResult(user, null);
                        // Marking the record used shortens the old record's expiry to the
                        // 30-second grace period. persistSession then adds a separate record for
                        // the new cookies.
                        sr.markUsed();
                        final String host = RequestInfo.describeClient(request);
                        localServer.logEvent(Severity.informational, ServerResource.eventUserReconnected, host, user);
                        LOG3.info(() -> "PersistentSesions.authorise: " + host + " connected as user: " + user);
                        return persistSession(user);
                    }
                    else {
                        // A token that does not match removes the record entirely, so that login
                        // id cannot be tried again.
                        sessions.remove(cp.getLoginId());
                        try {
                            save();
                        }
                        catch (IOException ex) {
                            Debugger.logWarning(LOG3,
                                    "PersistentSessions.authorise",
                                    ServerResource.userManagerStorageException,
                                    ex.getLocalizedMessage());
                        }
                    }
                }
                
                // Reached for an unknown id or a failed token check. The null user tells the
                // caller the login failed, and the cookies clear the client's copies.
                return expiredCookies(cp.getLoginId(), cp.getToken());
            }
        }
        catch (InvalidCookieException ex) {
        }
        return null;
    }
    
    /**
     * The stored token is the Base64 form of SHA-256 over the 8-byte salt followed by the 32-byte
     * token. Only the client's cookie carries the raw token, also Base64 encoded. The digest is
     * locked on its own because verifyToken shares the same MessageDigest, whose reset, update and
     * digest calls must not interleave.
     */
    AuthResult persistSession(String user) {
        byte[] salt = new byte[8];
        random.nextBytes(salt);
        byte[] tokenBytes = new byte[32];
        random.nextBytes(tokenBytes);
        byte[] digestedTokenBytes = null;
        
        synchronized (digest) {
            digest.reset();
            digest.update(salt);
            digestedTokenBytes = digest.digest(tokenBytes);
        }

        String loginId = null;
        synchronized (sessions) {
            byte[] bytes = new byte[16];
            // The 16 random bytes are read as a signed BigInteger. abs makes the id a decimal
            // string of digits only, at most 39 long; for example -2^127 becomes
            // 170141183460469231731687303715884105728. The loop retries until the id is unused.
            do {
                random.nextBytes(bytes);
                BigInteger bl = new BigInteger(bytes);
                loginId = bl.abs().toString();
            }
            while (sessions.containsKey(loginId));  // very improbable, keys are 16 bytes long
            // SESSION_LIFETIME is multiplied by 1000L so the milliseconds are computed in long.
            // For example, 2592000 seconds gives 2592000000 ms, which is more than an int can
            // hold.
            sessions.put(loginId, 
                    new SessionRecord(
                            Base64Codec.encodeToBase64String(digestedTokenBytes),
                            Base64Codec.encodeToBase64String(salt),
                            user,
                            new Date(System.currentTimeMillis() + (SESSION_LIFETIME * 1000L))));
            // A failed save is only logged. The new session then works from memory but is not on
            // disk until a later save succeeds.
            try {
                save();
            }
            catch (IOException ex) {
                Debugger.logWarning(LOG3, "PersistentSessions.persistSession", ServerResource.userManagerStorageException, ex.getLocalizedMessage());
            }
        }
        
        // Both cookies share the session lifetime, the httpOnly flag and the configured path, so
        // they are sent and expire together.
        List<HttpCookie> cookies = List.of(
            HttpCookie.build(LOGIN_ID_COOKIE, loginId).maxAge(SESSION_LIFETIME).httpOnly(true).path(cookiePath).build(),
            HttpCookie.build(LOGIN_TOKEN_COOKIE, Base64Codec.encodeToBase64String(tokenBytes)).maxAge(SESSION_LIFETIME).httpOnly(true).path(cookiePath).build());
        
        return new AuthResult(user, cookies);
    }
    
    /**
     * Removes the session named by the logout request's cookies and returns cookies that clear
     * them. Returns null when either cookie is missing. An unknown id changes nothing in the map
     * but still causes a save.
     */
    List<HttpCookie> unpersistSession(List<HttpCookie> cookies) {
        try {
            CookieParser cp = new CookieParser(cookies);
            String id = cp.getLoginId();
            synchronized (sessions) {
                sessions.remove(id);
                try {
                    save();
                }
                catch (IOException ex) {
                    Debugger.logWarning(LOG3, "PersistentSessions.unpersistSession", ServerResource.userManagerStorageException, ex.getLocalizedMessage());
                }
            }
            return expiredCookies(id, cp.getToken()).getCookies();
        }
        catch (InvalidCookieException ex) {
        }
        return null;
    }
    
    /**
     * A max-age of 0 tells the browser to delete each cookie. The same names and path are used so
     * the deletion matches the cookies set by persistSession.
     */
    private AuthResult expiredCookies(String id, String token) {
        List<HttpCookie> cookies = List.of(
            HttpCookie.build(LOGIN_ID_COOKIE, id).maxAge(0).httpOnly(true).path(cookiePath).build(),
            HttpCookie.build(LOGIN_TOKEN_COOKIE, token).maxAge(0).httpOnly(true).path(cookiePath).build());

        return new AuthResult(null, cookies);
    }
    
    /**
     * Exposes save to UserManager.terminate in this package.
     */
    void save2() throws IOException {
        save();
    }

    @Override
    public String toString() {
        synchronized (sessions) {
            return sessions.toString();
        }
    }
    
    /**
     * Pulls both cookie values out of a cookie list. InvalidCookieException means the list was
     * null or lacked one of the two names, and callers then treat the request as carrying no
     * session.
     */
    private static class CookieParser {
        
        private String loginId;
        private String token;

        CookieParser(List<HttpCookie> cookies) throws InvalidCookieException {
            loginId = null;
            token = null;
            
            parse(cookies);
        }
        
        private void parse(List<HttpCookie> cookies) throws InvalidCookieException {
            if (cookies != null) {
                // Parsing stops as soon as both names have been seen, so later cookies are
                // ignored. A name repeated before that point overwrites the earlier value; for
                // example, login-id=a, login-id=b, login-token=t gives id b.
                for (HttpCookie cookie : cookies) {
                    switch(cookie.getName()) {
                        case LOGIN_ID_COOKIE:
                            loginId = cookie.getValue();
                            if (token != null)
                                return;
                            break;
                            
                        case LOGIN_TOKEN_COOKIE:
                            token = cookie.getValue();
                            if (loginId != null)
                                return;
                            break;
                    }
                }
            }
            
            throw new InvalidCookieException();
        }
        
        final String getLoginId() {
            return loginId;
        }
        
        final String getToken() {
            return token;
        }
    }
    
    private static class InvalidCookieException extends Exception {
    }
    
    /**
     * user is null when authorisation failed. cookies is null when nothing has to be set on the
     * response, and otherwise lists the cookies to add.
     */
    public static final class AuthResult {
        private List<HttpCookie> cookies;
        private String user;
        
        private AuthResult(String user, List<HttpCookie> cookies) {
            this.cookies = cookies;
            this.user = user;
        }
        
        public final String getUser() {
            return user;
        }
        
        public final List<HttpCookie> getCookies() {
            return cookies;
        }
    }
    
    /**
     * One stored session. token and salt hold Base64 text, with token being the digest rather than
     * the raw value, and used records whether this record's cookies have already been exchanged.
     */
    private static class SessionRecord {
        
        private static final String TOKEN_KEY = "token";
        private static final String SALT_KEY = "salt";
        private static final String USER_KEY = "user";
        private static final String EXPIRY_KEY = "expiry";
        private static final String USED_KEY = "used";
        
        // fields
        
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
        private SessionRecord(
             @JsonProperty(TOKEN_KEY) String token,
             @JsonProperty(SALT_KEY) String salt,
             @JsonProperty(USER_KEY) String user,
             @JsonProperty(EXPIRY_KEY) Date expiry,
             @JsonProperty(USED_KEY) boolean used) {
            
            this.token = token;
            this.salt = salt;
            this.user = user;
            this.expiry = expiry;
            this.used = used;
        }
        
        SessionRecord(String token, String salt, String user, Date expiry) {
            this(token, salt, user, expiry, false);
        }
        
        /**
         * Recomputes the digest of the presented token with the stored salt, under the shared
         * digest's lock, then compares the byte arrays. Returns the user on a match and null
         * otherwise.
         */
        String verifyToken(String token, MessageDigest digest) {
            byte[] theirBytes;
            synchronized (digest) {
                digest.reset();
                digest.update(Base64Codec.decodeToBytes(salt));
                theirBytes = digest.digest(Base64Codec.decodeToBytes(token));
            }
            if (Arrays.equals(theirBytes, Base64Codec.decodeToBytes(this.token)))
                return user;
            else
                return null;
        }
        
        final boolean isUsed() {
            return used;
        }
        
        final void markUsed() {
            this.used = true;
            this.expiry = new Date(System.currentTimeMillis() + USED_GRACE_MS);
        }
        
        /**
         * A record whose expiry equals d counts as expired, because after is strict.
         */
        final boolean isExpired(Date d) {
            return !expiry.after(d);
        }

        @Override
        public String toString() {
            return "session(" + "token = " + token + "salt = " + salt + ", user = " + user + "expiry = " + expiry + ", used = " + used + ")";
        }

    }
  
    /**
     * Runs on the timer thread and takes the same lock as the request handlers. Removing through
     * the iterator lets entries be dropped while the map is being walked. The store is saved after
     * every sweep, even when nothing was removed.
     */
    private class ExpireSessionsTask extends TimerTask {
        @Override
        public void run() {
            Date d = new Date();
            synchronized (sessions) {
                Iterator<Map.Entry<String, SessionRecord>> it = sessions.entrySet().iterator();
                while (it.hasNext()) {
                    SessionRecord sr = it.next().getValue();
                    if (sr.isExpired(d)) {
                        it.remove();
                    }
                }
                
                try {
                    save();
                }
                catch(IOException ex) {
                    Debugger.logWarning(LOG3, "PersistentSessions.ExpireSessionsTask.run", ServerResource.userManagerStorageException, ex.getLocalizedMessage());
                }
            }
        }
    }
}
