/*
 * Vertical list that can open a generated report file. showReport shows a dialog with View and
 * Share choices, with View preselected; on OK it reads the checked row and calls viewReport or
 * shareReport. Each builds an intent carrying the file as a file-provider URI with a read grant,
 * checks that some activity resolves it, and then either starts it or logs the failure and shows a
 * toast.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.File;

import timber.log.Timber;

public class SFormReportListView extends SAdvancedListView implements FormReportListView {

    public SFormReportListView(Context context) {
        super(context);
    }

    @Override
    public void showReport(File reportFile, String contentType) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        // The labels come from localized strings with English fallbacks. The null listener means
        // tapping a row only moves the check mark; nothing happens until OK is pressed.
        alert.setSingleChoiceItems(
                new CharSequence[] {
                        Utils.getLocalString("viewReport", "View"),
                        Utils.getLocalString("shareReport", "Share")
                }
                , 0, null);

        alert.setPositiveButton(Utils.getLocalString("OkButton", "Ok"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The checked row is read when OK is pressed: 0 means view and 1 means share. Any
                // other value runs neither branch.
                int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

                if (selectedPosition == 0) {
                    viewReport(reportFile, contentType);
                    dialog.dismiss();
                } else if (selectedPosition == 1) {
                    shareReport(reportFile, contentType);
                    dialog.dismiss();
                }
            }
        });
        alert.show();
    }

    private void shareReport(File reportFile, String contentType) {
        // ACTION_SEND carries the file in EXTRA_STREAM, with its MIME type set on the intent.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(contentType);

        intent.putExtra(Intent.EXTRA_STREAM, FileUtils.convertUriForFileProvider(getContext(), reportFile));
        // The read grant lets the receiving app open the provider URI, which it could not read
        // otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        PackageManager packageManager = getContext().getPackageManager();
        // resolveActivity returns null when no installed app handles the intent. Checking first
        // avoids the ActivityNotFoundException that startActivity would throw.
        ComponentName componentName = intent.resolveActivity(packageManager);

        if (componentName != null) {
            getContext().startActivity(intent);
        } else {
            Timber.e("No applications to share a report found on device");

            Toast.makeText(getContext(), "No applications to share a report found on device", Toast.LENGTH_LONG).show();
        }
    }

    private void viewReport(File reportFile, String contentType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // setDataAndType sets both values together; calling setData alone clears any type set
        // earlier.
        intent.setDataAndType(FileUtils.convertUriForFileProvider(getContext(), reportFile), contentType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        PackageManager packageManager = getContext().getPackageManager();
        ComponentName componentName = intent.resolveActivity(packageManager);

        if (componentName != null) {
            getContext().startActivity(intent);
        } else {
            Timber.e("No applications to view a report found on device");

            Toast.makeText(getContext(), "No applications to view a report found on device", Toast.LENGTH_LONG).show();
        }
    }
}
