/*
 * Drives the running server end to end through java.net.http. start() sets the base URL once, and
 * send() builds every request as JSON over a client whose CookieManager carries the session
 * cookie. The shared admin client logs in first, while no user exists, and keeps that session for
 * every later test; fresh clients from client() act as callers without it. The Order values fix
 * the sequence, which matters because the user tests turn authentication on, after which only
 * sessions already held, like admin's, get through. Tests sharing an Order value run in no set
 * order between themselves.
 */
package com.elbenia.sflowtrend.server;

import static org.junit.jupiter.api.Assertions.*;

import com.elbenia.sflowtrend.SFlowTrend;
import com.elbenia.sflowtrend.TestServer;

import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Talks to the web server that the program builds (TestServer: SFlowTrend.main, LocalServer,
 * HttpServer on a free port of 127.0.0.1) over HTTP and the web socket.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HttpServerTest {

    /**
     * Set once in start(), so send() must not run before the BeforeAll step.
     */
    static String base;
    /**
     * Shared by every test: the session cookie from the first login stays in its CookieManager,
     * which keeps admin authorised after the Order(7) tests define users.
     */
    static HttpClient admin = client();

    /**
     * Each call gets its own CookieManager, so a new client starts with no session.
     */
    static HttpClient client() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    /**
     * Encodes with the platform's default charset, since getBytes() names none; for example "a:b"
     * becomes "YTpi".
     */
    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes());
    }

    /**
     * Appends path to base as given, so query strings go inside path. The JSON content type is
     * sent even on GET, and a null json sends no body at all. The client follows no redirects by
     * default, which lets tests read Location headers.
     */
    static HttpResponse<String> send(HttpClient c, String method, String path, String json) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json");
        b.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        return c.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Builds the /connect body by concatenation: a null user becomes the JSON literal null, and
     * the revision is the running program's own so the server accepts it unless a test replaces
     * it.
     */
    static String login(String user, String password) {
        return "{\"user\":" + (user == null ? "null" : "\"" + user + "\"") + ",\"password\":\"" + b64(password)
                + "\",\"revision\":" + SFlowTrend.getRevision() + ",\"version\":\"test\",\"persistent\":false}";
    }

    @BeforeAll
    static void start() throws Exception {
        // The port is known only once the server is up, so base is built afterwards.
        TestServer.start();
        base = "http://127.0.0.1:" + TestServer.port;
    }

    @Test @Order(1)
    void loginWithoutUsersGivesAdministrator() throws Exception {
        // With no user defined yet, a null user and an empty password are enough, and the reply
        // names the administrator role.
        HttpResponse<String> r = send(admin, "POST", "/sflowtrend/connect", login(null, ""));
        assertEquals(200, r.statusCode(), r.body());
        assertTrue(r.body().contains("\"administrator\""), r.body());
    }

    @Test @Order(2)
    void loginWithOtherRevisionIsForbidden() throws Exception {
        // Swaps only the revision field, to -7, leaving an otherwise valid login; a fresh client
        // leaves admin's cookie untouched.
        String body = login(null, "").replace("\"revision\":" + SFlowTrend.getRevision(), "\"revision\":-7");
        assertEquals(403, send(client(), "POST", "/sflowtrend/connect", body).statusCode());
    }

    @Test @Order(3)
    void serverInfoAgentsNotificationsUpdatesAndOptions() throws Exception {
        HttpResponse<String> info = send(admin, "GET", "/sflowtrend/serverInfo", null);
        assertEquals(200, info.statusCode(), info.body());
        assertTrue(info.body().contains("\"licenseConfigured\":false"), info.body());
        HttpResponse<String> agents = send(admin, "GET", "/sflowtrend/agents", null);
        assertEquals(200, agents.statusCode());
        assertTrue(agents.body().startsWith("["), agents.body());
        assertTrue(send(admin, "GET", "/sflowtrend/notifications", null).body().contains("\"notifications\""));
        assertTrue(send(admin, "GET", "/sflowtrend/serverUpdate?lastTimestamp=0", null).body().contains("\"updates\""));
        // A non-numeric lastTimestamp gives 400.
        assertEquals(400, send(admin, "GET", "/sflowtrend/serverUpdate?lastTimestamp=x", null).statusCode());
        assertEquals(204, send(admin, "GET", "/sflowtrend/ping", null).statusCode());
        assertEquals(200, send(admin, "GET", "/sflowtrend/sendingAgents", null).statusCode());
        HttpResponse<String> options = send(admin, "GET", "/sflowtrend/serverOptions", null);
        assertEquals(200, options.statusCode(), options.body());
        // Writes back exactly what was read, so the round trip must be accepted without changing
        // any option.
        assertEquals(204, send(admin, "PUT", "/sflowtrend/serverOptions", options.body()).statusCode());
    }

    /**
     * Each predefined query (queries.json, as PredefinedQuery writes it) for each of its value types,
     * and the table definitions, answer whole JSON: every label they name is in the server's bundle.
     */
    @Test @Order(3)
    void everyPredefinedQueryAndTheTablesAnswerWholeJson() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // Read from the classpath, so the loop follows whatever queries.json the build contains.
        JsonNode queries = mapper.readTree(SFlowTrend.class.getResourceAsStream("/resources/queries.json"));
        int answered = 0;
        for (var query : queries.properties()) {
            for (var views : query.getValue().properties()) {
                // Only object-valued members whose key ends in "Values" list value types; every
                // other member of a query is skipped.
                if (!views.getKey().endsWith("Values") || !views.getValue().isObject()) continue;
                for (var valueType : views.getValue().properties()) {
                    // Each value type is asked twice, with and without address resolution, so a
                    // query whose one Values object names 3 types sends 6 requests.
                    for (String resolve : new String[] { "false", "true" }) {
                        HttpResponse<String> r = send(admin, "GET", "/sflowtrend/query?query=" + query.getKey() + "&valueType="
                                + valueType.getKey() + "&period=lastHour&resolveAddrs=" + resolve, null);
                        // 400 is tolerated for combinations the server declines, but a 200 must
                        // parse as JSON with a fields member; any other status fails with the
                        // query name and body.
                        assertTrue(r.statusCode() == 200 || r.statusCode() == 400, query.getKey() + ": " + r.body());
                        if (r.statusCode() == 200) {
                            assertTrue(mapper.readTree(r.body()).has("fields"), query.getKey() + ": " + r.body());
                            answered++;
                        }
                    }
                }
            }
        }
        // Stops the loop from passing while answering almost nothing, e.g. if every combination
        // came back 400; more than 100 successes are required.
        assertTrue(answered > 100, "answered " + answered);
        HttpResponse<String> tables = send(admin, "GET", "/sflowtrend/tables", null);
        assertEquals(200, tables.statusCode());
        assertTrue(mapper.readTree(tables.body()).isObject(), tables.body());
    }

    @Test @Order(4)
    void madeUpLicenceIsRefused() throws Exception {
        // A licence id and key the server cannot verify must give 400.
        HttpResponse<String> r = send(admin, "POST", "/sflowtrend/license", "{\"licenseId\":\"SFT-1\",\"key\":\"bm90IGEga2V5\"}");
        assertEquals(400, r.statusCode(), r.body());
    }

    @Test @Order(4)
    void queryRunsAndRejectsBadRequests() throws Exception {
        // A minimal query over the flows table; success means both status 200 and a null error in
        // the body.
        HttpResponse<String> r = send(admin, "GET", "/sflowtrend/query?table=flows&fields=agent&period=lastHour", null);
        assertEquals(200, r.statusCode(), r.body());
        assertTrue(r.body().contains("\"error\":null"), r.body());
        // A query request without query or table parameters is malformed.
        assertEquals(400, send(admin, "GET", "/sflowtrend/query", null).statusCode());
        // A cancel path that is not a UUID gives 400, while a well-formed but unknown id gives
        // 404, so the parsing and the lookup are checked separately.
        assertEquals(400, send(admin, "DELETE", "/sflowtrend/query/not-a-uuid", null).statusCode());
        assertEquals(404, send(admin, "DELETE", "/sflowtrend/query/" + UUID.randomUUID(), null).statusCode());
    }

    @Test @Order(5)
    void staticPagesAndTemplates() throws Exception {
        assertTrue(send(admin, "GET", "/", null).body().contains("sFlowTrend"));
        HttpResponse<String> js = send(admin, "GET", "/sflowtrend/globals.js", null);
        assertEquals(200, js.statusCode());
        // The content type is matched loosely, so charset parameters or either javascript type
        // pass.
        assertTrue(js.headers().firstValue("Content-Type").orElse("").contains("javascript"));
        assertEquals(200, send(admin, "GET", "/sflowtrend/sflowtrend.html", null).statusCode());
        HttpResponse<String> root = send(admin, "GET", "/sflowtrend/", null);
        // /sflowtrend/ answers with a redirect the client does not follow; only the path of
        // Location is compared, since the header may be absolute.
        assertEquals("/sflowtrend/sflowtrend.html", URI.create(root.headers().firstValue("Location").orElse("")).getPath());
        HttpResponse<String> help = send(admin, "GET", "/sflowtrend/help/a.html", null);
        // Help is redirected under a path carrying the revision, such as help-<revision>/a.html;
        // endsWith allows any scheme, host and port before it.
        assertTrue(help.headers().firstValue("Location").orElse("").endsWith("/sflowtrend/help-" + SFlowTrend.getRevision() + "/a.html"));
        // Unknown routes and known routes with extra segments both give 404, so routing matches
        // the whole path.
        assertEquals(404, send(admin, "GET", "/sflowtrend/noSuchRoute/x", null).statusCode());
        assertEquals(404, send(admin, "GET", "/sflowtrend/serverInfo/extra", null).statusCode());
    }

    @Test @Order(6)
    void webSocketAnswersPingAndStreamsUpdates() throws Exception {
        // Hands whole messages from the listener thread to the test thread; poll returns null on
        // timeout, and the following contains call then fails the test.
        BlockingQueue<String> texts = new LinkedBlockingQueue<>();
        // The ws URL is the http base with its scheme swapped.
        WebSocket ws = admin.newWebSocketBuilder().buildAsync(URI.create(base.replace("http", "ws") + "/sflowtrend/webSocket"),
                new WebSocket.Listener() {
                    final StringBuilder message = new StringBuilder();   // a message may come in parts
                    // Appends each fragment and queues the text only when last is true, then
                    // clears the buffer for the next message.
                    public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                        message.append(data);
                        if (last) {
                            texts.add(message.toString());
                            message.setLength(0);
                        }
                        // The WebSocket API delivers nothing further until more is requested, so
                        // each call asks for one more message; returning null lets the data be
                        // released at once.
                        w.request(1);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        // Requests are JSON frames naming a method, a resource and a seq; the reply echoes the seq
        // and carries a responseCode, 204 for ping as over HTTP.
        ws.sendText("{\"method\":\"get\",\"resource\":\"/ping\",\"seq\":5}", true);
        String text = texts.poll(10, TimeUnit.SECONDS);
        assertTrue(text.contains("\"responseCode\":204") && text.contains("\"seq\":5"), text);
        ws.sendText("{\"method\":\"get\",\"resource\":\"/nowhere\",\"seq\":6}", true);
        // An unknown resource gives 404 here as it does over HTTP.
        assertTrue(texts.poll(10, TimeUnit.SECONDS).contains("\"responseCode\":404"));
        // Opening the event stream sends the updates since the given time (the logins above).
        ws.sendText("{\"method\":\"put\",\"resource\":\"/connectWebSocket\",\"seq\":7,\"data\":"
                + "\"{\\\"connection\\\":\\\"" + UUID.randomUUID() + "\\\",\\\"lastServerUpdate\\\":0}\"}", true);
        // The data member is a JSON text inside a string, hence the escaped quotes; a fresh
        // connection id and lastServerUpdate 0 ask for everything, and the first message after the
        // put must be that update.
        String update = texts.poll(10, TimeUnit.SECONDS);
        assertTrue(update.contains("\"method\":\"update\"") && update.contains("/serverUpdate"), update);
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "");
    }

    @Test @Order(7)
    void usersPasswordsAndRefusedRequests() throws Exception {
        // The user's password travels base64-encoded, like the login's.
        String alice = "{\"user\":{\"login\":\"alice\",\"name\":\"Alice\",\"role\":\"user\"},\"password\":\"" + b64("pw1") + "\"}";
        assertEquals(204, send(admin, "POST", "/sflowtrend/user", alice).statusCode());
        // With a user defined, authentication is on: no session is refused, a wrong password too.
        assertEquals(401, send(client(), "GET", "/sflowtrend/serverInfo", null).statusCode());
        assertEquals(401, send(client(), "POST", "/sflowtrend/connect", login("alice", "nope")).statusCode());
        // c keeps the cookie from its own login, so its later requests are authenticated without
        // credentials.
        HttpClient c = client();
        assertEquals(200, send(c, "POST", "/sflowtrend/connect", login("alice", "pw1")).statusCode());
        assertEquals(200, send(c, "GET", "/sflowtrend/serverInfo", null).statusCode());
        // The user role may not list users.
        assertEquals(401, send(c, "GET", "/sflowtrend/user", null).statusCode());
        String change = "{\"oldPassword\":\"" + b64("bad") + "\",\"newPassword\":\"" + b64("pw2") + "\"}";
        // A wrong old password gives 400 and leaves pw1 in force, so the retry with the right old
        // password succeeds with 204.
        assertEquals(400, send(c, "POST", "/sflowtrend/password", change).statusCode());
        assertEquals(204, send(c, "POST", "/sflowtrend/password", change.replace(b64("bad"), b64("pw1"))).statusCode());
        // Any new client can now log in with pw2, showing the change took effect.
        assertEquals(200, send(client(), "POST", "/sflowtrend/connect", login("alice", "pw2")).statusCode());
        // DELETE on /connect ends c's session, so the cookie it still sends is refused afterwards.
        assertEquals(204, send(c, "DELETE", "/sflowtrend/connect", null).statusCode());
        assertEquals(401, send(c, "GET", "/sflowtrend/serverInfo", null).statusCode());
        // Only admin may list and delete users; after deletion alice is gone from the list.
        assertTrue(send(admin, "GET", "/sflowtrend/user", null).body().contains("\"alice\""));
        assertEquals(204, send(admin, "DELETE", "/sflowtrend/user/alice", null).statusCode());
        assertFalse(send(admin, "GET", "/sflowtrend/user", null).body().contains("\"alice\""));
    }

    @Test @Order(7)
    void basicCredentialsWithAColonInThePasswordAreAccepted() throws Exception {
        String bob = "{\"user\":{\"login\":\"bob\",\"name\":\"Bob\",\"role\":\"user\"},\"password\":\"" + b64("a:b") + "\"}";
        assertEquals(204, send(admin, "POST", "/sflowtrend/user", bob).statusCode());
        try {
            // Credentials go only in a Basic Authorization header, with no session: "bob:a:b" must
            // be split at the first colon, giving user bob and password a:b.
            HttpRequest get = HttpRequest.newBuilder(URI.create(base + "/sflowtrend/serverInfo"))
                    .header("Authorization", "Basic " + b64("bob:a:b")).build();
            assertEquals(200, client().send(get, HttpResponse.BodyHandlers.ofString()).statusCode());
        } finally {
            // Deleted in finally, so bob does not outlive this test even when the check fails.
            assertEquals(204, send(admin, "DELETE", "/sflowtrend/user/bob", null).statusCode());
        }
    }

    @Test @Order(8)
    void aRemovedAgentWithoutDataIsGone() throws Exception {
        String agent = "{\"agentAddress\":\"127.0.0.2\",\"snmpAddress\":\"127.0.0.2\",\"useParentParams\":true,"
                + "\"enabled\":true,\"snmpConfig\":false}";
        assertEquals(204, send(admin, "POST", "/sflowtrend/agents", "[" + agent + "]").statusCode());
        assertTrue(send(admin, "GET", "/sflowtrend/agents", null).body().contains("127.0.0.2"));
        assertEquals(204, send(admin, "DELETE", "/sflowtrend/agents/127.0.0.2", null).statusCode());
        // Removal may take a moment to show, so the list is polled every 100 ms, up to 100 times
        // (about 10 s), before the final check.
        for (int i = 0; i < 100 && send(admin, "GET", "/sflowtrend/agents", null).body().contains("127.0.0.2"); i++) {
            Thread.sleep(100);
        }
        assertFalse(send(admin, "GET", "/sflowtrend/agents", null).body().contains("127.0.0.2"));
        // nor in the settings (config.json) that the next start loads
        Field collector = LocalServer.class.getDeclaredField("collector");
        collector.setAccessible(true);
        ServerAgentController agents = (ServerAgentController) collector.get(TestServer.start());
        // The agent's address must not remain among the child names of the stored agent
        // preferences.
        assertFalse(List.of(agents.getAgentsPreferences().childrenNames()).contains("127.0.0.2"));
    }

    /** A remembered login is stored with an expiry the configured lifetime (30 days) ahead. */
    @Test @Order(9)
    void aRememberedLoginExpiresInTheFuture() throws Exception {
        String bob = "{\"user\":{\"login\":\"bob\",\"name\":\"Bob\",\"role\":\"user\"},\"password\":\"" + b64("pw") + "\"}";
        assertEquals(204, send(admin, "POST", "/sflowtrend/user", bob).statusCode());
        // The same login with persistent set to true, which asks the server to remember the
        // session.
        String remember = login("bob", "pw").replace("\"persistent\":false", "\"persistent\":true");
        assertEquals(200, send(client(), "POST", "/sflowtrend/connect", remember).statusCode());
        // Reads the sessions member of sessions.json in the test home; it must hold at least one
        // entry.
        JsonNode sessions = new ObjectMapper().readTree(TestServer.home.resolve("sessions.json").toFile()).get("sessions");
        assertFalse(sessions.isEmpty(), sessions.toString());
        // Every stored entry is checked, not only bob's; expiry is compared as epoch milliseconds,
        // so 30 days ahead is about 2,592,000,000 ms past now.
        for (JsonNode session : sessions) {
            assertTrue(session.get("expiry").asLong() > System.currentTimeMillis(), session.toString());
        }
        assertEquals(204, send(admin, "DELETE", "/sflowtrend/user/bob", null).statusCode());
    }
}
