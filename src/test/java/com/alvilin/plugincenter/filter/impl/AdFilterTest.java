/*
 * Tests AdFilter against a local HTTP server that serves in-memory bodies by path. Robolectric
 * supplies the context, a settable device model and the captured log. Each check builds a filter
 * with the source JSON and two flags, then reads the listener's answer. The server starts before
 * each test and stops after it, and bodies must be registered through serve before their URL is
 * checked.
 */
package com.alvilin.plugincenter.filter.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdFilterTest {

    /**
     * Two ten-second segments, 20 s in all; ENDLIST is the same list closed by EXT-X-ENDLIST.
     */
    private static final String SHORT = "#EXTM3U\n#EXTINF:10.0,\na.ts\n#EXTINF:10.0,\nb.ts\n";
    /**
     * Twelve ten-second segments, 120 s in all, written with six decimals.
     */
    private static final String LONG = "#EXTM3U\n" + "#EXTINF:10.000000,\ns.ts\n".repeat(12);
    private static final String ENDLIST = SHORT + "#EXT-X-ENDLIST\n";

    private final Map<String, byte[]> bodies = new HashMap<>();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which base records once the server runs.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // Paths naming "chunked" are sent without a length.
                exchange.sendResponseHeaders(200, path.contains("chunked") ? 0 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Whether AdFilter fell back to the plain client after HttpDnsClient failed. */
    private static boolean retried() {
        return ShadowLog.getLogsForTag("AdFilter").stream()
                .anyMatch(log -> log.msg.startsWith("Http dns get error"));
    }

    private void serve(String path, String body) {
        bodies.put(path, body.getBytes());
    }

    private static AdFilter filter(JSONObject source, boolean carousel, boolean live,
            AdFilter.OnFilterListener listener) {
        AdFilter filter = new AdFilter(RuntimeEnvironment.getApplication());
        filter.setJsonExtra("source", source);
        filter.setBooleanExtra("carousel", carousel);
        filter.setBooleanExtra("live_program", live);
        filter.setOnFilterListener(listener);
        return filter;
    }

    /** Checks the URL and waits for the one answer that comes from the fetching thread. */
    private static boolean fetched(String url, long duration, boolean carousel, boolean live)
            throws Exception {
        // Capacity one: a second answer arriving before the poll would make add throw on the
        // answering thread.
        BlockingQueue<Boolean> answers = new ArrayBlockingQueue<>(1);
        JSONObject source = new JSONObject().put("qq_vid", "v0vid").put("duration", duration);
        filter(source, carousel, live, (checked, result) -> answers.add(result)).checkUrl(url);
        Boolean answer = answers.poll(30, TimeUnit.SECONDS);
        // poll gives null after 30 seconds without an answer, so the test fails here instead of on
        // unboxing.
        assertTrue("no answer for " + url, answer != null);
        return answer;
    }

    @Test
    public void answersAtOnceWithoutFetching() throws Exception {
        // Both URLs serve a short playlist, so a fetch would answer false, and later.
        serve("/a/b/short.m3u8", SHORT);
        serve("/a/b/v0vid.m3u8", SHORT);
        String url = base + "/a/b/short.m3u8";
        List<Boolean> answers = new ArrayList<>();
        AdFilter.OnFilterListener listener = (checked, result) -> answers.add(result);
        JSONObject source = new JSONObject().put("qq_vid", "v0vid").put("duration", 900);

        // The empty URL and the null source are the first two of five checks, each expected to
        // answer true.
        filter(source, false, false, listener).checkUrl("");
        filter(null, false, false, listener).checkUrl(url);
        // Not a WeBox device, enable_advertising=1 as shipped, neither carousel nor live.
        filter(source, false, false, listener).checkUrl(url);
        // From here the model names a WeBox; the next URL's file name matches qq_vid, and the last
        // source has duration 119 and no qq_vid.
        ShadowBuild.setModel("WeBox-M1");
        filter(source, false, false, listener).checkUrl(base + "/a/b/v0vid.m3u8");
        filter(new JSONObject().put("duration", 119), false, false, listener).checkUrl(url);
        // answers is read with no waiting, so all five must have arrived before this line.
        assertEquals(Arrays.asList(true, true, true, true, true), answers);

        // With no listener, the test only requires that checkUrl not throw.
        filter(source, false, false, null).checkUrl(url);
    }

    @Test
    public void checksAnOrdinaryProgramsPlaylist() throws Exception {
        // isWeboxDevice lowercases the model, so this matches too.
        ShadowBuild.setModel("webox");
        serve("/a/b/short.m3u8", SHORT);
        serve("/a/b/long.m3u8", LONG);
        serve("/a/1b/short.m3u8", SHORT);
        serve("/a/b/plain-chunked.txt", "hello\nworld\n");

        // Expected: the 20-second list false, the 120-second one true, the short list under /a/1b/
        // true, a chunked non-playlist body false and a 404 true.
        assertFalse(fetched(base + "/a/b/short.m3u8", 900, false, false));
        assertTrue(fetched(base + "/a/b/long.m3u8", 900, false, false));
        assertTrue(fetched(base + "/a/1b/short.m3u8", 900, false, false));
        assertFalse(fetched(base + "/a/b/plain-chunked.txt", 900, false, false));
        assertTrue(fetched(base + "/a/b/missing.m3u8", 900, false, false));
        // None of these fetches should have needed the fallback.
        assertFalse(retried());
    }

    @Test
    public void judgesLargeBodiesByLength() throws Exception {
        ShadowBuild.setModel("webox");
        // The twelve-segment list padded with 2 MiB of spaces.
        serve("/a/b/big.m3u8", LONG + " ".repeat(2 * 1024 * 1024));

        // Unpadded, LONG answered true at 900 s; padded, it is expected false at 900 s, true at
        // 300 s and false for a carousel of duration 0.
        assertFalse(fetched(base + "/a/b/big.m3u8", 900, false, false));
        assertTrue(fetched(base + "/a/b/big.m3u8", 300, false, false));
        assertFalse(fetched(base + "/a/b/big.m3u8", 0, true, false));
    }

    @Test
    public void checksACarouselOrLivePlaylistForItsEnd() throws Exception {
        // The playlists differ only by EXT-X-ENDLIST, and this test sets no model.
        serve("/a/b/ended.m3u8", ENDLIST);
        serve("/a/b/open.m3u8", SHORT);

        // Expected false for the ended list with carousel set, true for the open one with
        // live_program set.
        assertFalse(fetched(base + "/a/b/ended.m3u8", 0, true, false));
        assertTrue(fetched(base + "/a/b/open.m3u8", 0, false, true));
    }

    @Test
    public void failedFetchesGiveTrue() throws Exception {
        ShadowBuild.setModel("webox");
        // Closing the socket frees the port, which is then most likely unbound, so connecting to
        // it is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        serve("/a/b/short.m3u8", SHORT);

        // The refused connection is expected to answer true after logging the fallback.
        assertTrue(fetched("http://localhost:" + closedPort + "/a/b/short.m3u8", 900, false, false));
        assertTrue(retried());
        // An https URL to this plain HTTP server fails its handshake, and that failure is also
        // expected to answer true.
        assertTrue(fetched(base.replace("http:", "https:") + "/a/b/short.m3u8", 900, false, false));
    }
}
