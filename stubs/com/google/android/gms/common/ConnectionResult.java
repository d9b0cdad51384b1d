// Stands in for Google Play services' ConnectionResult (a failed connection; connecting here never fails).
package com.google.android.gms.common;

public final class ConnectionResult {
    private final String mErrorMessage;

    public ConnectionResult(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
