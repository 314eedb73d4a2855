/*
 * Fluent helpers for building views in code: style() wraps a view to set padding and, for a
 * TextView, font and colour, while layout() collects size, weight and margins that only take
 * effect when apply() installs them as LinearLayout parameters. Every setter returns its wrapper
 * so calls chain, and dp and dimension values become whole pixels through the view's resources.
 */
package au.org.lorlalor.birdata.util;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Styler {

    /**
     * Java picks this overload when the argument's static type is TextView, which exposes the text
     * setters as well as the padding ones.
     */
    public static TextViewStyler style(TextView v) {
        return new TextViewStyler(v);
    }

    public static ViewStyler style(View v) {
        return new ViewStyler(v);
    }

    public static int dp(View v, float dp) {
        // The cast truncates, so at density 1.5 a value of 3 dp gives 4 px, not 5.
        return (int) (dp * v.getResources().getDisplayMetrics().density);
    }

    private static int dimen(View v, int resId) {
        // A resource id of 0 maps to 0 px, letting callers pass 0 for sides that need no padding
        // or margin.
        if(resId == 0) return 0;
        // getDimension returns pixels as a float, and the cast drops the fraction.
        return (int) v.getResources().getDimension(resId);
    }

    public static ViewLayouter layout(View v) {
        return new ViewLayouter(v);
    }

    public static class TextViewStyler extends ViewStyler {
        TextView v;
        TextViewStyler(TextView v) {
            super(v);
            this.v = v;
        }
        public TextViewStyler bold() {
            v.setTypeface(v.getTypeface(), Typeface.BOLD);
            return this;
        }
        public TextViewStyler textColor(int resId) {
            v.setTextColor(v.getResources().getColor(resId));
            return this;
        }
        public TextViewStyler textColor(String rgb) {
            v.setTextColor(Color.parseColor(rgb));
            return this;
        }
        public TextViewStyler textSizeDp(int dp) {
            v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dp);
            return this;
        }
        public TextViewStyler textSizeSp(int sp) {
            v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            return this;
        }
        public TextViewStyler drawablePaddingDp(float padding) {
            v.setCompoundDrawablePadding(dp(padding));
            return this;
        }
    }

    public static class ViewStyler {
        View v;

        ViewStyler(View v) {
            this.v = v;
        }

        public ViewStyler paddingDp(float p) {
            return paddingDp(p, p);
        }

        /**
         * x sets left and right, y sets top and bottom; paddingDp(6, 12) gives 6 dp at the sides
         * and 12 dp above and below.
         */
        public ViewStyler paddingDp(float x, float y) {
            return paddingDp(x, y, x, y);
        }

        public ViewStyler paddingDp(float left, float top, float right, float bottom) {
            v.setPadding(dp(left), dp(top), dp(right), dp(bottom));
            return this;
        }

        public ViewStyler paddingDimen(int p) {
            return paddingDimen(p, p);
        }

        public ViewStyler paddingDimen(int x, int y) {
            return paddingDimen(x, y, x, y);
        }

        public ViewStyler paddingDimen(int left, int top, int right, int bottom) {
            v.setPadding(dimen(left), dimen(top), dimen(right), dimen(bottom));
            return this;
        }

        int dp(float dp) {
            return Styler.dp(v, dp);
        }

        int dimen(int resId) {
            return Styler.dimen(v, resId);
        }
    }



    /**
     * Width, height and weight stay 0 until set, and a null margins array leaves the new
     * parameters' default margins.
     */
    public static class ViewLayouter {
        View v;
        int width;
        int height;
        float weight;
        int[] margins; // {left, top, right, bottom}

        ViewLayouter(View v) {
            this.v = v;
        }

        /*
         * fixed size
         */
        public ViewLayouter widthDp(int dp) {
            width = dp(dp);
            return this;
        }

        public ViewLayouter heightDp(int dp) {
            height = dp(dp);
            return this;
        }

        public ViewLayouter widthDimens(int resId) {
            width = dimen(resId);
            return this;
        }

        public ViewLayouter heightDimens(int resId) {
            height = dimen(resId);
            return this;
        }

        /*
         * relative dimensions
         */
        public ViewLayouter matchParentWidth() {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
            return this;
        }

        public ViewLayouter matchParentHeight() {
            height = ViewGroup.LayoutParams.MATCH_PARENT;
            return this;
        }

        public ViewLayouter wrapContentWidth() {
            width = ViewGroup.LayoutParams.WRAP_CONTENT;
            return this;
        }

        public ViewLayouter wrapContentHeight() {
            height = ViewGroup.LayoutParams.WRAP_CONTENT;
            return this;
        }

        /*
         * weight
         */
        public ViewLayouter weight(float weight) {
            this.weight = weight;
            return this;
        }

        /*
         * margins
         */
        public ViewLayouter marginsDp(int left, int top, int right, int bottom) {
            margins = new int[] {dp(left), dp(top), dp(right), dp(bottom)};
            return this;
        }

        public ViewLayouter marginsDimen(int left, int top, int right, int bottom) {
            margins = new int[] {dimen(left), dimen(top), dimen(right), dimen(bottom)};
            return this;
        }

        /**
         * Builds fresh LinearLayout parameters on each call, replacing any the view already had,
         * so the view's parent is expected to be a LinearLayout; a weight of 0 or less adds no
         * weight.
         */
        public void apply() {
            ViewGroup.MarginLayoutParams params;
            if(weight > 0) {
                params = new LinearLayout.LayoutParams(width, height, weight);
            } else {
                params = new LinearLayout.LayoutParams(width, height);
            }
            if(margins != null)
                params.setMargins(margins[0], margins[1], margins[2], margins[3]);
            v.setLayoutParams(params);
        }


        int dp(float dp) {
            return Styler.dp(v, dp);
        }

        int dimen(int resId) {
            return Styler.dimen(v, resId);
        }
    }
}
