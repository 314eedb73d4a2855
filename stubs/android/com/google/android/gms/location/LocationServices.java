// Stand-in for Google Play services Location (com.google.android.gms.location.LocationServices), written from the app's callers.
package com.google.android.gms.location;

import android.location.LocationManager;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API", LocationManager.class);
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
