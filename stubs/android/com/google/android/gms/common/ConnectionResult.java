// Stand-in for Google Play services Base (com.google.android.gms.common.ConnectionResult), written from the app's callers.
package com.google.android.gms.common;

/**
 * The outcome of connecting to a service.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
