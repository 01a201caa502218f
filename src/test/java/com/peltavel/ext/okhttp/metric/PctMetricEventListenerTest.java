/*
 * Drives PctMetricEventListener directly through its hooks with a recording storage. It covers a
 * full successful pct run, the call-timeout and submit-failed paths, and how PctExtra derives its
 * state from a listener's metric. Each test gets fresh lists, since JUnit makes a new instance per
 * test. started() creates a listener and calls interceptStart, which every scenario here puts
 * before any task hook.
 */
package com.peltavel.ext.okhttp.metric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.peltavel.ext.okhttp.OkHttpTask;
import com.peltavel.ext.okhttp.PctEventListener;
import com.peltavel.ext.okhttp.exception.CallTimeoutException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class PctMetricEventListenerTest {
    private final Request request = new Request.Builder().url("http://localhost/pct").build();
    private final Call call = new OkHttpClient().newCall(request);
    /**
     * Task id 42, a host, 120 bytes sent, 2048 received and tunnel type 1; the metric assertions
     * echo these values.
     */
    private final OkHttpTask task = new OkHttpTask(42, "pct.local", 120, 2048, 1);
    private final List<Call> calls = new ArrayList<>();
    private final List<Map<String, Object>> metrics = new ArrayList<>();
    private final List<Map<String, Object>> slas = new ArrayList<>();
    /**
     * Appends call and map together, so calls and metrics stay index-aligned.
     */
    private final PctMetricEventListener.MetricStorage storage = new PctMetricEventListener.MetricStorage() {
        @Override
        public void saveMetric(Call call, Map<String, Object> map) {
            calls.add(call);
            metrics.add(map);
        }

        @Override
        public void reportSLA(Call call, Map<String, Object> slaMap) {
            slas.add(slaMap);
        }
    };

    private PctMetricEventListener started() {
        // The cast lets the tests call getHttpMetric.
        PctMetricEventListener listener = (PctMetricEventListener) PctMetricEventListener.create(storage);
        listener.interceptStart(request, call);
        return listener;
    }

    @Test
    public void pctRunSavesMetricAndSla() {
        PctEventListener listener = started();
        listener.taskStart(task);
        listener.requestHeadersStart(task);
        listener.requestHeadersEnd(task);
        listener.requestBodyStart(task);
        listener.requestBodyEnd(task);
        listener.responseFirstByteRecvTime(task);
        listener.responseHeadersStart(task);
        listener.responseDataAvailable(task);
        listener.responseHeadersEnd(task, null);
        listener.responseBodyStart(task);
        listener.responseBodyEnd(task, 2048);
        // Ten SLA values become a ten-entry map: the first is ppr 0.5, the fourth becomes the SLA
        // tunnelType 3 and the last becomes respChannel 6, independent of the task's own tunnel
        // type 1.
        listener.onTaskSLA(0.5f, 1, 2, 3, 4, 120, 2048, 3, 5, 6);
        // A full run stores one metric in all, not one per hook.
        listener.taskEnd(task);

        assertEquals(1, slas.size());
        Map<String, Object> sla = slas.get(0);
        assertEquals(10, sla.size());
        assertEquals(0.5f, sla.get("ppr"));
        assertEquals(3, sla.get("tunnelType"));
        assertEquals(6, sla.get("respChannel"));

        assertEquals(1, metrics.size());
        assertSame(call, calls.get(0));
        Map<String, Object> metric = metrics.get(0);
        assertEquals("http://localhost/pct", metric.get("url"));
        assertEquals(42L, metric.get("taskId"));
        assertEquals("pct.local", metric.get("pctHost"));
        assertEquals(PctMetricEventListener.EXEC_TYPE_PCT, metric.get("execType"));
        assertEquals(2048L, metric.get("responseBytesReceived"));
        assertEquals(1, metric.get("tunnelType"));
        assertEquals(false, metric.get("isTaskFailed"));
    }

    @Test
    public void failedPathsReachStorageAndPctExtra() {
        PctMetricEventListener timedOut = started();
        timedOut.taskStart(task);
        // A call timeout stores the metric at once, with no taskEnd, marked failed with the
        // exception message.
        timedOut.taskCallTimeout(task, new CallTimeoutException("call timed out"));
        Map<String, Object> metric = metrics.get(0);
        assertEquals(true, metric.get("isTaskFailed"));
        assertEquals("call timed out", metric.get("taskFailedMsg"));
        PctExtra fallback = new PctExtra();
        fallback.setPctMetric(timedOut.getHttpMetric());
        // update derives state 2 and the timeout message from the failed metric.
        fallback.update();
        assertEquals(2, fallback.getPctExecState());
        assertEquals("call timed out", fallback.getStateReason());

        PctMetricEventListener notSubmitted = started();
        // A submit failure without taskStart still stores a metric, the second in the list, and
        // maps to state 1 with a fixed reason.
        notSubmitted.taskSubmitFailed();
        assertEquals(2, metrics.size());
        PctExtra unavailable = new PctExtra();
        unavailable.setPctMetric(notSubmitted.getHttpMetric());
        unavailable.update();
        assertEquals(1, unavailable.getPctExecState());
        assertEquals("submit failed", unavailable.getStateReason());

        // A null storage is rejected at creation.
        assertThrows(IllegalArgumentException.class, () -> PctMetricEventListener.create(null));
    }

    @Test
    public void pctExtraRules() {
        PctExtra extra = new PctExtra();
        // With no metric attached, update leaves the initial state -1 and no reason.
        extra.update();
        assertEquals(-1, extra.getPctExecState());
        assertNull(extra.getStateReason());

        // pctIgnored sets state 0 with the given reason.
        extra.pctIgnored("small body");
        assertEquals(0, extra.getPctExecState());
        assertEquals("small body", extra.getStateReason());

        PctMetricEventListener succeeded = started();
        succeeded.taskStart(task);
        succeeded.taskEnd(task);
        extra.setPctMetric(succeeded.getHttpMetric());
        // A run that did not fail leaves the earlier state and reason in place, so the tag still
        // shows 0 and small body.
        extra.update();
        assertEquals(0, extra.getPctExecState());
        assertEquals("small body", extra.getStateReason());
    }
}
