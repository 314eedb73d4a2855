package au.org.lorlalor.birdata.util;

/**
 * Holds a value that is built by create() on the first get() and reused after that.
 */
public abstract class Lazy<T> {
    private T value;
    private boolean created;

    protected abstract T create();

    public T get() {
        if (!created) {
            value = create();
            created = true;
        }
        return value;
    }

    public boolean created() {
        return created;
    }
}
