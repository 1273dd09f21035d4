/*
 * Drives DaisyPremiumManager's membership check against local HTTP servers on the port of the
 * membership URL and reads each outcome through a listener registered before every test. The
 * listener writes "status/error" into a one-slot array. check() clears that slot, starts
 * validation and idles until the listener has answered, so calls run one after another.
 */
package de.fensavia.daisyapp.util;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import de.fensavia.daisyapp.AppTestCase;
import de.fensavia.daisyapp.TestSupport;
import de.fensavia.daisyapp.model.DAISYPremiumStatus;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;

import server.StandInLicenceServer;

public class DaisyPremiumManagerTest extends AppTestCase {

    /** The port of the settings' membership server URL. */
    private static final int SERVER_PORT = 8765;

    /**
     * A one-slot array lets the listener lambda store its answer; null means no answer yet.
     */
    private final String[] answer = new String[1];

    @Before
    public void listen() {
        DaisyPremiumManager.addOnCredentialsCheckFinishedListener((status, error) -> answer[0] = status + "/" + error);
    }

    /** A refusing server makes the user no member; no server is a connection error. */
    @Test
    public void refusalMeansNoMemberAndNoServerNoConnection() throws Exception {
        HttpServer server = StandInLicenceServer.start(SERVER_PORT);
        try {
            assertEquals("INVALID/NO_PREMIUM_USER", check());
        } finally {
            // Stopped in finally so the port is free again. Once stopped, the last check finds
            // nothing listening and reports NO_CONNECTION.
            server.stop(0);
        }
        // The refusal is also kept as the stored premium status, not only reported to the
        // listener.
        assertEquals(DAISYPremiumStatus.INVALID, DaisyPremiumManager.getPremiumStatus());

        assertEquals("UNKNOWN/NO_CONNECTION", check());
    }

    /** Membership answers: a named refusal, a server error and an unreadable body. */
    @Test
    public void serverAnswersMapToStatusAndError() throws Exception {
        // reply[0] is the HTTP status as text and reply[1] the body. Both are set before each
        // check, so one server answers all three cases.
        String[] reply = new String[2];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), SERVER_PORT), 0);
        server.createContext("/", exchange -> {
            byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
            // The declared length is the count of UTF-8 bytes, not of characters.
            exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Each row holds a status, a body and the expected "status/error". A 200 with a JSON error
        // passes that name on; a 500 becomes UNKNOWN_SERVER_ERROR; a 200 with a body that is not
        // JSON becomes INVALID_SERVER_RESPONSE.
        String[][] cases = {
                {"200", "{\"error\": \"TIMESTAMP_OUTDATED\"}", "INVALID/TIMESTAMP_OUTDATED"},
                {"500", "Fehler", "UNKNOWN/UNKNOWN_SERVER_ERROR"},
                {"200", "<html>Wartung</html>", "UNKNOWN/INVALID_SERVER_RESPONSE"}};
        try {
            for (String[] c : cases) {
                reply[0] = c[0];
                reply[1] = c[1];
                assertEquals(c[2], check());
            }
        } finally {
            server.stop(0);
        }
    }

    private String check() throws InterruptedException {
        // Cleared first so an earlier answer is not taken for this one.
        answer[0] = null;
        DaisyPremiumManager.validateCredentials();
        TestSupport.idleUntil(() -> answer[0] != null);
        return answer[0];
    }
}
