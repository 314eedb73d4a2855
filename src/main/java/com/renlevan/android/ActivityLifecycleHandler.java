package com.renlevan.android;

import android.content.Intent;
import android.os.Bundle;

/**
 * Interface for View or Fragment classes that want to be notified of Activity lifecycle.
 */
public interface ActivityLifecycleHandler {

    /**
     * NavigationView implements this and forwards each call to every view in its stack that also
     * implements it.
     */
    void onCreate(Bundle savedInstanceState);
    void onLowMemory();
    void onDestroy();
    void onPause();
    void onResume();
    void onSaveInstanceState(Bundle outState);
    void onActivityResult(int requestCode, int resultCode, Intent data);


}
