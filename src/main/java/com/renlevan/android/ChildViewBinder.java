package com.renlevan.android;

import android.view.View;

/**
 * Interface for Views that manage other views by binding them to child view objects (subviews).
 */
public interface ChildViewBinder {

    /**
     * Bind child view.
     *
     * @param view child view to bind.
     */

    void bindChild(View view);

}
