// Stand-in for Google Play services Maps (com.google.android.gms.maps.MapsInitializer), written from the app's callers.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /**
     * The stand-in map needs no renderer to be loaded, so initialisation always succeeds.
     */
    public static synchronized int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
