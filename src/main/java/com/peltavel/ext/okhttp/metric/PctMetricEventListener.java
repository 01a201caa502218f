/*
 * Implements PctEventListener by copying each event's elapsedRealtime timestamp and task data into
 * one PctHttpMetric. It counts key decisions in PctStatistics and passes a map of the metric to
 * IStorage when the request ends. The expected order is interceptStart, then one of three paths.
 * pctUnavailable or taskSubmitFailed saves at once; disablePct only stamps the end; otherwise
 * taskStart leads through the request and response events to taskEnd or a failure callback.
 * onTaskSLA saves a separate, smaller map whenever it is called.
 */
package com.peltavel.ext.okhttp.metric;

import android.os.SystemClock;

import com.peltavel.domain.metric.PctStatistics;
import com.peltavel.ext.okhttp.OkHttpTask;
import com.peltavel.ext.okhttp.PctEventListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class PctMetricEventListener extends PctEventListener {

    /**
     * Forwards each IStorage call unchanged to an abstract method with the same arguments.
     */
    public abstract static class MetricStorage implements IStorage {

        @Override
        public void save(Call call, Map<String, Object> metrics) {
          saveMetric(call,metrics);
        }

        @Override
        public void saveSLA(Call call, Map<String, Object> slaMap) {
                reportSLA(call,slaMap);
        }


        public abstract void saveMetric(Call call, Map<String, Object> metrics);

        public abstract void reportSLA(Call call, Map<String, Object> slaMap);
    }

    /**
     * save gets the full metric map and saveSLA only the SLA counters; both get the call recorded
     * by interceptStart, which is null if that event never came.
     */
    public interface IStorage {
        void save(Call call, Map<String, Object> metrics);
        void saveSLA(Call call, Map<String, Object> slaMap);
    }

    /**
     * 直接走pct
     */
    public static final String EXEC_TYPE_PCT = "pct";
    /**
     * 直接走http
     */
    public static final String EXEC_TYPE_HTTP = "http";

    /**
     * Rejects a null storage, whereas the public no-argument constructor leaves mStorage null, in
     * which case end() and onTaskSLA save nothing.
     */
    public static PctEventListener create(IStorage storage) {
        if (null == storage) {
            throw new IllegalArgumentException("storage is null");
        }
        PctMetricEventListener pctMetricEventListener = new PctMetricEventListener();
        pctMetricEventListener.mStorage = storage;
        return pctMetricEventListener;
    }

    PctHttpMetric mHttpMetric = new PctHttpMetric();
    IStorage mStorage;

    public PctMetricEventListener() {
        // Each listener takes its callId from System.nanoTime when it is built, and that id is
        // later saved under "callId".
        this.mHttpMetric.callId = System.nanoTime();
    }

    @Override
    public void interceptStart(Request req, Call call) {
        this.mHttpMetric.url = req.url().toString();
        this.mHttpMetric.call = call;
        this.mHttpMetric.interceptTime = SystemClock.elapsedRealtime();
        PctStatistics.intercept();
    }

    @Override
    public void pctUnavailable(String reason, int code) {
        this.mHttpMetric.execType = EXEC_TYPE_HTTP;
        this.mHttpMetric.fallbackReason = reason;
        this.mHttpMetric.errorCode = code;
        PctStatistics.directHttp();

        // Saves at once: a request that never reaches a task ends here, with startTime and every
        // task timing still 0.
        end();
    }

    @Override
    public void disablePct(int code) {
        this.mHttpMetric.errorCode = code;
        this.mHttpMetric.execType = EXEC_TYPE_HTTP;
        // Unlike pctUnavailable, this only stamps endTime: nothing is saved, no statistic is
        // counted and fallbackReason stays null.
        endForDisablePct();
    }

    @Override
    public void taskSubmitFailed() {
        this.mHttpMetric.execType = EXEC_TYPE_HTTP;
        // Same outcome as pctUnavailable, but with a fixed reason, and errorCode keeps its current
        // value (200 unless already set).
        this.mHttpMetric.fallbackReason = "submit failed";
        PctStatistics.directHttp();
        end();
    }

    @Override
    public void taskStart(OkHttpTask task) {
        this.mHttpMetric.execType = EXEC_TYPE_PCT;
        // Switches execType to pct, so PctExtra.update does not report state 1 later. startTime is
        // the base of the latency given to PctStatistics.pctResp.
        this.mHttpMetric.taskId = task.getTaskId();
        this.mHttpMetric.pctHost = task.getPctHost();
        this.mHttpMetric.startTime = SystemClock.elapsedRealtime();
        PctStatistics.directPct();
    }

    @Override
    public void requestHeadersStart(OkHttpTask task) {
        this.mHttpMetric.requestHeaderStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void requestHeadersEnd(OkHttpTask task) {
        this.mHttpMetric.requestHeaderEndTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void requestBodyStart(OkHttpTask task) {
        this.mHttpMetric.requestBodyStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void requestBodyEnd(OkHttpTask task) {
        this.mHttpMetric.requestBodyEndTime = SystemClock.elapsedRealtime();
        // The sent byte count is read from the task once the body has been written.
        this.mHttpMetric.requestSentBytes = task.getSentBytes();
    }

    @Override
    public void responseFirstByteRecvTime(OkHttpTask task) {
        // Only the first call stamps the time; -1 marks it as unset, and later calls leave it
        // unchanged.
        if (mHttpMetric.responseFirstByteRecvTime == -1) {
            mHttpMetric.responseFirstByteRecvTime = SystemClock.elapsedRealtime();
        }

    }

    @Override
    public void requestFailed(OkHttpTask task, IOException ioe) {
        this.mHttpMetric.isRequestDataFailed = true;
        // A null exception becomes "unknown"; a non-null exception without a message stores null.
        this.mHttpMetric.requestDataFailedMsg = ioe == null ? "unknown" : ioe.getMessage();
    }

    @Override
    public void responseHeadersStart(OkHttpTask task) {
        this.mHttpMetric.responseHeadersStartTime = SystemClock.elapsedRealtime();
    }


    @Override
    public void responseDataAvailable(OkHttpTask task) {
        this.mHttpMetric.responseDataAvailableTime = SystemClock.elapsedRealtime() ;
    }

    @Override
    public void responseHeadersEnd(OkHttpTask task, Response response) {
        this.mHttpMetric.responseHeadersEndTime = SystemClock.elapsedRealtime();
        // Latency runs from taskStart to the end of the headers, so a start of 1000 and a headers
        // end of 1350 give 350 ms.
        PctStatistics.pctResp(mHttpMetric.responseHeadersEndTime - mHttpMetric.startTime);
    }

    @Override
    public void responseHeadersFailed(OkHttpTask task, IOException ioe) {
        this.mHttpMetric.isResponseHeadersFailed = true;
        this.mHttpMetric.responseHeadersFailedMsg = ioe == null ? "unknown" : ioe.getMessage();
    }

    @Override
    public void responseBodyStart(OkHttpTask task) {
        this.mHttpMetric.responseBodyStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void responseBodyEnd(OkHttpTask task, long byteCount) {
        this.mHttpMetric.responseBodyEndTime = SystemClock.elapsedRealtime();
        this.mHttpMetric.responseBytesReceived = byteCount;
    }

    @Override
    public void responseBodyFailed(OkHttpTask task, IOException ioe) {
        this.mHttpMetric.isResponseBodyFailed = true;
        this.mHttpMetric.responseBodyFailedMsg = ioe == null ? "unknown" : ioe.getMessage();
        // No final byte count is passed on failure, so the count received so far is taken from the
        // task.
        this.mHttpMetric.responseBytesReceived = task.getReceivedBytes();
    }

    @Override
    public void taskEnd(OkHttpTask task) {
        // Task id and tunnel type are refreshed from the task before saving, which replaces any
        // tunnelType stored earlier by onTaskSLA.
        updateFromTask(task);
        end();
    }

    @Override
    public void taskCallTimeout(OkHttpTask task, IOException ioe) {
        updateFromTask(task);
        // The three failure callbacks differ only in which statistic they count. Each marks the
        // task failed with the exception's message before saving, so PctExtra.update then reports
        // state 2.
        taskFailed(task, ioe);
        PctStatistics.pctCallTimeout();
        end();
    }

    @Override
    public void taskReadTimeout(OkHttpTask task, IOException ioe) {
        updateFromTask(task);
        taskFailed(task, ioe);
        PctStatistics.pctReadTimeout();
        end();
    }

    @Override
    public void taskError(OkHttpTask task, IOException ioe) {
        updateFromTask(task);
        taskFailed(task, ioe);
        PctStatistics.pctError();
        end();
    }

    @Override
    public void onTaskSLA(float ppr, int requestRetrys, int responseRetryPs,
                          int requestPs, int responsePs, int reqSumBytes, int realRespBytes,
                          int tunnelType, int reqChannel, int respChannel) {
        mHttpMetric.ppr = ppr;
        mHttpMetric.requestRetrys = requestRetrys;
        mHttpMetric.responseRetryPs = responseRetryPs;
        mHttpMetric.requestPs = requestPs;
        mHttpMetric.responsePs = responsePs;
        mHttpMetric.requestBytes = reqSumBytes;
        mHttpMetric.responseBytes = realRespBytes;
        mHttpMetric.reqChannel = reqChannel;
        mHttpMetric.respChannel = respChannel;
        mHttpMetric.tunnelType = tunnelType;
        // The SLA counters are saved as their own map at once; the same values also appear in the
        // full map that end() saves, since metricMap starts from slaMap.
        if (mStorage != null) {
            mStorage.saveSLA(mHttpMetric.call, slaMap());
        }
    }

    @Override
    public void setResultCode(int result) {
        // Overwrites errorCode, so the last value set before end() is the one saved.
        mHttpMetric.errorCode = result;
    }

    private void taskFailed(OkHttpTask task, IOException ioe) {
        this.mHttpMetric.isTaskFailed = true;
        this.mHttpMetric.taskFailedMsg = ioe == null ? "unknown" : ioe.getMessage();
    }

    private void end() {
        // Stamps endTime and hands the metric to the storage. Repeated calls overwrite endTime and
        // save again, so the last map saved is the latest.
        mHttpMetric.endTime = SystemClock.elapsedRealtime();
        if (mStorage != null) {
            mStorage.save(mHttpMetric.call, metricMap());
        }
    }

    private void endForDisablePct() {
        // Stamps only the time; no map is built or saved on this path.
        mHttpMetric.endTime = SystemClock.elapsedRealtime();
    }

    /**
     * Builds a fresh map on each call, so metricMap can add keys without touching an SLA map that
     * was already saved.
     */
    private Map<String, Object> slaMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("ppr", mHttpMetric.ppr);
        map.put("requestRetrys", mHttpMetric.requestRetrys);
        map.put("responseRetryPs", mHttpMetric.responseRetryPs);
        map.put("requestPs", mHttpMetric.requestPs);
        map.put("responsePs", mHttpMetric.responsePs);
        map.put("requestBytes", mHttpMetric.requestBytes);
        map.put("responseBytes", mHttpMetric.responseBytes);
        map.put("tunnelType", mHttpMetric.tunnelType);
        map.put("reqChannel", mHttpMetric.reqChannel);
        map.put("respChannel", mHttpMetric.respChannel);
        return map;
    }

    /**
     * Every recorded value of the metric, under its PctHttpMetric field name; the call is passed
     * beside it.
     */
    private Map<String, Object> metricMap() {
        // Starts from slaMap, so the full map also holds the SLA keys; a new key with an SLA name
        // would overwrite that value.
        Map<String, Object> map = slaMap();
        map.put("callId", mHttpMetric.callId);
        map.put("url", mHttpMetric.url);
        map.put("taskId", mHttpMetric.taskId);
        map.put("pctHost", mHttpMetric.pctHost);
        map.put("execType", mHttpMetric.execType);
        map.put("fallbackReason", mHttpMetric.fallbackReason);
        map.put("interceptTime", mHttpMetric.interceptTime);
        map.put("startTime", mHttpMetric.startTime);
        map.put("requestHeaderStartTime", mHttpMetric.requestHeaderStartTime);
        map.put("requestHeaderEndTime", mHttpMetric.requestHeaderEndTime);
        map.put("requestBodyStartTime", mHttpMetric.requestBodyStartTime);
        map.put("requestBodyEndTime", mHttpMetric.requestBodyEndTime);
        map.put("requestSentBytes", mHttpMetric.requestSentBytes);
        map.put("isRequestDataFailed", mHttpMetric.isRequestDataFailed);
        map.put("requestDataFailedMsg", mHttpMetric.requestDataFailedMsg);
        map.put("responseFirstByteRecvTime", mHttpMetric.responseFirstByteRecvTime);
        map.put("responseHeadersStartTime", mHttpMetric.responseHeadersStartTime);
        map.put("responseDataAvailableTime", mHttpMetric.responseDataAvailableTime);
        map.put("responseHeadersEndTime", mHttpMetric.responseHeadersEndTime);
        map.put("isResponseHeadersFailed", mHttpMetric.isResponseHeadersFailed);
        map.put("responseHeadersFailedMsg", mHttpMetric.responseHeadersFailedMsg);
        map.put("responseBodyStartTime", mHttpMetric.responseBodyStartTime);
        map.put("responseBodyEndTime", mHttpMetric.responseBodyEndTime);
        map.put("responseBytesReceived", mHttpMetric.responseBytesReceived);
        map.put("isResponseBodyFailed", mHttpMetric.isResponseBodyFailed);
        map.put("responseBodyFailedMsg", mHttpMetric.responseBodyFailedMsg);
        map.put("endTime", mHttpMetric.endTime);
        map.put("isTaskFailed", mHttpMetric.isTaskFailed);
        map.put("taskFailedMsg", mHttpMetric.taskFailedMsg);
        map.put("errorCode", mHttpMetric.errorCode);
        return map;
    }

    private void updateFromTask(OkHttpTask task) {
        // Only task id and tunnel type come from the task here; the other values arrive through
        // the single events.
        mHttpMetric.taskId = task.getTaskId();
        mHttpMetric.tunnelType = task.getTunnelType();
    }

    /**
     * Returns the live metric object, so the caller sees later updates and its own changes reach
     * later saves.
     */
    public PctHttpMetric getHttpMetric() {
        return mHttpMetric;
    }

}
