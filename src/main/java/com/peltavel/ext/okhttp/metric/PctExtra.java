/*
 * Keeps a summary state for one request's pct handling: -1 until set, 0 after pctIgnored, 1 when
 * the attached PctHttpMetric shows the request went directly over http, and 2 when its pct task
 * failed. update() derives state 1 or 2 from the metric and keeps the matching reason.
 */
package com.peltavel.ext.okhttp.metric;

public class PctExtra {
    private static final int PCT_IGNORED = 0;
    private static final int PCT_UNAVAILABLE = 1;
    private static final int PCT_FALLBACK = 2;

    public void pctIgnored(String reason) {
        pctExecState = PCT_IGNORED;
        stateReason = reason;
    }

    public void setPctMetric(PctHttpMetric pctMetric) {
        this.pctMetric = pctMetric;
    }

    // 结束和实际执行的状态
    public void update() {
        if (pctMetric == null) {
            return;
        }

        // The http check comes first, so execType "http" gives state 1 even when isTaskFailed is
        // set. When neither case holds, the earlier state and reason are kept, for example 0 from
        // pctIgnored.
        if (PctMetricEventListener.EXEC_TYPE_HTTP.equals(pctMetric.execType)) {
            // 直接走http
            pctExecState = PCT_UNAVAILABLE;
            stateReason = pctMetric.fallbackReason;
        } else if (pctMetric.isTaskFailed) {
            // 任务失败
            // 回退到走http
            pctExecState = PCT_FALLBACK;
            stateReason = pctMetric.taskFailedMsg;
        }
    }

    public  int    getPctExecState () {
        return pctExecState;
    }
    public  String getStateReason  () {
        return stateReason;
    }
    public  PctHttpMetric getPctMetric() {
        return pctMetric;
    }

    int pctExecState = -1;
    String stateReason;

    PctHttpMetric pctMetric;
}
