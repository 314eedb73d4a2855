package com.renlevan.android;

/**
 * Interface for Views that want to handle back (hardware or soft) button events.
 */

public interface BackButtonHandler {
    /**
     * Called when view is subject to a back event.
     *
     * @return Return true if you want to prevent other handlers (closer to the parent of the view
     * tree) from processing his event. Generally, you should return true it the back event is
     * handled by this view.
     */
    boolean handleBack();
}
