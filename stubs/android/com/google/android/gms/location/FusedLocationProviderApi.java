// Stand-in for Google Play services Location (com.google.android.gms.location.FusedLocationProviderApi), written from the app's callers.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Fused location handed on to the platform LocationManager. A high-accuracy request listens to
 * GPS when it is enabled; otherwise, and for other priorities, to every enabled provider but the
 * passive one, or to GPS when none is enabled. Fixes reach the app's listener on the looper of
 * the thread that asked. A request with a listener that is already registered replaces the
 * earlier one. Once the client is disconnected its requests stop delivering and unregister.
 */
public final class FusedLocationProviderApi {

    private final Map<LocationListener, Registration> registrations = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        checkConnected(client);
        removeLocationUpdates(client, listener);
        LocationManager locationManager = client.getContext().getSystemService(LocationManager.class);
        Handler handler = new Handler(Looper.myLooper());
        Executor executor = handler::post;
        android.location.LocationRequest platformRequest = new android.location.LocationRequest.Builder(request.getInterval())
                .setMinUpdateIntervalMillis(request.getFastestInterval())
                .setQuality(request.getPriority())
                .build();
        Registration registration = new Registration(client, locationManager, listener);
        for (String provider : providers(locationManager, request.getPriority())) {
            android.location.LocationListener forwarder = registration.forwarder();
            locationManager.requestLocationUpdates(provider, platformRequest, executor, forwarder);
        }
        registrations.put(listener, registration);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Registration registration = registrations.remove(listener);
        if (registration != null) {
            registration.unregister();
        }
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.hasApi(LocationServices.API)) {
            throw new IllegalStateException("GoogleApiClient is not configured to use the " + LocationServices.API.getName());
        }
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    private static List<String> providers(LocationManager locationManager, int priority) {
        List<String> providers = new ArrayList<>();
        if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
            return providers;
        }
        for (String provider : locationManager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                providers.add(provider);
            }
        }
        if (providers.isEmpty()) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        return providers;
    }

    /** The platform listeners, one per provider, that forward to one app listener. */
    private final class Registration {
        private final GoogleApiClient client;
        private final LocationManager locationManager;
        private final LocationListener listener;
        private final List<android.location.LocationListener> forwarders = new ArrayList<>();

        Registration(GoogleApiClient client, LocationManager locationManager, LocationListener listener) {
            this.client = client;
            this.locationManager = locationManager;
            this.listener = listener;
        }

        android.location.LocationListener forwarder() {
            android.location.LocationListener forwarder = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (!client.isConnected()) {
                        if (registrations.get(listener) == Registration.this) {
                            registrations.remove(listener);
                        }
                        unregister();
                        return;
                    }
                    listener.onLocationChanged(location);
                }
            };
            forwarders.add(forwarder);
            return forwarder;
        }

        void unregister() {
            for (android.location.LocationListener forwarder : forwarders) {
                locationManager.removeUpdates(forwarder);
            }
            forwarders.clear();
        }
    }
}
