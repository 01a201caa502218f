/*
 * Process-wide counters that the metric listener raises through static methods, one counter per
 * event kind. pctResp also adds the given milliseconds to a running sum, so the mean response time
 * is pctRespMillis / pctRespCount. The fields are package-private, so same-package tests read them
 * directly. Nothing resets them, so readers compare snapshots.
 */
package com.peltavel.domain.metric;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-wide counts of the pct events that PctMetricEventListener reports. Requests run on many
 * threads, so every count is atomic.
 */
public final class PctStatistics {
    static final AtomicLong interceptCount = new AtomicLong();
    static final AtomicLong directHttpCount = new AtomicLong();
    static final AtomicLong directPctCount = new AtomicLong();
    static final AtomicLong pctRespCount = new AtomicLong();
    /**
     * Sum of the milliseconds passed to pctResp.
     */
    static final AtomicLong pctRespMillis = new AtomicLong();
    static final AtomicLong pctCallTimeoutCount = new AtomicLong();
    static final AtomicLong pctReadTimeoutCount = new AtomicLong();
    static final AtomicLong pctErrorCount = new AtomicLong();

    private PctStatistics() {
    }

    public static void intercept() {
        interceptCount.incrementAndGet();
    }

    public static void directHttp() {
        directHttpCount.incrementAndGet();
    }

    public static void directPct() {
        directPctCount.incrementAndGet();
    }

    /**
     * Count and sum are two separate atomic updates, so a concurrent reader can see the raised
     * count before the added millis; calls with 100 and 250 leave count 2 and sum 350.
     */
    public static void pctResp(long millis) {
        pctRespCount.incrementAndGet();
        pctRespMillis.addAndGet(millis);
    }

    public static void pctCallTimeout() {
        pctCallTimeoutCount.incrementAndGet();
    }

    public static void pctReadTimeout() {
        pctReadTimeoutCount.incrementAndGet();
    }

    public static void pctError() {
        pctErrorCount.incrementAndGet();
    }
}
