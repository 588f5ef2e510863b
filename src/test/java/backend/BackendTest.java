package backend;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The run settings send a fixed example host name to the stand-in on this machine, trusted. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start().route("/v3/ping", exchange -> Backend.json(exchange, "{\"ok\":1}"));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void httpsToFixedHostReachesStandIn() throws Exception {
        HttpsURLConnection conn = (HttpsURLConnection) new URL("https://sdk.service.example/v3/ping?x=1").openConnection();
        try (InputStream in = conn.getInputStream()) {
            assertEquals("{\"ok\":1}", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("GET sdk.service.example/v3/ping?x=1", backend.requests().get(0));
    }
}
