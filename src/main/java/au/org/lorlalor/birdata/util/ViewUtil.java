/*
 * Helpers for working with Android view hierarchies. root walks up parent links to the enclosing
 * RootView, and pop and focusRoot act on that result. Further helpers show or hide the soft
 * keyboard, convert dp to pixels, run a callback once after the next layout pass, report a view's
 * frame in window coordinates, iterate a ViewGroup's direct children, and make EditText hints and
 * focus react to focus changes and taps.
 */
package au.org.lorlalor.birdata.util;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import au.org.lorlalor.birdata.view.RootView;

import java.util.Collections;
import java.util.Iterator;

public class ViewUtil {

    /**
     * Returns v itself when it is already a RootView. Otherwise it climbs parents and gives null
     * when v is null or the chain reaches a parent that is not a View, as happens at the top of
     * the window or for a detached view.
     */
    public static RootView root(View v) {
        while (!(v instanceof RootView)) {
            if (v == null || !(v.getParent() instanceof View)) {
                return null;
            }
            v = (View)v.getParent();
        }
        return (RootView)v;
    }

    /**
     * Calls pop on the root view that contains the given view.
     */
    public static void pop(View item, boolean animate) {
        // When no RootView encloses the item, this logs a warning and pops nothing.
        RootView rootView = root(item);
        if (rootView == null) {
            L.warn("Couldn't find root view in ViewUtil.pop()");
            return;
        }
        rootView.pop(animate);
    }

    /**
     * Hides the keyboard first, then makes the root focusable, including in touch mode, so its
     * requestFocus can succeed and pull focus away from any text field.
     */
    public static void focusRoot(View v) {
        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        RootView rv = root(v);
        if (rv != null) {
            rv.setFocusable(true);
            rv.setFocusableInTouchMode(true);
            rv.requestFocus();
        }
    }

    public static void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Multiplies by display density, so 16 dp at density 2.0 is 32 px; the Context overload below
     * does the same without needing a view.
     */
    public static float dp(View view, float f) {
        return f * view.getResources().getDisplayMetrics().density;
    }
    public static float dp(Context ctx, float f) {
        return f * ctx.getResources().getDisplayMetrics().density;
    }


    /**
     * The listener removes itself in a finally block, so r runs exactly once even if it throws. It
     * fetches the observer again at removal time because the one obtained at registration may no
     * longer be valid by then.
     */
    public static void afterNextLayout(View v, Runnable r) {
        ViewTreeObserver vto = v.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                try {
                    r.run();
                } finally {
                    v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Uses window-relative coordinates rather than screen coordinates, and width and height are 0
     * until the view has been laid out.
     */
    public static Rect absoluteFrame(View v) {
        int[] coords = new int[2];
        v.getLocationInWindow(coords);
        int x = coords[0];
        int y = coords[1];
        return new Rect(x, y, x + v.getWidth(), y + v.getHeight());
    }

    /**
     * A view that is not a ViewGroup yields no children. Each loop gets a fresh iterator starting
     * at index 0.
     */
    public static Iterable<View> children(final View v) {
        return new Iterable<View>() {
            @Override
            public Iterator<View> iterator() {
                if (v instanceof ViewGroup) {
                    return new ChildIterator((ViewGroup)v);
                } else {
                    return Collections.<View>emptyList().iterator();
                }
            }
        };
    }

    /**
     * Reads children live from the parent, so adding or removing children during iteration changes
     * what the remaining steps see.
     */
    private static class ChildIterator implements Iterator<View> {
        ViewGroup parent;
        int index;

        ChildIterator(ViewGroup parent) {
            this.parent = parent;
        }

        public boolean hasNext() {
            return index < parent.getChildCount();
        }

        public View next() {
            return parent.getChildAt(index++);
        }

        // removes the child last returned by next()
        public void remove() {
            // Decrementing first means the next call to next() returns the child that slid into
            // the removed slot.
            parent.removeViewAt(--index);
        }
    }

    /**
     * Asks for the keyboard only when the field actually took focus.
     */
    public static void focus(EditText editText) {
        if (editText.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, 0);
        }
    }

    /**
     * Captures the hint once, then clears it while the field is focused and restores it only when
     * the field is unfocused and empty. This replaces any focus-change listener already set on the
     * field.
     */
    public static void fixEditTextHint(EditText editText) {
        final CharSequence hint = editText.getHint();
        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                editText.setHint(!hasFocus && editText.getText().length() <= 0 ? hint : "");
            }
        };
        editText.setOnFocusChangeListener(focusChangeListener);
        // Applying the listener at once makes the hint match the current focus state without
        // waiting for the first focus change.
        focusChangeListener.onFocusChange(editText, editText.hasFocus());
    }

    /**
     * Tapping the given view focuses the field and opens the keyboard through focus.
     */
    public static void focusEditTextOnViewClick(EditText editText, View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtil.focus(editText);
            }
        });
    }
}
