/*
 * Maps an address to a file in an "images" folder under the app cache directory, and can empty
 * that folder.
 */
package com.melnenia.lib.utils;

import android.content.Context;

import java.io.File;

/**
 * Дисковый кэш изображений в папке кэша приложения; имя файла - хэш адреса.
 */
public class FileCache {

    private final File cacheDir;

    public FileCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        if (!cacheDir.exists())
            cacheDir.mkdirs();
    }

    public File getFile(String url) {
        // Only the path is built; the file need not exist. Its name is the decimal form of
        // String.hashCode, which may be negative, giving a leading minus sign.
        return new File(cacheDir, String.valueOf(url.hashCode()));
    }

    public void clear() {
        // listFiles returns null when the folder is missing or cannot be read, hence the early
        // return.
        File[] files = cacheDir.listFiles();
        if (files == null)
            return;
        for (File f : files)
            f.delete();
    }
}
