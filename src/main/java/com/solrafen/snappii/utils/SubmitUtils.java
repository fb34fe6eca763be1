/*
 * Builds, stores and maintains queued form submissions. compileSubmitTask assembles an unfinished
 * FormSubmitTaskRecord from a snapshot of the submitter context (getSubmitInfo), the form
 * serialized to JSON with a type tag, a clone of the entered values and the form actions.
 * saveFormToOutgoing then stores that record, and the update and remove methods maintain it later.
 * updateUnfinishedCount copies the stored count into app prefs through Utils. Each database method
 * gets its own FormSubmitTaskHelper and closes it in a finally block. getUniversalFormFromRecord
 * reverses the serialization, using the stored type tag to pick the concrete form class.
 */
package com.solrafen.snappii.utils;

import android.content.Context;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.gson.GsonBuilder;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.AppInfo;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.orm.FormSubmitTaskHelper;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.database.orm.SubmitInfoRecord;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.json.jackson.SnappiiObjectMapper;
import com.solrafen.snappii.values.SFormValue;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

public class SubmitUtils {

    /**
     * Any failure is logged and swallowed, so the caller cannot tell whether the update reached
     * the database.
     */
    public static void updateFormSubmissionTask(Context context, FormSubmitTaskRecord formSubmitTaskRecord) {
        FormSubmitTaskHelper fsthelper = FormSubmitTaskHelper.getHelper(context);
        try {
            fsthelper.update(formSubmitTaskRecord);
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            fsthelper.close();
        }
    }

    /**
     * Unlike the other helpers here, a SQLException is rethrown as a RuntimeException, so a failed
     * save stops the caller instead of being lost.
     */
    public static void saveFormToOutgoing(Context context, FormSubmitTaskRecord fsRecord) {
        FormSubmitTaskHelper fsthelper = FormSubmitTaskHelper.getHelper(context);
        try {
            fsthelper.add(fsRecord);
        } catch (SQLException e) {
            Timber.e(e);
            throw new RuntimeException("Unable to save form to outgoing", e);
        } finally {
            fsthelper.close();
        }
    }

    public static void updateUnfinishedCount(Context context, int appId, int screenId) {
        FormSubmitTaskHelper fsthelper = FormSubmitTaskHelper.getHelper(context);
        try {
            // The long count for this app and screen is narrowed to int and stored in app prefs,
            // where Utils.replaceUnfinishedSubmissions reads it back.
            Utils.setUnfinishedSubmissions((int) fsthelper.getUnfinishedCount(appId, screenId));
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            fsthelper.close();
        }
    }

    public static void removeFormSubmissionTask(Context context, Integer id) {
        FormSubmitTaskHelper fsthelper = FormSubmitTaskHelper.getHelper(context);
        try {
            // The submit info id is read before the task row is deleted, because the record cannot
            // be looked up afterwards; any exception is only logged.
            FormSubmitTaskRecord record = fsthelper.selectFormSubmitOne(id);
            Integer submitInfoId = record.getSubmitInfo().getId();
            fsthelper.removeFormSubmit(id);
            // The linked submit info row is removed separately, and only when it has an id.
            if (submitInfoId != null) {
                fsthelper.removeSubmitInfo(submitInfoId);
            }
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            fsthelper.close();
        }
    }

    public static FormSubmitTaskRecord compileSubmitTask(UniversalForm form, SFormValue value, List<FormAction> actions,
                                                         FormSubmitTaskRecord.UserChosenReportType type) {
        FormSubmitTaskRecord record = new FormSubmitTaskRecord();
        // The same instant is used for both creation and last update, so a fresh task reports no
        // later changes.
        Date createdAt = Calendar.getInstance().getTime();

        SubmitInfoRecord submitInfoRecord = getSubmitInfo();

        addUniversalFormToRecord(record, form);

        record.setSubmitInfo(submitInfoRecord);
        record.setFinished(false);
        record.setCreatedAt(createdAt);
        record.setLastUpdateAt(createdAt);
        record.setUserChosenReportType(type);
        // The value is cloned so that later edits to the live form value do not alter the queued
        // submission.
        record.setFormValue(value.clone(value.getControlId()));

        // With null actions the record keeps whatever its own action list already holds; nothing
        // is added.
        if (actions != null) {
            record.getActions().getList().addAll(actions);
        }

        return record;
    }

