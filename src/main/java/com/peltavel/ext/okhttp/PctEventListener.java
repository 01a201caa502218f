/*
 * Declares a callback base class for the stages of a pct request, and every method body is empty,
 * so a subclass overrides only the events it needs. The events cover the interception of an OkHttp
 * request and the decision to use plain http instead of pct. They also cover each stage of an
 * OkHttpTask's request and response, which ends in taskEnd or in one of the call-timeout,
 * read-timeout or error callbacks. Factory takes no arguments, so a new listener knows nothing
 * about its request until interceptStart.
 */
package com.peltavel.ext.okhttp;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public abstract class PctEventListener {
    public interface Factory {
        PctEventListener create();
    }

    public void interceptStart(Request req, Call call) {
    }

    public void pctUnavailable(String reason, int code) {
    }

    public void disablePct(int code) {
    }

    public void taskSubmitFailed() {
    }

    public void taskStart(OkHttpTask task) {
    }

    public void requestHeadersStart(OkHttpTask task) {
    }

    public void requestHeadersEnd(OkHttpTask task) {
    }

    public void requestBodyStart(OkHttpTask task) {
    }

    public void requestBodyEnd(OkHttpTask task) {
    }

    public void requestFailed(OkHttpTask task, IOException ioe) {
    }

    public void responseFirstByteRecvTime(OkHttpTask task) {
    }

    public void responseHeadersStart(OkHttpTask task) {
    }

    public void responseDataAvailable(OkHttpTask task) {
    }

    public void responseHeadersEnd(OkHttpTask task, Response response) {
    }

    public void responseHeadersFailed(OkHttpTask task, IOException ioe) {
    }

    public void responseBodyStart(OkHttpTask task) {
    }

    public void responseBodyEnd(OkHttpTask task, long byteCount) {
    }

    public void responseBodyFailed(OkHttpTask task, IOException ioe) {
    }

    public void taskEnd(OkHttpTask task) {
    }

    public void taskCallTimeout(OkHttpTask task, IOException ioe) {
    }

    public void taskReadTimeout(OkHttpTask task, IOException ioe) {
    }

    public void taskError(OkHttpTask task, IOException ioe) {
    }

    /**
     * Hands over all SLA counters of a task in one call; the base class ignores them, and a
     * subclass decides whether and when to store them.
     */
    public void onTaskSLA(float ppr, int requestRetrys, int responseRetryPs, int requestPs, int responsePs,
                          int reqSumBytes, int realRespBytes, int tunnelType, int requestChannel, int responseChannel) {
    }

    public void setResultCode(int code) {
    }
}
