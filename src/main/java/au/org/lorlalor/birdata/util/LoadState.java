/*
 * Three states of a load; isLoaded is true only for LOADED.
 */
package au.org.lorlalor.birdata.util;

public enum LoadState {
    LOADING,
    LOADED,
    ERROR;

    public boolean isLoaded() {
        return this == LOADED;
    }
}
