package com.solrafen.snappii.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.solrafen.snappii.storage.InternalStorageProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Files: names and types, copies, zip archives, content uris and the app's FileProvider.
 */
public final class FileUtils {

    /**
     * Authority of the app's FileProvider: the application id followed by this suffix.
     */
    private static final String FILE_PROVIDER_SUFFIX = ".fileprovider";

    private FileUtils() {
    }

    public static boolean isLocalFile(String path) {
        return StringUtils.isNotEmpty(path) && !path.startsWith("http://") && !path.startsWith("https://");
    }

    public static boolean isFileExists(String path) {
        return new File(path).exists();
    }

    /**
     * @return the extension of a file name, path or url (without its query), empty when there is none
     */
    public static String getFileExtension(String name) {
        if (name == null) {
            return "";
        }
        return FilenameUtils.getExtension(name.startsWith("http") ? Uri.parse(name).getPath() : name);
    }

    public static String getFileExtension(File file) {
        return FilenameUtils.getExtension(file.getName());
    }

    /**
     * "photo.jpg", ".", "_orig" gives "photo_orig.jpg".
     */
    public static String addPostfixToFileName(String fileName, String separator, String postfix) {
        int index = fileName.lastIndexOf(separator);
        return index < 0 ? fileName + postfix : fileName.substring(0, index) + postfix + fileName.substring(index);
    }

    public static String getMimeType(Context context, File file) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(file).toLowerCase(Locale.US));
        return type != null ? type : URLConnection.guessContentTypeFromName(file.getName());
    }

    public static void copy(File source, File target) throws IOException {
        org.apache.commons.io.FileUtils.copyFile(source, target);
    }

    public static void writeStreamToFile(InputStream input, File file) throws IOException {
        try {
            OutputStream output = new FileOutputStream(file);
            try {
                IOUtils.copy(input, output);
            } finally {
                output.close();
            }
        } finally {
            input.close();
        }
    }

    /**
     * Extracts the archive into the folder.
     *
     * @return false when it could not be read or written
     */
    public static boolean unzip(File zipFile, File targetDirectory) {
        try {
            unzip(new FileInputStream(zipFile), targetDirectory);
            return true;
        } catch (IOException e) {
            Timber.e(e, "on unzip of %s", zipFile);
            return false;
        }
    }

    public static void unzip(InputStream input, File targetDirectory) throws IOException {
        String targetPath = targetDirectory.getCanonicalPath() + File.separator;
        ZipInputStream zip = new ZipInputStream(input);
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(targetDirectory, entry.getName());
                if (!file.getCanonicalPath().startsWith(targetPath)) {
                    throw new IOException("Zip entry outside of the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    OutputStream output = new FileOutputStream(file);
                    try {
                        IOUtils.copy(zip, output);
                    } finally {
                        output.close();
                    }
                }
            }
        } finally {
            zip.close();
        }
    }

    public static String getFilenameFromUri(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return uri.getLastPathSegment();
    }

    /**
     * Copies the content behind the uri into a file of the app's downloads folder.
     *
     * @param postfix extension used when the content's name has none
     * @return the file, null when the content could not be read
     */
    public static File resolveContent(Context context, String controlId, String postfix, Uri uri) {
        try {
            String extension = getFileExtension(getFilenameFromUri(context, uri));
            if (StringUtils.isEmpty(extension)) {
                extension = postfix;
            }
            File file = InternalStorageProvider.getInstance().getAppStorage().downloads()
                    .newCachedFile(controlId + uri, extension);
            writeStreamToFile(context.getContentResolver().openInputStream(uri), file);
            return file;
        } catch (Exception e) {
            Timber.e(e, "on resolving content %s", uri);
            return null;
        }
    }

    /**
     * A content uri of the app's FileProvider for the file, to hand to other apps.
     */
    public static Uri convertUriForFileProvider(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + FILE_PROVIDER_SUFFIX, file);
    }

    /**
     * Lets every activity that can handle the intent read and write the uri.
     */
    public static void grantUriPermissionForFileProvider(Context context, Uri uri, Intent intent) {
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        intent.addFlags(flags);
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : activities) {
            context.grantUriPermission(info.activityInfo.packageName, uri, flags);
        }
    }
}
