/*
 * A directory that hands out File objects for new files and asks for its own creation on disk when
 * constructed. newFile picks by mode whether an existing file is deleted, avoided with an indexed
 * name, or returned as is. The newCachedFile variants hash the URL into a name through the
 * FilenameGenerator, add the URL's extension, then defer to newFile.
 */
package com.solrafen.snappii.storage;

import android.net.Uri;

import com.google.common.io.Files;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

class StorageDirImpl implements StorageDir {

    private final File root;
    private final FilenameGenerator generator;

    public StorageDirImpl(File root, FilenameGenerator generator) {
        this.root = root;
        this.generator = generator;
        // Builds the whole path, including any missing parents.
        root.mkdirs();
    }

    @Override
    public File newFile(String fileName) {
        return newFile(fileName, 0);
    }

    @Override
    public File newFile(String fileName, int mode) {
        File file;
        // Mode 0 deletes any existing file of that name, mode 1 finds an unused name, and any
        // other mode returns the path even if a file already exists.
        switch (mode) {
            case 0:
                // Replace an existing file
                file = new File(get(), fileName);
                if (file.exists()) {
                    file.delete();
                }
                break;
            case 1:
                // Pick a free name by appending an index
                file = getNearestAvailableFileWithName(fileName);
                break;
            default:
                file = new File(get(), fileName);
                break;
        }
        return file;
    }

    /**
     * Tries the plain name first, then inserts an increasing index before the extension. If a.txt
     * and a(1).txt exist, the result is a(2).txt; a name without an extension becomes a(1), a(2)
     * and so on.
     */
    private File getNearestAvailableFileWithName(String fileName) {
        String nameWithoutExtension = Files.getNameWithoutExtension(fileName);
        String extension = Files.getFileExtension(fileName);

        int idx = 1;
        File file = new File(root, fileName);
        while (file.exists()) {
            String newName = nameWithoutExtension +
                    "(" + idx +")" +
                    (StringUtils.isNotEmpty(extension) ? "." + extension : "");
            file = new File(root, newName);
            idx++;
        }

        return file;
    }

    @Override
    public File newCachedFile(String url) {
        String extension = getFileExtension(url);
        return newCachedFile(url, extension);
    }

    private String getFileExtension(String url) {
        // For http and https URLs only the URI path is examined, so a query string or fragment
        // never ends up in the extension. Other strings are treated as plain file paths.
        return url != null && url.startsWith("http") ? FilenameUtils.getExtension(Uri.parse(url).getPath()) : FilenameUtils.getExtension(url);
    }

    @Override
    public File newCachedFile(String url, int mode) {
        String extension = getFileExtension(url);
        return newCachedFile(url, extension, mode);
    }

    @Override
    public File newCachedFile(String url, String extension) {
        String filename = generator.generate(url);
        if (filename == null) {
            return null;
        }

        // A blank extension leaves the hashed name bare instead of ending it with a dot.
        String cacheFileName = StringUtils.isNotBlank(extension) ? filename + "." + extension : filename;
        return newFile(cacheFileName, 0);
    }

    @Override
    public File newCachedFile(String url, String extension, int mode) {
        String filename = generator.generate(url);

        if (filename == null) {
            return null;
        }

        String cacheFileName = StringUtils.isNotBlank(extension) ? filename + "." + extension : filename;
        return newFile(cacheFileName, mode);
    }

    @Override
    public File get() {
        return root;
    }

    public static StorageDir create(File root, String name, FilenameGenerator generator) {
        return new StorageDirImpl(new File(root, name), generator);
    }
}
