package com.briviria.sdk.android.net.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briviria.sdk.android.net.protocol.response.ResponsePacket;
import com.briviria.stubs.PingServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    private PingServer server;

    @Before
    public void startServer() throws Exception {
        server = new PingServer(42);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void postsThePackageAndReadsTheAnswer() throws Exception {
        ResponsePacket response = HttpClient.sendSessionData(new JSONObject().put("api_key", "key-1"));

        assertEquals(200, response.getResponseCode());
        assertEquals(42, response.getPingInterval());
        assertTrue(response.getJson().has("instance_uuid"));
        assertEquals("key-1", server.packages.get(0).getString("api_key"));
    }

    @Test
    public void aRefusedPackageGivesMinusOne() throws Exception {
        ResponsePacket response = HttpClient.sendSessionData(new JSONObject().put("instance_uuid", "unknown"));

        assertEquals(-1, response.getResponseCode());
        assertNull(response.getJson());
    }

    @Test
    public void anUntrustedCertificateGivesMinusOne() throws Exception {
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStore");
        try {
            ResponsePacket response = HttpClient.sendSessionData(new JSONObject().put("api_key", "key-1"));
            assertEquals(-1, response.getResponseCode());
            assertTrue(server.packages.isEmpty());
        } finally {
            System.setProperty("javax.net.ssl.trustStore", trustStore);
        }
    }
}
