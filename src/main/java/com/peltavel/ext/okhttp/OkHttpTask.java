/*
 * Immutable value for one pct task, set once by the constructor with no checks, so a null host or
 * any byte count passes through as given; each listener hook takes it as its argument.
 */
package com.peltavel.ext.okhttp;

/**
 * One request's task in the pct engine, as the engine hands it to the PctEventListener hooks.
 */
public class OkHttpTask {
    private final long taskId;
    private final String pctHost;
    private final long sentBytes;
    private final long receivedBytes;
    /**
     * Kept as given; the listener tests expect task tunnel type 1 to reappear unchanged under
     * tunnelType in the saved metric.
     */
    private final int tunnelType;

    public OkHttpTask(long taskId, String pctHost, long sentBytes, long receivedBytes, int tunnelType) {
        this.taskId = taskId;
        this.pctHost = pctHost;
        this.sentBytes = sentBytes;
        this.receivedBytes = receivedBytes;
        this.tunnelType = tunnelType;
    }

    public long getTaskId() {
        return taskId;
    }

    public String getPctHost() {
        return pctHost;
    }

    public long getSentBytes() {
        return sentBytes;
    }

    public long getReceivedBytes() {
        return receivedBytes;
    }

    public int getTunnelType() {
        return tunnelType;
    }
}
