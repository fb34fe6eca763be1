/*
 * A directory browser built on an AlertDialog list. showDialog first calls loadFileList, which
 * fills currentPath and fileList; createFileDialog then builds the dialog from those two fields,
 * so that order is required. Tapping a directory or ".." closes the dialog and reopens it on that
 * directory, and tapping a file notifies every FileSelectedListener. With selectDirectoryOption
 * on, only directories are listed, and a button reports currentPath to the
 * DirectorySelectedListeners. An optional wildcard pattern from setFileEndsWith filters file names
 * when not in directory mode.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class FileDialog {
    private final String TAG = getClass().getName();
    /**
     * Wildcard pattern, stored lowercase; null lets every readable file through the filter.
     */
    private String fileEndsWith;
    /**
     * Names shown in the current dialog; a click's item index points into this array.
     */
    private String[] fileList;
    private File currentPath;
    private boolean selectDirectoryOption;

    private ListenerList<FileSelectedListener> fileListenerList = new ListenerList<>();
    private ListenerList<DirectorySelectedListener> dirListenerList = new ListenerList<>();

    private final Activity activity;
    private final File startPath;

    public interface FileSelectedListener {
        void fileSelected(File file);

    }

    public interface DirectorySelectedListener {
        void directorySelected(File directory);
    }

    public FileDialog(Activity activity, File path) {
        this.activity = activity;

        // A path that doesn't exist falls back to the external storage root; a null path throws
        // here.
        this.startPath = !path.exists() ? Environment.getExternalStorageDirectory() : path;
    }

    public Dialog createFileDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Reads currentPath, so loadFileList must have run first or this throws.
        builder.setTitle(currentPath.getPath());
        if (selectDirectoryOption) {
            builder.setPositiveButton("Select directory", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Timber.d(currentPath.getPath());
                    fireDirectorySelectedEvent(currentPath);
                }
            });
        }

        builder.setItems(fileList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index is into fileList as loaded for this dialog; "..", if present, is at index
                // 0.
                String fileChosen = fileList[which];
                File chosenFile = getChosenFile(fileChosen);
                // getParentFile can return null, in which case the click is ignored.
                if (chosenFile == null) {
                    return;
                }
                if (chosenFile.isDirectory()) {
                    // The current dialog is closed before a new one opens for the chosen
                    // directory, so dialogs don't stack.
                    dialog.cancel();
                    dialog.dismiss();
                    showDialog(chosenFile);
                } else {
                    fireFileSelectedEvent(chosenFile);
                }
            }
        });

        return builder.show();
    }

    public void addFileListener(FileSelectedListener listener) {
        fileListenerList.add(listener);
    }

    public void addDirectoryListener(DirectorySelectedListener listener) {
        dirListenerList.add(listener);
    }

    public void setSelectDirectoryOption(boolean selectDirectoryOption) {
        this.selectDirectoryOption = selectDirectoryOption;
    }

    /**
     * Show file dialog
     */
    public void showDialog() {
        // Null makes showDialog start from startPath.
        showDialog(null);
    }

    /**
     * Show file dialog
     *
     * @param file Open this directory. Uses default if null.
     */
    public void showDialog(File file) {
        loadFileList(file == null ? startPath : file);
        Dialog dialog = createFileDialog();
        dialog.show();
    }

    private void fireFileSelectedEvent(final File file) {
        fileListenerList.fireEvent(new ListenerList.FireHandler<FileSelectedListener>() {
            @Override
            public void fireEvent(FileSelectedListener listener) {
                listener.fileSelected(file);
            }
        });
    }

    private void fireDirectorySelectedEvent(final File directory) {
        dirListenerList.fireEvent(new ListenerList.FireHandler<DirectorySelectedListener>() {
            @Override
            public void fireEvent(DirectorySelectedListener listener) {
                listener.directorySelected(directory);
            }
        });
    }

    /**
     * Compare specified text with specified pattern (that can contain
     * wildcards)
     *
     * @param text
     * @param pattern
     * @return <code>true</code> if specified text match pattern,
     * <code>false</code> otherwise
     */
    public static boolean match(String text, String pattern) {
        // replace optional char
        pattern = pattern.replace("?", ".?");
        // replace any char
        pattern = pattern.replace("*", ".*?");

        // matches() must cover the whole text, and other regex characters stay live: "*.jpg"
        // becomes ".*?.jpg", which matches "a.jpg", and the dot there matches any character.
        return text.matches(pattern);
    }

    private void loadFileList(File path) {
        this.currentPath = path;
        List<String> r = new ArrayList<String>();
        // A path that doesn't exist yields an empty list with no "..".
        if (path.exists()) {
            // ".." goes first, and is left out at a root, which has no parent.
            if (path.getParentFile() != null) {
                r.add("..");
            }
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    // Unreadable entries are hidden in both modes.
                    if (!sel.canRead()) {
                        return false;
                    }
                    if (selectDirectoryOption) {
                        // Directory mode lists only directories.
                        return sel.isDirectory();
                    } else {
                        // Both sides are lowercase, since the setter lowercases the pattern, so
                        // matching ignores case; directories pass regardless so browsing can
                        // continue.
                        boolean endsWith = fileEndsWith != null ? match(filename.toLowerCase(), fileEndsWith) : true;
                        return endsWith || sel.isDirectory();
                    }
                }
            };

            String[] fileList1 = path.list(filter);
            // File.list returns null on an I/O error or when path isn't a directory.
            if (fileList1 != null) {
                Collections.addAll(r, fileList1);
            }
        }
        // Entries keep the order File.list gave them; nothing sorts them.
        fileList = r.toArray(new String[r.size()]);
    }

    private File getChosenFile(String fileChosen) {
        if (fileChosen.equals("..")) {
            return currentPath.getParentFile();
        } else {
            return new File(currentPath, fileChosen);
        }
    }

    public void setFileEndsWith(String fileEndsWith) {
        // Lowercasing here pairs with the lowercased filename in the filter.
        this.fileEndsWith = fileEndsWith != null ? fileEndsWith.toLowerCase() : fileEndsWith;
    }

}
