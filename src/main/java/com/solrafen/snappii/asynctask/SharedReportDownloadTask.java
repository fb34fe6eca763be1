/*
 * Downloads a shared report into the app's report storage, then records it as a data-source row,
 * opens it in an external viewer, or both, depending on the requested actions. The constructor
 * rewrites the report name first, and the destination file is named from that rewritten name.
 * After the base download finishes, onPostExecute handles saving before viewing. One lazily
 * created Calendar feeds the name tag and both stored timestamps, so all of them describe the same
 * instant.
 */
package com.solrafen.snappii.asynctask;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.widget.Toast;

import com.google.common.io.Files;
import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.activities.BaseSplashScreen;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.utils.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SharedReportDownloadTask extends FileDownloadTask {


    /**
     * Created on first use and then reused, so the TIMESTAMP tag in the file name and the
     * timestamp and date fields saved later all come from one moment.
     */
    private Calendar timeStamp = null;

    SharedReport report;
    Set<SharedReport.Action> postActions;


    public SharedReportDownloadTask(Context context, SharedReport sharedReport, Set<SharedReport.Action> postActions,
                                    boolean canUseCache) {

        super(context, sharedReport.url, canUseCache);
        this.report = sharedReport;
        // Must run before setDst, because the destination file is named from report.name. Each
        // TIMESTAMP in the name has to be replaced with the formatted time before the file is
        // created.
        replaceTags();
        setDst(InternalStorageProvider.getInstance().getAppStorage()
                .reports().newFile(report.name, 1));
        this.postActions = postActions;
    }

    @Override
    protected void onPostExecute(File file) {

        // The base class runs first. SAVE is handled before VIEW, so the record is written whether
        // or not a viewer is found.
        super.onPostExecute(file);

        if (postActions.contains(SharedReport.Action.SAVE))
            saveReportToDataSource(file);

        if (postActions.contains(SharedReport.Action.VIEW))
            viewReport(file);
    }

    private void replaceTags() {

        // replaceAll treats its arguments as regex and replacement patterns. The formatted time
        // holds only digits, dashes and a space, with no colons, so no group references arise.
        report.name = report.name.replaceAll("TIMESTAMP", getReportPrettyTimeStamp());
    }

    private void saveReportToDataSource(File file) {

        String dateSystemFormatStr = getReportSystemTimeStamp();
        String dateFormatStr = getReportDate();
        String iconUri;

        Config config = SnappiiApplication.getConfig();
        String formName = config.getControlById(report.formId).getTitle();

        Map<String, String> fields = new HashMap<>();
        int iconResId;
        switch (report.type) {
            case PDF:
                iconResId = R.drawable.document_pdf;
                break;
            case XLS:
                iconResId = R.drawable.document_xls;
                break;
            case INVALID:
                iconResId = 0;
                break;
            default:
                iconResId = -1;
                break;
        }

        iconUri = "drawable://" + iconResId;

        String fileName = Files.getNameWithoutExtension(file.getPath());
        String extension = Files.getFileExtension(file.getPath());
        // Rebuilds the stored name from the path. The dot is added only when an extension exists,
        // so a file without one is stored under its bare name.
        String fullName = fileName + ((StringUtils.isNotEmpty(extension)) ? "." + extension : "");

        fields.put("formId", report.formId);
        fields.put("reportName", fullName);
        fields.put("reportContentType", report.type.getValue());
        fields.put("reportContentTypeEnum", report.type.getTitle());
        fields.put("formName", formName);
        fields.put("timestamp", dateSystemFormatStr);
        fields.put("date", dateFormatStr);
        fields.put("icon", iconUri);
        fields.put("reportUrl", report.url);
        fields.put("localPath", file.getPath());
        fields.put("isComplete", String.valueOf(report.isComplete));
        fields.put("reportId", String.valueOf(report.reportId));
        fields.put("appDbId", Integer.toString(config.getAppDbId()));

        try {
            // Exceptions are logged and swallowed, so a failed save does not stop the VIEW action
            // that follows.
            DataSourceManager.getInstance().add(-1, fields);
        } catch (Exception e) {
            Timber.e(e, "on saveReportToDataSource");
        }
    }


    private Calendar getReportTimeStamp() {
        if (timeStamp == null)
            timeStamp = Calendar.getInstance();

        return timeStamp;
    }

    private String getReportPrettyTimeStamp() {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(getReportTimeStamp().getTime());
    }

    private String getReportSystemTimeStamp() {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:00.0000000Z", Locale.US);
        // Uses the first time zone ID whose raw offset is zero. The pattern fixes the seconds at
        // 00 and appends a literal Z.
        sdf.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
        return sdf.format(getReportTimeStamp().getTime());
    }

    private String getReportDate() {

        // Uses the same zone as the system timestamp, but the time part is a literal midnight, so
        // only the calendar date varies.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.0000000Z", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
        return sdf.format(getReportTimeStamp().getTime());
    }

    private void viewReport(File file) {

        // The report type's value is used as the MIME type. A toast warns the user when no app can
        // show the file.
        if (!filterAppAndShowChooser(Intent.ACTION_VIEW, report.type.getValue(), file)) {
            Timber.e("No viewers");
            Toast.makeText(context, "No viewers", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lists the activities that can handle the intent, skips the app's own splash screen, and
     * builds one package-targeted intent for each remaining activity. The first of these becomes
     * the chooser's main intent and the rest go in as initial intents. Returns false when no
     * candidates exist or all were filtered out.
     */
    private boolean filterAppAndShowChooser(String action, String type, File file) {
        List<Intent> targets = new ArrayList<>();
        Intent intent = new Intent(action);
        intent.setDataAndType(FileUtils.convertUriForFileProvider(context, file), type);
        // The read grant lets the chosen app open the FileProvider URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        final List<ResolveInfo> candidates = context.getPackageManager().queryIntentActivities(intent, 0);
        if (!candidates.isEmpty()) {
            for (ResolveInfo candidate : candidates) {
                if (!candidate.activityInfo.name.equals(BaseSplashScreen.class.getName())) {
                    Intent targetIntent = new Intent(action);
                    targetIntent.setDataAndType(FileUtils.convertUriForFileProvider(context, file), type);
                    targetIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    targetIntent.setPackage(candidate.activityInfo.packageName);
                    targets.add(targetIntent);
                }
            }
            if (targets.isEmpty()) {
                return false;
            }
            Intent chooserIntent = Intent.createChooser(targets.remove(0), "");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Parcelable[targets.size()]));
            context.startActivity(chooserIntent);
            return true;
        }
        return false;
    }

}
