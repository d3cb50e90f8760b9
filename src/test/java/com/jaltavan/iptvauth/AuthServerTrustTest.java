package com.jaltavan.iptvauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import javax.net.ssl.HttpsURLConnection;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AuthServerTrustTest {
    @Test
    public void theSavedAuthIpPointsTheAppsTrustAtTheStubServer() throws Exception {
        // Port 0 lets the system choose a free port, and baseUrl() below forms the address from
        // it.
        StubServer server = StubServer.start(0, Paths.get("stubs/server/data"), StubServer.tls(Paths.get("stubs/server/data")));
        try {
            // Saved before the context is chosen, since selectSslContext is expected to follow the
            // saved auth address.
            IptvAuthManager.prefsEditor.putString("authip", "127.0.0.1").commit();
            String url = server.baseUrl() + "/api/pd";
            HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
            con.setSSLSocketFactory(IptvAuthManager.selectSslContext(url).getSocketFactory());
            con.setHostnameVerifier(IptvAuthManager.getHostnameVerifier());
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write("{\"username\":\"STUBOLD000000004\",\"isMobile\":false,\"imei\":\"x\"}".getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(200, con.getResponseCode());
            String answer = new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // the expired account's own end date, 2023-05-01
            assertTrue(answer, answer.contains("\"end\":1682899200"));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop();
        }
    }
}