    /**
     * Stores the form as JSON together with a type tag, which getUniversalFormFromRecord needs to
     * rebuild the right class.
     */
    public static void addUniversalFormToRecord(FormSubmitTaskRecord record, UniversalForm form) {
        String universalFormControl = null;
        try {
            universalFormControl = SnappiiObjectMapper.getInstance().writeValueAsString(form);
        } catch (JsonProcessingException e) {
            // On a serialization failure the JSON stays null, but the type tag is still set on the
            // record.
            Timber.e(e, "toJson: " + e.getMessage());
        }
        FormSubmitTaskRecord.UniversalFormControlType universalFormControlType = FormSubmitTaskRecord.UniversalFormControlType.getControlType(form);
        record.setUniversalFormControl(universalFormControl);
        record.setUniversalFormControlType(universalFormControlType);
    }

    /**
     * Any IOException from parsing the stored JSON propagates to the caller.
     */
    public static UniversalForm getUniversalFormFromRecord(FormSubmitTaskRecord record) throws IOException {
        FormSubmitTaskRecord.UniversalFormControlType universalFormControlType = record.getUniversalFormControlType();
        String universalFormControl = record.getUniversalFormControl();
        Class clazz = FormSubmitTaskRecord.UniversalFormControlType.getClazz(universalFormControlType);
        return (UniversalForm) SnappiiObjectMapper.getInstance().readValue(universalFormControl, clazz);
    }

    /**
     * Captures the processor URL, app ids, user id, subscription flag, branch and app version at
     * compile time, so a queued task keeps the context it was created in.
     */
    public static SubmitInfoRecord getSubmitInfo() {
        Config config = SnappiiApplication.getConfig();
        String submitURL = SnappiiApplication.getInstance().getProcessorUrl();
        int appDbId = config.getAppDbId();
        String appId = config.getAppId();
        int userId = SnappiiApplication.getInstance().getUserInfo().getID();
        boolean isSubscriber = PurchaseHelper.isSubscriptionPurchased();
        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        AppInfo appInfo = appModule.getAppInfo();
        int branch = appModule.getAppLoadRequest().getBranch();
        // When the module has no AppInfo, the version is recorded as 0.
        long appVersion = appInfo == null ? 0 : appInfo.getVersion();
        String appState = config.getAppState();

        SubmitInfoRecord submitInfoRecord = new SubmitInfoRecord();
        submitInfoRecord.setProcessorUrl(submitURL);
        submitInfoRecord.setAppDbId(appDbId);
        submitInfoRecord.setAppId(appId);
        submitInfoRecord.setUserId(userId);
        submitInfoRecord.setSubscriber(isSubscriber);
        submitInfoRecord.setAppVersion(appVersion);
        submitInfoRecord.setBranch(branch);

        // An empty app state is not copied, so the record keeps its own default for that field.
        if (appState.length() > 0) {
            submitInfoRecord.setAppState(appState);
        }

        return submitInfoRecord;
    }

    /**
     * Parses with Gson, not with the Jackson mapper used for the form JSON.
     */
    public static SubmitInfoRecord submitInfoFromJson(String json) {
        return new GsonBuilder().create().fromJson(json, SubmitInfoRecord.class);
    }

    /**
     * Returns null when the resolved control is not a UniversalForm.
     */
    public static List<FormAction> getFormAction(Control currentScreenControl) {
        Control control = currentScreenControl;
        // A PDF form control that is not itself a UniversalForm is swapped for its PDF control, so
        // actions and options come from that control.
        if (!(currentScreenControl instanceof UniversalForm) && PdfFormControl.isPdfFormControl(currentScreenControl)) {
            control = PdfFormControl.getPdfControl(currentScreenControl); // for PDF form action and opts
        }

        List<FormAction> actionList = null;
        if (control instanceof UniversalForm) {
            UniversalForm form = (UniversalForm) control;
            actionList = form.getActions();
            // A bare email action is appended to the list from getActions when report sharing is
            // on, no email action is configured and the form is not a PDF form.
            if (form.isEnableFormReportSharing() && form.getEmailAction() == null
                    && !PdfFormControl.isPdfFormControl(form)) {
                FormAction action = new FormAction();
                action.setActionType("email");
                actionList.add(action);
            }
        }
        return actionList;
    }

}
