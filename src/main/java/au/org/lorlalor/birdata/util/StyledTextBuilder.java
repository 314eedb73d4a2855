/*
 * Builds styled text from plain and bold runs, with indent() and unindent() marking regions that
 * get a left margin. Each indent change first closes the run since the last change with a span at
 * the old level. toSpannable closes the final run, then adds a small spacer line after every
 * paragraph.
 */
package au.org.lorlalor.birdata.util;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;

public class StyledTextBuilder {
    SpannableStringBuilder sb = new SpannableStringBuilder();
    private int indentLevel;
    private int indentStartIndex;

    public void append(String s) {
        sb.append(s);
    }

    public void appendBold(String s) {
        if(!s.isEmpty()) {
            int start = sb.length();
            append(s);
            sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public Spannable toSpannable() {
        applyIndentSpan();
        // The spacing of 3 is in dip, so each gap line is only a few pixels tall.
        return addParagraphSpacing(sb, 3);
    }

    /**
     * Expects input ending in a newline, as toSpannable ensures; for "a\nb\n" a newline is
     * inserted after each line, giving "a\n\nb\n\n", and each inserted newline is shrunk to the
     * spacing size, while after empty lines it keeps normal height.
     */
    public Spannable addParagraphSpacing(Spannable input, int spacing) {
        SpannableStringBuilder sb = new SpannableStringBuilder(input);
        // Empty text has no paragraphs.
        String[] paragraphs = sb.length() == 0 ? new String[0] : sb.toString().split("\n");

        int offset = 0;
        for (String p : paragraphs) {
            offset += p.length()+1;
            sb.insert(offset, "\n");
            if(!p.isEmpty())
                sb.setSpan(new AbsoluteSizeSpan(spacing, true), offset, offset+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            offset += 1;
        }
        return sb;
    }

    private void applyIndentSpan() {
        // There must be a newline at the end of the buffer before a span will be applied.
        if(sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
            L.warn("Indent should only be applied after a newline. (extra newline will be inserted)");
            sb.append("\n");
        }

        // Skips a run holding only the trailing newline; the margin is 60 px per level, so level 2
        // indents by 120 px.
        if(indentLevel > 0 && indentStartIndex < sb.length()-1) {
            sb.setSpan(
                    new LeadingMarginSpan.Standard(indentLevel * 60),
                    indentStartIndex,
                    sb.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The next run starts here, so text appended later is not covered by this span.
        indentStartIndex = sb.length();
    }

    public void indent() {
        applyIndentSpan();
        indentLevel++;
    }

    public void unindent() {
        applyIndentSpan();
        indentLevel--;
    }
}
