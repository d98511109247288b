package com.elbenia.sflowtrend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/** The server's own start path, in-process: the web root and the API answer on 127.0.0.1. */
class ServerStartTest {

    @Test
    void startedServerAnswersTheWebRootAndALogin() throws Exception {
        com.elbenia.sflowtrend.server.LocalServer server = TestServer.start();
        String base = "http://127.0.0.1:" + TestServer.port;
        // Redirects are followed (except from HTTPS to HTTP, under the NORMAL policy), so a root
        // that redirects is still followed to the page that must answer 200.
        HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

        assertEquals(200, client.send(HttpRequest.newBuilder(URI.create(base + "/")).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());

        // The login is built by hand as a JSON string: a null user, a password of zero bytes in
        // Base64, the server's own revision number and persistent false.
        String login = "{\"user\":null,\"password\":\"" + Base64.getEncoder().encodeToString(new byte[0])
                + "\",\"revision\":" + SFlowTrend.getRevision() + ",\"version\":\"test\",\"persistent\":false}";
        HttpResponse<String> r = client.send(HttpRequest.newBuilder(URI.create(base + "/sflowtrend/connect"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(login)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode(), r.body());
        assertTrue(r.body().contains("\"administrator\""), r.body());
        // no licence file: unlicensed, five agents, collection off
        assertEquals("sFlowTrend", SFlowTrend.getProductName());
        assertEquals(5, server.getStatus().getMaxAgents());
        assertEquals(com.elbenia.sflowtrend.server.LocalServer.ServerState.stopped, server.getStatus().getServerState());
        // File.length() gives 0 for a missing file, so this fails both when the file is absent and
        // when it is empty.
        assertTrue(TestServer.home.resolve("geoip.dat").toFile().length() > 0);
    }
}
