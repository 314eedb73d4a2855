package au.org.lorlalor.birdata.util;

import android.content.Context;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

/**
 * A folder of text entries, one file per key, named by the key itself.
 */
public class FileStore {
    private final File directory;

    public FileStore(File directory) {
        this.directory = directory;
        directory.mkdirs();
    }

    /**
     * A store in the folder of that name under the app's files dir.
     */
    public static FileStore withName(Context context, String name) {
        return new FileStore(new File(context.getFilesDir(), name));
    }

    public File file(String key) {
        return new File(directory, key);
    }

    public boolean containsKey(String key) {
        return file(key).isFile();
    }

    /**
     * Null when there is no entry for the key.
     */
    public String get(String key) {
        File file = file(key);
        if (!file.isFile()) {
            return null;
        }
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void put(String key, String value) {
        try {
            FileUtils.writeStringToFile(file(key), value, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void remove(String key) {
        File file = file(key);
        if (file.exists() && !file.delete()) {
            L.warn("Couldn't delete " + file);
        }
    }

    public Set<String> keySet() {
        Set<String> keys = new TreeSet<>();
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    keys.add(file.getName());
                }
            }
        }
        return keys;
    }

    /**
     * Logs every entry with its size, and deletes those that are empty (a file of zero length
     * holds nothing that can be read back).
     */
    public void logAndDeleteEmpty() {
        for (String key : keySet()) {
            File file = file(key);
            long length = file.length();
            L.debug(directory.getName() + "/" + key + ": " + length + " bytes");
            if (length == 0) {
                L.warn("Deleting empty entry " + directory.getName() + "/" + key);
                remove(key);
            }
        }
    }
}
