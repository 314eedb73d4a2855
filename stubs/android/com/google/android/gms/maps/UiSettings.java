// Stand-in for Google Play services Maps (com.google.android.gms.maps.UiSettings), written from the app's callers.
package com.google.android.gms.maps;

/**
 * The map's UI flags. Scroll gestures are honoured by GoogleMap.performScrollGesture.
 */
public final class UiSettings {
    private boolean mapToolbarEnabled = true;
    private boolean scrollGesturesEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        this.mapToolbarEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        this.scrollGesturesEnabled = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }
}
