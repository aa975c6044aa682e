/*
 * Starts a local HTTP server on a free port that records the method and body it gets and answers
 * with a fixed JSON result. It then checks that MGConnectionManager.request posts the body and
 * parses the status, message and result code from the reply. With the offline switch on, a request
 * gives a communication failure instead. The offline flag is static and shared, so the test clears
 * it before the online call and clears it again at the end.
 */
package com.talbeza.android.sh_hanadan.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * MGConnectionManager sends a real HTTP request and turns the server's JSON result into the app's code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MGConnectionManagerTest {

    @Test
    public void postsAndReadsResultCode() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reads back below, and a
        // backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Slot 0 holds the request method and slot 1 the body; an array lets the handler lambda
        // store values the test reads afterwards.
        final String[] received = new String[2];
        server.createContext("/api/v1/look_inside", exchange -> {
            received[0] = exchange.getRequestMethod();
            received[1] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The result code arrives as the string "039"; the test expects getResultCode to turn
            // it into -39.
            byte[] body = "{\"result_code\":\"039\",\"message\":\"no setting\"}".getBytes(StandardCharsets.UTF_8);
            // The content length is the byte count of the encoded body, so the client reads it
            // whole.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        try {
            // The offline flag is static and other tests set it, so clearing it first makes this
            // request go out.
            MGConnectionManager.setOffline(false);
            String url = "http://localhost:" + server.getAddress().getPort() + "/api/v1/look_inside";
            // The second argument is the form body that the handler stores in received[1].
            MGConnectionManager.MGResponse response = MGConnectionManager.request(url, "CID=C001", false, false, 1, 0);
            assertEquals("POST", received[0]);
            assertEquals("CID=C001", received[1]);
            assertEquals(200, response.statusCode);
            assertEquals("no setting", response.message);
            assertEquals(-39, MGConnectionManager.getResultCode(response.resultCode));
        } finally {
            // This runs in finally so a failed assertion does not leave the port bound; stop(0)
            // closes without waiting for open exchanges.
            server.stop(0);
        }
        // offline: nothing is sent and the result is a communication failure
        MGConnectionManager.setOffline(true);
        // In offline mode the request to port 1 is not sent, and parseResultCode maps the failed
        // result to -4.
        assertEquals(-4, MGConnectionManager.parseResultCode(
                MGConnectionManager.request("http://localhost:1/x", null, false, true, 1, 0).resultCode));
        // Clearing the flag keeps later tests in the same JVM online; it is skipped if an
        // assertion above fails.
        MGConnectionManager.setOffline(false);
    }
}
