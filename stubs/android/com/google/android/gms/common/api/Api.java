// Stand-in for Google Play services Base (com.google.android.gms.common.api.Api), written from the app's callers.
package com.google.android.gms.common.api;

/**
 * An API a GoogleApiClient can connect to. In the stand-in each API hands on to a platform
 * system service, which must be present for the client to connect.
 */
public final class Api {
    private final String name;
    private final Class<?> systemService;

    public Api(String name, Class<?> systemService) {
        this.name = name;
        this.systemService = systemService;
    }

    public String getName() {
        return name;
    }

    public Class<?> getSystemService() {
        return systemService;
    }
}
