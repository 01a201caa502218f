/*
 * Records the elapsed-realtime timestamp of each OkHttp EventListener stage for one call: DNS,
 * connect, TLS, connection use, and request and response headers and bodies. It also records the
 * resolved addresses, the body sizes and any failure message. When the call ends or fails, end()
 * copies every field into a map and passes it to IStorage. Each timestamp starts at -1, so -1 in a
 * saved map means that stage never fired. A PctExtra tag read from the request is updated just
 * before the map is built.
 */
package com.peltavel.ext.okhttp.logging;

import android.os.SystemClock;
import android.text.TextUtils;

import com.peltavel.ext.okhttp.metric.PctExtra;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class MetricEventListener extends EventListener {
    /**
     * Builds a fresh listener for each Call, so the per-call fields are never shared; every
     * listener gets the same storage, and if that storage is null, end() saves nothing.
     */
    public static class Factory implements EventListener.Factory {
        IStorage storage;

        public Factory(IStorage storage) {
            this.storage = storage;
        }

        @Override
        public EventListener create(Call call) {
            return new MetricEventListener(storage);
        }
    }

    /**
     * Receives one map per ended call; keys are the names used in end(), and values are boxed
     * longs, booleans or strings, where strings may be null.
     */
    public interface IStorage {
        void save(Map<String, Object> metrics);
    }

    /**
     * 严格来讲所有耗时计算都不能使用System.currentTimeMillis，
     * 应该使用SystemClock.uptimeMillis、SystemClock.currentThreadTimeMillis、SystemClock.elapsedRealtime等
     *
     * @return 基于开机时间的毫秒
     */
    private long now() {
        // Monotonic and counts deep sleep, so differences stay valid if the wall clock changes;
        // values mean something only as differences within one boot.
        return SystemClock.elapsedRealtime();
    }

    private long callStartTime = -1;
    private boolean isCallFailed = false;
    private long callEndTime = -1;
    private long callFailedTime = -1;
    // 无论成功或者失败都会invoke
    private long endTime = -1;

    @Override
    public void callStart(Call call) {
        super.callStart(call);
        callStartTime = now();
        if (call != null) {
            // The URL is set here and replaced at requestHeadersEnd by the URL of the request
            // actually written, which can differ after an interceptor rewrite or a redirect.
            url = call.request().url().toString();
        }
    }


    private String domainName;
    private long dnsStartTime = -1;
    private long dnsEndTime = -1;
    private String ipList;

    @Override
    public void dnsStart(Call call, String domainName) {
        super.dnsStart(call, domainName);
        // Only the first DNS lookup of the call is kept; later lookups, for example for a redirect
        // target, leave domainName and dnsStartTime unchanged.
        if (dnsStartTime == -1) {
            dnsStartTime = now();
            this.domainName = domainName;
        }
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);
        if (dnsEndTime == -1 && TextUtils.equals(domainName, this.domainName)) {
            dnsEndTime = now();
            if (inetAddressList != null && !inetAddressList.isEmpty()) {
                StringBuilder stringBuilder = new StringBuilder();

                boolean isFirst = true;
                for (InetAddress address : inetAddressList) {
                    if (!isFirst) {
                        stringBuilder.append(",");
                    }
                    isFirst = false;
                    stringBuilder.append(address.getHostAddress());
                }

                this.ipList = stringBuilder.toString();
            }
        }
    }

    private long connectStartTime = -1;
    private long secureConnectStartTime = -1;
    private long secureConnectEndTime = -1;
    private long connectEndTime = -1;
    private boolean isConnectFailed = false;
    private long connectFailedTime = -1;
    private long connectionAcquiredTime = -1;
    private long connectionReleasedTime = -1;

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);
        // Only the first connect attempt's start is kept, while connectEnd and connectFailed
        // overwrite on each attempt, so these times can span several routes.
        if (connectStartTime == -1) {
            connectStartTime = now();
        }
    }

    @Override
    public void secureConnectStart(Call call) {
        super.secureConnectStart(call);
        // Overwritten on each TLS handshake, so after retries only the last handshake's times
        // remain.
        secureConnectStartTime = now();
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        super.secureConnectEnd(call, handshake);
        secureConnectEndTime = now();
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
        connectEndTime = now();
        // Reset so that a route that succeeds after a failed one reports false, while
        // connectFailedTime still keeps the failed attempt's time.
        isConnectFailed = false;
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        connectFailedTime = now();
        isConnectFailed = true;
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        super.connectionAcquired(call, connection);
        // Overwritten each time. When a pooled connection is reused, OkHttp reports acquisition
        // without connect events, so the connect times stay -1.
        connectionAcquiredTime = now();
    }

    @Override
    public void connectionReleased(Call call, Connection connection) {
        super.connectionReleased(call, connection);
        connectionReleasedTime = now();
    }

    private long requestHeadersStartTime = -1;
    private long requestHeadersEndTime = -1;

    @Override
    public void requestHeadersStart(Call call) {
        super.requestHeadersStart(call);
        requestHeadersStartTime = now();
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        super.requestHeadersEnd(call, request);
        requestHeadersEndTime = now();
        url = request.url().toString();
        // Takes the PctExtra tagged on the request; if the request has no such tag, this is null
        // and end() skips the update.
        pctExtra = request.tag(PctExtra.class);
    }

    private long requestBodyStartTime = -1;
    private long requestBodyEndTime = -1;
    private long requestBodySize = -1;

    @Override
    public void requestBodyStart(Call call) {
        super.requestBodyStart(call);
        requestBodyStartTime = now();
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        super.requestBodyEnd(call, byteCount);
        requestBodyEndTime = now();
        // byteCount is the number of body bytes written; it stays -1 for requests without a body,
        // because requestBodyEnd never fires for them.
        requestBodySize = byteCount;
    }

    private long responseHeadersStartTime = -1;
    private long responseHeadersEndTime = -1;

    @Override
    public void responseHeadersStart(Call call) {
        super.responseHeadersStart(call);
        responseHeadersStartTime = now();
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        super.responseHeadersEnd(call, response);
        responseHeadersEndTime = now();
    }

    private long responseBodyStartTime = -1;
    private long responseBodyEndTime = -1;
    private long responseBodySize = -1;

    @Override
    public void responseBodyStart(Call call) {
        super.responseBodyStart(call);
        responseBodyStartTime = now();
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        super.responseBodyEnd(call, byteCount);
        responseBodyEndTime = now();
        responseBodySize = byteCount;
    }

    /**
     * Stays "Unknown" on a successful call too, so a map must be read together with isCallFailed.
     */
    private String failedMsg = "Unknown";

    @Override
    public void callEnd(Call call) {
        super.callEnd(call);
        callEndTime = now();
        // callEnd and callFailed share end(), so successful and failed calls produce maps with the
        // same keys.
        end();
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        super.callFailed(call, ioe);
        isCallFailed = true;
        callFailedTime = now();
        if (ioe != null) {
            failedMsg = ioe.getMessage();
            // A failure without a message, or with an empty one, is stored as "Unknown" rather
            // than null or "".
            if (TextUtils.isEmpty(failedMsg)) {
                failedMsg = "Unknown";
            }
        }
        end();
    }

    private void end() {
        endTime = now();
        // With no storage the method returns before the PctExtra update, so that update happens
        // only when a map will be saved.
        if (storage == null) {
            return;
        }
        if (pctExtra != null) {
            // Runs before the map is built so the PctExtra reflects the pct metric's final exec
            // type and failure; the PctExtra itself is not put into the map.
            pctExtra.update();
        }
        // Example: a call that failed during DNS has dnsStartTime set, dnsEndTime and
        // connectStartTime at -1, isCallFailed true and callEndTime -1.
        Map<String, Object> metrics = new HashMap<>();
        metrics.put("url", url);
        metrics.put("domainName", domainName);
        metrics.put("ipList", ipList);
        metrics.put("callStartTime", callStartTime);
        metrics.put("callEndTime", callEndTime);
        metrics.put("callFailedTime", callFailedTime);
        metrics.put("isCallFailed", isCallFailed);
        metrics.put("failedMsg", failedMsg);
        metrics.put("endTime", endTime);
        metrics.put("dnsStartTime", dnsStartTime);
        metrics.put("dnsEndTime", dnsEndTime);
        metrics.put("connectStartTime", connectStartTime);
        metrics.put("secureConnectStartTime", secureConnectStartTime);
        metrics.put("secureConnectEndTime", secureConnectEndTime);
        metrics.put("connectEndTime", connectEndTime);
        metrics.put("isConnectFailed", isConnectFailed);
        metrics.put("connectFailedTime", connectFailedTime);
        metrics.put("connectionAcquiredTime", connectionAcquiredTime);
        metrics.put("connectionReleasedTime", connectionReleasedTime);
        metrics.put("requestHeadersStartTime", requestHeadersStartTime);
        metrics.put("requestHeadersEndTime", requestHeadersEndTime);
        metrics.put("requestBodyStartTime", requestBodyStartTime);
        metrics.put("requestBodyEndTime", requestBodyEndTime);
        metrics.put("requestBodySize", requestBodySize);
        metrics.put("responseHeadersStartTime", responseHeadersStartTime);
        metrics.put("responseHeadersEndTime", responseHeadersEndTime);
        metrics.put("responseBodyStartTime", responseBodyStartTime);
        metrics.put("responseBodyEndTime", responseBodyEndTime);
        metrics.put("responseBodySize", responseBodySize);
        storage.save(metrics);
    }

    /**
     * Storage may be null; every callback still records times, but end() then saves nothing.
     */
    public MetricEventListener(IStorage storage) {
        this.storage = storage;
    }

    /**
     * Null until callStart or requestHeadersEnd runs.
     */
    private String url;
    private IStorage storage;
    /**
     * Set only from the request tag in requestHeadersEnd; it stays null if the call fails before
     * headers are written.
     */
    private PctExtra pctExtra;
}
