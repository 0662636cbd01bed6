/*
 * Drives WSOutDoor end to end under Robolectric against a local HTTPS test server: each call sends
 * one request, runs the started service by hand, idles the main looper so the callbacks fire, then
 * parses the newest reply as JSON. All tests share one static server, so what a test leaves on it
 * carries into the next.
 */
package com.miverel.wsoutdoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.WSOutDoorServer;

/** In name order, the first with no token: SOAPHelper's token and header live on between tests. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WSOutDoorTest {
    /**
     * Static so the server and its issued tokens outlive each test instance, since JUnit builds a
     * new instance per test.
     */
    private static WSOutDoorServer server;
    private final List<String> data = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    /** Not in @BeforeClass: Robolectric puts in the calls' TLS provider first. */
    @Before
    public void startServer() throws Exception {
        if (server == null) server = new WSOutDoorServer(0);
    }

    /**
     * Returns null once any error has arrived in this test, even from an earlier call, because
     * errors is never cleared.
     */
    private JSONObject call(String address, HashMap<String, String> params) throws Exception {
        new WSOutDoor(RuntimeEnvironment.getApplication(), address, "GEN_Test", params, new WSOutDoor.Receiver() {
            @Override
            public void onDataReceived(String reply) {
                data.add(reply);
            }

            @Override
            public void onErrorReceived(String error) {
                errors.add(error);
            }
        }).send();
        // Robolectric only records the started service, so its intent is fetched here and handled
        // on the test thread.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(SOAPHelper.class, intent).create().handleIntent();
        // Callbacks posted to the main looper run only when it is idled; without this, data and
        // errors stay empty.
        shadowOf(Looper.getMainLooper()).idle();
        return errors.isEmpty() ? new JSONObject(data.get(data.size() - 1)) : null;
    }

    @Test
    public void a_rejectedTokenRegistersAndResends() throws Exception {
        WSOutDoorServer other = new WSOutDoorServer(0);
        assertEquals("GEN_Test", call(other.address(), new HashMap<>()).get("Function"));
        // The token from other is not in this server's set, so Function comes back only if the
        // client registers here and resends.
        assertEquals("GEN_Test", call(server.address(), new HashMap<>()).get("Function"));
        // The rejected attempt never reached onDataReceived: one reply per call.
        assertEquals(2, data.size());
        other.stop();
    }

    @Test
    public void b_callDeliversReply() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        // The ampersand must survive XML escaping in the request and in the echoed reply.
        params.put("sNom", "Dupont & fils");
        assertEquals("Dupont & fils", call(server.address(), params).get("sNom"));
    }

    @Test
    public void c_sessionHeaderGoesBack() throws Exception {
        String session = call(server.address(), new HashMap<>()).getString("Session");
        assertFalse(session.isEmpty());
        // The server echoes a Session header it receives and invents one otherwise, so equal
        // values show the client sent back the header it got.
        assertEquals(session, call(server.address(), new HashMap<>()).get("Session"));
    }

    @Test
    public void d_failureReachesOnErrorReceived() throws Exception {
        // Closing at once leaves a port with nothing listening, so this call cannot connect.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        call("localhost:" + socket.getLocalPort(), new HashMap<>());
        assertTrue(data.isEmpty());
        assertFalse(errors.get(0).isEmpty());
        // Every function but GEN_RegisterEx now gets this fixed text instead of the JSON echo.
        server.answer = "-1";
        call(server.address(), new HashMap<>());
        // 3600000 ms is one hour, so any GEN_RegisterEx call now fails: neither ten-minute
        // identifier the server accepts can match the client's.
        server.clockOffset = 3600000;
        call(server.address(), new HashMap<>());
        assertEquals(3, errors.size());
    }
}
