package au.org.lorlalor.birdata.util;

/**
 * A StringBuilder whose append takes a String.format pattern and its arguments.
 */
public class FormattedStringBuilder {
    private final StringBuilder builder = new StringBuilder();

    public FormattedStringBuilder append(String format, Object... args) {
        builder.append(String.format(format, args));
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
