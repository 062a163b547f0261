/*
 * Points the config's base URL at a loopback HTTP server and checks how MonumentDeviceCodeApi.poll
 * maps each answer. Each test sets the server's status, body and Set-Cookie header just before
 * calling poll. The three volatile fields are written on the test thread and read on the server's
 * handler thread, so calls must not overlap.
 */
package com.lorvivik.monumentmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.electronwill.nightconfig.core.Config;
import com.lorvivik.monumentmod.client.api.MonumentDeviceCodeApi;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** poll's branches for answers the stand-in service never gives, from a canned server. */
class DeviceCodePollTest {
    private static HttpServer server;
    private static volatile int status;
    private static volatile String body;
    private static volatile String cookie;

    @BeforeAll
    static void startCannedServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/device/code/poll", ex -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // A null cookie sends no Set-Cookie header at all.
            if (cookie != null) ex.getResponseHeaders().add("Set-Cookie", cookie);
            ex.sendResponseHeaders(status, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        Config config = Config.inMemory();
        // The base URL ends in a slash while the handler's path starts with one, so the tests only
        // reach the handler if poll joins the two without doubling the slash.
        config.set("monument.baseUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
        // Loaded into the shared spec, which is where poll reads its base URL from.
        MonumentConfig.SPEC.load(config);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static Object poll(int status, String body, String cookie) throws Exception {
        DeviceCodePollTest.status = status;
        DeviceCodePollTest.body = body;
        DeviceCodePollTest.cookie = cookie;
        return MonumentDeviceCodeApi.poll("device-code");
    }

    @Test
    void notApprovedAnswersBecomeStatusStrings() throws Exception {
        // Each answer other than an approval becomes a string: the detail text of a JSON 400 or
        // 410, error for a 400 whose body is not JSON, validation_error for a 422 whose detail is
        // a list, http_ plus the status for other codes, and the status field of a 200 that is not
        // approved.
        assertEquals("slow_down", poll(400, "{\"detail\":\"slow_down\"}", null));
        assertEquals("error", poll(400, "Bad Request", null));
        assertEquals("validation_error", poll(422, "{\"detail\":[{\"loc\":[\"body\",\"device_code\"]}]}", null));
        assertEquals("gone", poll(410, "{\"detail\":\"gone\"}", null));
        assertEquals("http_503", poll(503, "Service Unavailable", null));
        assertEquals("denied", poll(200, "{\"status\":\"denied\"}", null));
    }

    @Test
    void approvalTakesTheRefreshTokenFromTheCookieAndNeedsOne() throws Exception {
        String approved = "{\"status\":\"approved\",\"device_id\":\"device-1\",\"access_token\":\"access\",\"expires_in\":900}";
        // On approval, the refresh token is the value of the monument_rt cookie and not a body
        // field, e.g. monument_rt=from-cookie; Path=/; HttpOnly gives from-cookie.
        assertEquals(new MonumentDeviceCodeApi.PollApproved("device-1", "access", 900, "from-cookie"),
                poll(200, approved, "monument_rt=from-cookie; Path=/; HttpOnly"));
        // An approval without that cookie throws instead of returning a result.
        assertThrows(RuntimeException.class, () -> poll(200, approved, "other=1"));
    }
}
