// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services basement),
// which is not on Maven Central. Only the result codes the app reads are here.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SERVICE_INVALID = 9;

    /**
     * This stub's constructor is private, so no instance can be made, unlike the Play services
     * class, which has public constructors taking a status code.
     */
    private ConnectionResult() {
    }
}
