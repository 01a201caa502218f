/*
 * Walks through both listeners end to end and prints what they hand on, asserting nothing. A plain
 * request goes through OkHttp with MetricEventListener printing its metrics. The test then plays
 * the pct engine, firing PctMetricEventListener hooks in engine order for a second request whose
 * PctExtra tag carries that listener's metric. Finally it executes that same call over HTTP, so
 * MetricEventListener sees the tag.
 */
package com.peltavel.ext.okhttp;

import com.peltavel.ext.okhttp.logging.MetricEventListener;
import com.peltavel.ext.okhttp.metric.PctExtra;
import com.peltavel.ext.okhttp.metric.PctMetricEventListener;

import java.io.IOException;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Plays the app and the pct engine around both listeners, and prints what they hand on.
 * Run with: mvn -B test -Dtest=MetricsExample
 */
@RunWith(RobolectricTestRunner.class)
public class MetricsExample {
    @Test
    public void run() throws IOException {
        MockWebServer server = new MockWebServer();
        // MockWebServer answers in queue order, so the first body goes to /plain and the second to
        // /tagged.
        server.enqueue(new MockResponse().setBody("plain"));
        server.enqueue(new MockResponse().setBody("tagged"));
        OkHttpClient client = new OkHttpClient.Builder()
                .eventListenerFactory(new MetricEventListener.Factory(
                        metrics -> System.out.println("http metrics: " + metrics)))
                .build();

        execute(client.newCall(new Request.Builder().url(server.url("/plain")).build()));

        // The pct engine's part: one listener per request, driven through its hooks.
        PctMetricEventListener pct = (PctMetricEventListener) PctMetricEventListener.create(
                new PctMetricEventListener.MetricStorage() {
                    @Override
                    public void saveMetric(Call call, Map<String, Object> metrics) {
                        System.out.println("pct metric: " + metrics);
                    }

                    @Override
                    public void reportSLA(Call call, Map<String, Object> slaMap) {
                        System.out.println("pct sla: " + slaMap);
                    }
                });
        // The tag ties the pct listener's metric to the real call, so the state printed after the
        // HTTP run comes from that metric.
        PctExtra extra = new PctExtra();
        extra.setPctMetric(pct.getHttpMetric());
        Request tagged = new Request.Builder().url(server.url("/tagged")).tag(PctExtra.class, extra).build();
        Call call = client.newCall(tagged);
        // Received bytes 6 matches the length of the queued body "tagged".
        OkHttpTask task = new OkHttpTask(1, server.getHostName(), 0, 6, 1);
        pct.interceptStart(tagged, call);
        pct.taskStart(task);
        pct.requestHeadersStart(task);
        pct.requestHeadersEnd(task);
        pct.responseHeadersStart(task);
        pct.responseHeadersEnd(task, null);
        pct.responseBodyStart(task);
        pct.responseBodyEnd(task, 6);
        // Ten SLA values, handed to reportSLA as one map; the first is the ppr ratio.
        pct.onTaskSLA(1f, 0, 0, 1, 1, 0, 6, 1, 0, 0);
        pct.taskEnd(task);

        execute(call);
        // A pct run that did not fail leaves the state as it was (-1).
        System.out.println("pct state: " + extra.getPctExecState() + ", reason: " + extra.getStateReason());
        server.shutdown();
    }

    /**
     * try-with-resources closes the response even if reading the body throws.
     */
    private static void execute(Call call) throws IOException {
        try (Response response = call.execute()) {
            System.out.println(call.request().url() + " -> " + response.body().string());
        }
    }
}
