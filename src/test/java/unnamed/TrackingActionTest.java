/*
 * Serves a local HTTP endpoint that records the query of each request and answers 204, then loads
 * slides.mvr with tracking parameters and checks what arrives. It expects the action's request
 * from the sample, the same request from a copy whose action table is led by extra entries, and
 * nothing when AllowTracking is not set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * slides.mvr holds a tracking action fired when the slides are loaded. Its URL is the applet
 * parameter TrackURL, with &lt;TARGETURL parameter&gt;=slides added.
 */
public class TrackingActionTest {

    /**
     * Holds up to 10 queries; add throws when the queue is full, which would fail in the server
     * thread rather than in the test.
     */
    private final BlockingQueue<String> requests = new ArrayBlockingQueue<>(10);
    private HttpServer server;
    private String url;

    @Before
    public void serve() throws Exception {
        // Port 0 takes any free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hit", exchange -> {
            requests.add(exchange.getRequestURI().getQuery());
            // -1 means no body, which a 204 must not have.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        // The URL already has a query, so the action's pair is joined with &, as the expected
        // from=test&page=slides shows.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/hit?from=test";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void theActionRequestsTheUrlOfItsParameter() throws Exception {
        AppletFixture applet = new AppletFixture(AppletFixture.samples(), "File", "slides.mvr",
                "AllowTracking", "Y", "TrackURL", url, "TARGETURL", "page");
        try {
            assertEquals("from=test&page=slides", requests.poll(15, TimeUnit.SECONDS));
        } finally {
            applet.close();
        }
    }

    @Test
    public void actionsAfterShortAndChildEntriesKeepTheirOwnData() throws Exception {
        // slides.mvr whose action table, its last frame, is led by an entry with nothing past its
        // header, a parent action and a child of it.
        byte[] sample = AppletFixture.sample("slides.mvr");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Keeps the sample up to 50 bytes before its end, plus its final 38 bytes. The 12 bytes
        // between are dropped, and the lines below write 56 in their place.
        bytes.write(sample, 0, sample.length - 50);
        bytes.write(new byte[] {2, 0, 0, 0, 0, 3, 0, 4, 0, 0, 0, 82});
        bytes.write(new byte[] {0, 0, 0, 0, 0, 10, 0, 0, 0, 1});
        bytes.write(new byte[] {0, 0, 0, 8, 0, 20, 0, 0, 0, 1, 0, 0, 'x', 'y', 'z', 0, 0, 0, 0, 7});
        bytes.write(new byte[] {0, 0, 0, 24, 0, 14, 0, 0, 0, 1, 0, 0, 0, 7});
        bytes.write(sample, sample.length - 38, 38);
        AppletFixture applet = new AppletFixture(AppletFixture.folderWith("table.mvr", bytes.toByteArray()),
                "File", "table.mvr", "AllowTracking", "Y", "TrackURL", url, "TARGETURL", "page");
        try {
            assertEquals("from=test&page=slides", requests.poll(15, TimeUnit.SECONDS));
        } finally {
            applet.close();
        }
    }

    @Test
    public void trackingStaysOffUnlessAllowed() throws Exception {
        AppletFixture applet = new AppletFixture(AppletFixture.samples(), "File", "slides.mvr",
                "TrackURL", url, "TARGETURL", "page");
        try {
            // Track 2 of slides.mvr carries the action player. Waiting for its end of data gives
            // the action its chance to fire before the test asserts that no request came.
            hm20action actions = (hm20action) applet.player(2);
            AppletFixture.waitFor("the end of the data", () -> actions.bEndOfData);
            // Half a second more covers a request already on its way.
            assertNull(requests.poll(500, TimeUnit.MILLISECONDS));
        } finally {
            applet.close();
        }
    }
}
