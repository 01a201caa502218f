/*
 * Tests MetricEventListener as an OkHttp event listener factory whose sink appends each saved
 * metrics map to a list. One test sends a successful request tagged with a PctExtra that holds a
 * pct listener's metric. It checks the saved fields and the state copied into the tag. The other
 * test makes the connect fail and checks the failure flags.
 */
package com.peltavel.ext.okhttp.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.peltavel.ext.okhttp.metric.PctExtra;
import com.peltavel.ext.okhttp.metric.PctMetricEventListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class MetricEventListenerTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, empty list and
     * client.
     */
    private final MockWebServer server = new MockWebServer();
    private final List<Map<String, Object>> saved = new ArrayList<>();
    private final OkHttpClient client = new OkHttpClient.Builder()
            .eventListenerFactory(new MetricEventListener.Factory(saved::add))
            .build();

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    @Test
    public void savesCallMetricsAndUpdatesPctExtra() throws IOException {
        server.enqueue(new MockResponse().setBody("hello"));
        HttpUrl url = server.url("/a");
        PctMetricEventListener pct = (PctMetricEventListener) PctMetricEventListener.create(
                new PctMetricEventListener.IStorage() {
                    @Override
                    public void save(Call call, Map<String, Object> metrics) {
                    }

                    @Override
                    public void saveSLA(Call call, Map<String, Object> slaMap) {
                    }
                });
        // The listener is never started; it only records the unavailable state and reason that the
        // tag later carries.
        pct.pctUnavailable("tunnel down", 503);
        PctExtra extra = new PctExtra();
        extra.setPctMetric(pct.getHttpMetric());

        Request request = new Request.Builder().url(url).tag(PctExtra.class, extra).build();
        try (Response response = client.newCall(request).execute()) {
            assertEquals("hello", response.body().string());
        }

        assertEquals(1, saved.size());
        Map<String, Object> metrics = saved.get(0);
        assertEquals(url.toString(), metrics.get("url"));
        // The body "hello" is 5 bytes, stored as a Long.
        assertEquals(5L, metrics.get("responseBodySize"));
        assertEquals(false, metrics.get("isCallFailed"));
        // -1 marks a time that was never set, so these check that the call ran to its end.
        assertNotEquals(-1L, metrics.get("callEndTime"));
        assertNotEquals(-1L, metrics.get("endTime"));
        assertNotNull(metrics.get("ipList"));
        // State 1 with the pctUnavailable reason, copied into the tag during the HTTP call.
        assertEquals(1, extra.getPctExecState());
        assertEquals("tunnel down", extra.getStateReason());
    }

    @Test
    public void failedConnectIsFlagged() throws IOException {
        // Starting and then shutting down the server gives a URL on a port where nothing listens.
        server.start();
        HttpUrl url = server.url("/");
        server.shutdown();

        try {
            client.newCall(new Request.Builder().url(url).build()).execute();
            fail("nothing listens on " + url);
        } catch (IOException e) {
            // The listener has already saved once by the time the IOException reaches the caller.
            assertEquals(1, saved.size());
            Map<String, Object> metrics = saved.get(0);
            assertEquals(true, metrics.get("isCallFailed"));
            assertEquals(true, metrics.get("isConnectFailed"));
            assertEquals(e.getMessage(), metrics.get("failedMsg"));
        }
    }
}
