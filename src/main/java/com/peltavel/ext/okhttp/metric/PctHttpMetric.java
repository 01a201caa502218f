/*
 * Holds the plain data of one request's pct handling. PctMetricEventListener, in the same package,
 * writes it field by field and later reads it back into maps. The fields are protected, so code in
 * this package or in a subclass sets them directly. Most timestamps and counters default to 0,
 * while responseFirstByteRecvTime, tunnelType and ppr default to -1 and errorCode to 200.
 */
package com.peltavel.ext.okhttp.metric;

import okhttp3.Call;

public class PctHttpMetric {
    protected long callId;
    protected String url;
    protected long taskId;
    protected String pctHost;
    protected String execType;
    protected String fallbackReason;
    protected long interceptTime;
    protected long startTime;
    protected long requestHeaderStartTime;
    protected long requestHeaderEndTime;
    protected long requestBodyStartTime;
    protected long requestBodyEndTime;
    protected long requestSentBytes;
    protected boolean isRequestDataFailed = false;
    protected String requestDataFailedMsg;
    /**
     * -1 is the unset marker; PctMetricEventListener checks it so that only the first byte's
     * arrival time is stored.
     */
    protected long responseFirstByteRecvTime = -1;
    protected long responseHeadersStartTime;
    protected long responseDataAvailableTime;
    protected long responseHeadersEndTime;
    protected boolean isResponseHeadersFailed = false;
    protected String responseHeadersFailedMsg;
    protected long responseBodyStartTime;
    protected long responseBodyEndTime;
    protected long responseBytesReceived;
    protected boolean isResponseBodyFailed = false;
    protected String responseBodyFailedMsg;
    protected long endTime;
    protected boolean isTaskFailed;
    protected String taskFailedMsg;
    protected int tunnelType = -1;
    protected float ppr = -1;
    protected int requestRetrys = 0;
    protected int responseRetryPs = 0;
    protected int requestPs = 0;
    protected int responsePs = 0;
    protected int requestBytes = 0;
    protected int responseBytes = 0;
    protected int reqChannel = 0;
    protected int respChannel = 0;
    /**
     * Stays 200 until pctUnavailable, disablePct or setResultCode writes another value.
     */
    protected int errorCode = 200;

    /**
     * The OkHttp call given in interceptStart; it is passed to the storage beside each map and is
     * never put into a map.
     */
    protected Call call;

    public long getTaskId() {
        return taskId;
    }
}
