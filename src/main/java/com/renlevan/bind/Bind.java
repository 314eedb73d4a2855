/*
 * Static helpers that connect Android views to observable values.
 */
package com.renlevan.bind;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

public class Bind {
    public static void textView(TextView textView, Obs<String> obs) {
        // The view starts with the current value; after that only edits flow into obs, and later
        // changes to obs are not written back to the view.
        textView.setText(obs.get());
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                obs.set(s.toString());
            }
        });

    }

    public static void viewVisibility(Observable<Boolean> obs, View view) {
        obs.subscribe(new Subscriber<Boolean>() {
            @Override public void changed(Boolean visible) {
                // Obs and Computed deliver their current value on subscribe, so the view gets its
                // visibility at once; false gives GONE, so the view takes no layout space.
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }
}
