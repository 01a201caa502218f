/*
 * Checks that PctMetricEventListener moves the shared PctStatistics counters by the expected
 * amounts for one pct run and one HTTP fallback. The counters are static and live for the whole
 * JVM, so the test snapshots them before and after and asserts only the differences. Robolectric's
 * shadow clock makes the measured response time exact.
 */
package com.peltavel.domain.metric;

import static org.junit.Assert.assertArrayEquals;

import com.peltavel.ext.okhttp.OkHttpTask;
import com.peltavel.ext.okhttp.PctEventListener;
import com.peltavel.ext.okhttp.exception.ReadTimeoutException;
import com.peltavel.ext.okhttp.metric.PctMetricEventListener;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class PctStatisticsTest {
    /**
     * Discards all output, since only the counters matter here.
     */
    private static final PctMetricEventListener.IStorage STORAGE = new PctMetricEventListener.IStorage() {
        @Override
        public void save(Call call, Map<String, Object> metrics) {
        }

        @Override
        public void saveSLA(Call call, Map<String, Object> slaMap) {
        }
    };

    /**
     * The order must match the expected array in the final assertion, index by index.
     */
    private static long[] counts() {
        return new long[]{PctStatistics.interceptCount.get(), PctStatistics.directHttpCount.get(),
                PctStatistics.directPctCount.get(), PctStatistics.pctRespCount.get(),
                PctStatistics.pctRespMillis.get(), PctStatistics.pctCallTimeoutCount.get(),
                PctStatistics.pctReadTimeoutCount.get(), PctStatistics.pctErrorCount.get()};
    }

    @Test
    public void listenerCountsEachEventAndAddsResponseTime() {
        Request request = new Request.Builder().url("http://localhost/a").build();
        Call call = new OkHttpClient().newCall(request);
        OkHttpTask task = new OkHttpTask(7, "pct.local", 10, 20, 1);
        long[] before = counts();

        PctEventListener pct = PctMetricEventListener.create(STORAGE);
        pct.interceptStart(request, call);
        pct.taskStart(task);
        // The test expects exactly these 350 ms between taskStart and responseHeadersEnd to land
        // in the response-ms sum.
        ShadowSystemClock.advanceBy(Duration.ofMillis(350));
        pct.responseHeadersEnd(task, null);
        pct.taskReadTimeout(task, new ReadTimeoutException("read timed out"));

        // A second listener for a request the pct path cannot serve: its interceptStart makes the
        // intercept delta 2 and pctUnavailable gives the single direct-http count, while the first
        // listener gives the direct-pct, response and read-timeout counts.
        PctEventListener http = PctMetricEventListener.create(STORAGE);
        http.interceptStart(request, call);
        http.pctUnavailable("no tunnel", 503);

        long[] after = counts();
        long[] moved = new long[after.length];
        for (int i = 0; i < after.length; i++) {
            moved[i] = after[i] - before[i];
        }
        // intercepts, direct http, direct pct, responses, response ms, call timeouts, read timeouts, errors
        assertArrayEquals(new long[]{2, 1, 1, 1, 350, 0, 1, 0}, moved);
    }
}
