package com.obvario.smartcardio;

/**
 * Time-outs in milliseconds for the operations of one terminal. Zero or less waits without limit.
 */
public final class TerminalTimeouts {

    private long connectionTimeout = 10000;
    private long powerTimeout = 10000;
    private long protocolTimeout = 10000;
    private long apduTimeout = 10000;
    private long controlTimeout = 10000;

    public long getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(long timeout) {
        connectionTimeout = timeout;
    }

    public long getPowerTimeout() {
        return powerTimeout;
    }

    public void setPowerTimeout(long timeout) {
        powerTimeout = timeout;
    }

    public long getProtocolTimeout() {
        return protocolTimeout;
    }

    public void setProtocolTimeout(long timeout) {
        protocolTimeout = timeout;
    }

    public long getApduTimeout() {
        return apduTimeout;
    }

    public void setApduTimeout(long timeout) {
        apduTimeout = timeout;
    }

    public long getControlTimeout() {
        return controlTimeout;
    }

    public void setControlTimeout(long timeout) {
        controlTimeout = timeout;
    }
}
