/*
 * Shows a QR scanner control as a list with two tabs. One tab lists codes fetched from the server
 * through the requestor; the other lists local scan history read through HistoryManagerWrapper,
 * with an edit mode for deleting entries. The Scan menu item checks camera permissions and then
 * starts an external scanner activity for result. The result comes back through ActivityResultBus
 * to onActivityResult, matched by control id. Tapping or scanning a code pushes a detail form.
 * Coupon codes are first fetched from the server, and the reply is cached in the matching history
 * entry so later taps can reuse it.
 */
package com.solrafen.snappii.ui.view.qrscanner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.QRScannerButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.transferobjects.QRCode;
import com.solrafen.snappii.network.transferobjects.QRCodeCoupon;
import com.solrafen.snappii.scanner.HistoryItemWrapper;
import com.solrafen.snappii.scanner.HistoryManagerWrapper;
import com.solrafen.snappii.scanner.ScannerIntentBuilder;
import com.solrafen.snappii.ui.CustomMenuItem;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.ui.view.WantToAppMenu;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.QRCodeUtils;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SScannerDetailValue;
import com.solrafen.snappii.values.SValue;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.PermissionDialog;
import snappii.store2phone.com.permissiondispatcher.PermissionsReport;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

/**
 * The view must be built with an Activity context, because the constructor casts it. Scanning also
 * needs that Activity to be a RxPermissionDispatcherActivity.
 */
public class SQRScannerView extends RelativeLayout implements SView<SValue>, WaitActivityResult, WantToAppMenu {

    /**
     * Active tab: 0 is the available (server) codes and 1 is the scanned history.
     * updateEditButtonState reads it, so it must be set before that method is called.
     */
    private int currentTab = 0;
    /**
     * Layout frame taken from the QRScannerButton config; it is only stored and exposed through
     * getFrame and setFrame.
     */
    private SnappiiFrame frame;
    private Activity activity;
    private ListView listView;
    private String controlId;
    /**
     * Read once from config; it decides whether getCustomMenuItem offers a Scan entry.
     */
    private boolean showScanButton;
    /**
     * When false, both tab buttons are hidden and only the scanned history is shown.
     */
    private boolean loadQRCodeList;
    /**
     * Copied into every detail value this view pushes.
     */
    private boolean notShowActions;
    private NewSnappiiRequestor requestor;
    /**
     * Shared history source for the scanned tab; each HistoryItemAdapter is built from it and
     * deletes through it.
     */
    private HistoryManagerWrapper manager;
    private SystemButton scannedButton;
    /**
     * Progress dialog of the latest available-codes request; each new request replaces it.
     */
    private ProgressDialog dialog;
    private SystemButton availableButton;
    private SystemButton editButton;

    public SQRScannerView(Context context, String controlId, NewSnappiiRequestor requestor) {
        super(context);
        this.requestor = requestor;
        activity = (Activity) getContext();
        activity.getLayoutInflater().inflate(R.layout.qr_scanner_list_layout, this, true);

        this.controlId = controlId;

        // The control id must refer to a QRScannerButton in the app config, or this cast fails.
        QRScannerButton config = (QRScannerButton) SnappiiApplication.getConfig().getControlById(controlId);
        frame = config.getFrame();
        showScanButton = config.getShowScanButton();
        loadQRCodeList = config.getLoadQRCodeLeft();
        notShowActions = config.getNotShowActions();

        manager = new HistoryManagerWrapper(activity);

        StylingUtils.getAppTypeFace();

        scannedButton = findViewById(R.id.codes_scanned_button);
        scannedButton.setText(Utils.getLocalString("scannedCodesButtonTitle", "Codes I Scanned"));
        scannedButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showScannedCodes();
            }
        });
        availableButton = (SystemButton) findViewById(R.id.available_codes_button);
        availableButton.setText(Utils.getLocalString("appCodesButtonTitle", "Available Codes"));
        // Without the server list there is nothing to switch between, so both tab buttons are
        // hidden in the else branch.
        if (loadQRCodeList) {
            availableButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAvailableCodes();
                }
            });
        } else {
            availableButton.setVisibility(View.GONE);
            scannedButton.setVisibility(View.GONE);
        }

        listView = (ListView) findViewById(R.id.scan_history_list);
        listView.setFocusable(false);
        listView.setFocusableInTouchMode(false);
        // History rows and server rows hold different item types, so the handler checks the item's
        // class before choosing how to open the details.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getAdapter().getItem(position);
                if (item instanceof HistoryItemWrapper) {
                    HistoryItemWrapper wrapper = (HistoryItemWrapper) item;
                    Result result = wrapper.getResult();
                    // An entry without a decoded result has no text to show, so the tap is
                    // ignored.
                    if (result == null) {
                        return;
                    }
                    String resultText = result.getText();
                    // A coupon whose server reply is already cached in the history entry is shown
                    // from that cache, with no network call. Otherwise showDetails fetches the
                    // coupon again.
                    if (QRCodeUtils.isCoupon(resultText)) {
                        String couponJson = wrapper.getDisplayAndDetails();
                        if (StringUtils.isNotBlank(couponJson)) {
                            showCouponJson(resultText, couponJson);
                        } else {
                            showDetails(resultText);
                        }
                    } else {
                        showDetails(resultText);
                    }
                } else if (item instanceof QRCode) {
                    QRCode qrCode = (QRCode) item;
                    String resultText = qrCode.getContent();
                    showDetails(resultText);
                }
            }
        });

        editButton = findViewById(R.id.edit_button);
        editButton.setText(Utils.getLocalString("editButton", "Edit"));
        // Edit mode only exists for the history adapter. On the available tab the adapter is a
        // QRCodeAdapter, and the tap does nothing.
        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ListAdapter adapter = listView.getAdapter();
                if (adapter instanceof HistoryItemAdapter) {
                    toggleAdapterEditMode(adapter);
                }
            }
        });

        // currentTab is still 0 here, so this picks the available tab exactly when loadQRCodeList
        // is true.
        if (loadQRCodeList && currentTab == 0) {
            showAvailableCodes();
        } else {
            showScannedCodes();
        }
    }

    /**
     * Flips the adapter's edit flag, relabels the Edit/Done button, and notifies the list. The
     * notify makes getView run again, and getView shows or hides each row's remove button from the
     * flag.
     */
    private void toggleAdapterEditMode(ListAdapter adapter) {
        HistoryItemAdapter historyItemAdapter = (HistoryItemAdapter) adapter;
        final boolean edit = !historyItemAdapter.isEdit();
        historyItemAdapter.setEdit(edit);
        updateEditButtonState(edit);
        historyItemAdapter.notifyDataSetChanged();
    }

    /**
     * The button shows only on the scanned tab when history has entries; on the available tab, or
     * with empty history, it is hidden. For example, with currentTab 1, history present and edit
     * true, it reads "Done".
     */
    private void updateEditButtonState(boolean edit) {
        if (currentTab == 1 && manager.hasHistoryItems()) {
            editButton.setVisibility(View.VISIBLE);
            editButton.setText(edit ? Utils.getLocalString("doneButton", "Done") : Utils.getLocalString("editButton", "Edit"));
        } else {
            editButton.setVisibility(View.GONE);
        }
    }

    /**
     * Requests CAMERA and VIBRATE together. If either is missing from the manifest, a toast is
     * shown and scanning stops. If both are granted, the scanner starts. Otherwise a rationale
     * dialog is shown only when the platform says a camera rationale should be shown; in the
     * remaining case nothing visible happens.
     */
    private void startScanner() {
        new RxPermissionDispatcher((RxPermissionDispatcherActivity) getContext()).requestReport(
                Manifest.permission.CAMERA, Manifest.permission.VIBRATE)
                .subscribe(new Action1<PermissionsReport>() {
                    @Override
                    public void call(PermissionsReport permissionsReport) {
                        if (!permissionsReport.isAllPermissionsContainsInManifest()) {
                            Toast.makeText(getContext(), R.string.permissionsErrorMessage,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (permissionsReport.isAllPermissionsGranted()) {
                            startIntent();
                        } else {
                            if (RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) getContext(), Manifest.permission.CAMERA)) {
                                doShowRationale();
                            }
                        }
                    }
                });
    }

    /**
     * Builds a QR-mode scanner intent with saveHistory set, and front camera when the control
     * config asks for it.
     */
    private void startIntent() {
        ScannerIntentBuilder builder = new ScannerIntentBuilder(getContext())
                .qrMode()
                .saveHistory();
        QRScannerButton qrButtonConfig = (QRScannerButton) SnappiiApplication.getConfig().getControlById(controlId);
        boolean useFrontCamera = qrButtonConfig.isUseFrontCamera();
        if (useFrontCamera) {
            builder.useFrontCamera();
        }
        Intent intent = builder.build();

        // resolveActivity guards against having no app that can handle the intent;
        // startActivityForResult would throw in that case.
        if (intent != null && intent.resolveActivity(getContext().getPackageManager()) != null) {
            // The request code is generated from a bundle carrying this control id, so the bus can
            // pair the result with this view. onActivityResult then checks the id.
            SBundle bundle = new SBundle(getControlId());
            int requestCode = ActivityResultBus.getInstance().generateRequestCode(bundle);
            this.activity.startActivityForResult(intent, requestCode);
        } else {
            Timber.e("No scanners found on device");
            Toast.makeText(getContext(), "No scanners found on device", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Explains why the camera permission is needed and offers a button that opens the app
     * settings, since the permission request itself will not show again.
     */
    private void doShowRationale() {
        PermissionDialog.Builder.withContext(getContext())
                .setMessage("Camera permission is needed to use the scanner")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build()
                .showExplanation();
    }

    /**
     * Shows a non-coupon code by pushing a new form. The form holds a single detail value with
     * control id "scanner-detail" that carries the raw text, the actions flag and the front-camera
     * setting read from config.
     */
    private void showQRCoreDetails(String resultText) {
        SScannerDetailValue value = new SScannerDetailValue();
        value.setControlId("scanner-detail");
        value.setContent(resultText);
        value.setNotShowActions(notShowActions);
        QRScannerButton qrButtonConfig = (QRScannerButton) SnappiiApplication.getConfig().getControlById(controlId);
        boolean useFrontCamera = qrButtonConfig.isUseFrontCamera();
        value.setUseFrontCamera(useFrontCamera);
        SFormValue sFormValue = new SFormValue(getControlId());
        sFormValue.addControlValue(value);
        SnappiiApplication.getFormManager().pushForm(sFormValue);
    }

    /**
     * Switches to tab 0 and hides the edit button, because updateEditButtonState only shows it on
     * tab 1. A blocking progress dialog covers the request.
     */
    private void showAvailableCodes() {
        currentTab = 0;
        availableButton.setEnabled(false);
        scannedButton.setEnabled(true);
        updateEditButtonState(false);
        dialog = ProgressDialog.show(getContext(), "", Utils.getLocalString("loadingLabel"), true);
        Integer appDbId = SnappiiApplication.getConfig().getAppDbId();
        String deviceId = Utils.getDeviceId();
        requestor.getQRCodes(appDbId, deviceId, new AsyncHandler<List<QRCode>>() {
            @Override
            public void onSuccess(List<QRCode> qrCodes) {
                QRCodeAdapter adapter = new QRCodeAdapter(getContext(), qrCodes);
                listView.setAdapter(adapter);
                dialog.dismiss();
            }

            @Override
            public void onError(Exception e) {
                // On error the dialog is dismissed with no message, and the list keeps whatever
                // adapter it had before.
                dialog.dismiss();
            }
        });
    }

    private void showScannedCodes() {
        showScannedCodes(false);
    }

    /**
     * Switches to tab 1 and rebuilds the history adapter, so each call reloads history from the
     * manager. startEditMode sets the remove buttons and the Edit/Done label together.
     */
    private void showScannedCodes(boolean startEditMode) {
        currentTab = 1;
        scannedButton.setEnabled(false);
        availableButton.setEnabled(true);
        HistoryItemAdapter adapter = new HistoryItemAdapter(activity, manager);
        adapter.setEdit(startEditMode);
        listView.setAdapter(adapter);
        updateEditButtonState(startEditMode);
    }

    /**
     * Returns true for any result addressed to this control id, even when the scan was cancelled,
     * so the bus stops looking for another handler. Only RESULT_OK results are processed. The
     * scanned text and its format are read from the SCAN_RESULT and SCAN_RESULT_FORMAT extras.
     */
    @Override
    public boolean onActivityResult(SBundle sequence) {
        if (controlId.equals(sequence.getControlId())) {
            int resultCode = sequence.getResultCode();
            if (resultCode == Activity.RESULT_OK) {
                String content = sequence.getData().getStringExtra("SCAN_RESULT");
                String type = sequence.getData().getStringExtra("SCAN_RESULT_FORMAT");
                updateEditButtonState(false);
                processQRCodeResult(content, type);
            }
            return true;
        }
        return false;
    }

    /**
     * Reports every scan to the server with an id taken from the content, whether or not it is a
     * coupon. No callback is passed, and an IOException is only logged, so a failed report never
     * stops the rest.
     */
    public void processQRCodeResult(String content, String type) {
        String qrCodeId = QRCodeUtils.getQRCodeIdFromUrl(content);
        try {
            requestor.scanCoupon(qrCodeId, "1", null);
        } catch (IOException err) {
            Timber.e(err);
        }

        // Details open only for results in QR_CODE format. Other barcode formats only go into the
        // history list.
        if (type.equals("QR_CODE")) {
            showDetails(content);
        }

        // The history is then reloaded in edit mode, so the new entry appears with remove buttons
        // visible.
        showScannedCodes(true);
    }

    /**
     * Coupons need a server round trip through showCouponDetails; any other content is shown at
     * once from its text.
     */
    private void showDetails(String content) {
        if (QRCodeUtils.isCoupon(content)) {
            showCouponDetails(content);
        } else {
            showQRCoreDetails(content);
        }
    }

    /**
     * Sorts the server reply by its form. An empty reply shows the coupon-error alert. An HTML
     * reply is rendered in a WebView dialog. An "<error>" XML reply is parsed and its message is
     * alerted. Anything else is treated as coupon data: it is cached and then shown in a detail
     * form.
     */
    private void showCouponJson(final String content, String couponJson) {
        if (StringUtils.isEmpty(couponJson)) {
            Utils.showAlertMessage(Utils.getLocalString("couponScanErrorTitle"), getContext());
        } else if (couponJson.startsWith("<html>")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            WebView wv = new WebView(getContext());
            wv.loadData(couponJson, "text/html", "utf-8");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            wv.setLayoutParams(params);
            builder.setView(wv);
            builder.show();
        } else if (couponJson.startsWith("<error>")) {
            com.solrafen.snappii.utils.Error error = com.solrafen.snappii.utils.Error.GetErrorFromXML(couponJson);
            Utils.showAlertMessage(error.getError(), getContext());
        } else {
            // Finds the first history entry whose text equals the scanned content and stores the
            // coupon reply on it. The item tap handler and HistoryItemAdapter read it back through
            // getDisplayAndDetails.
            HistoryManagerWrapper historyManager = new HistoryManagerWrapper(activity);
            List<HistoryItemWrapper> items = historyManager.buildHistoryItems();
            // With no history list, the reply is neither cached nor shown.
            if (items == null) {
                return;
            }
            for (final HistoryItemWrapper item : items) {
                Result result = item.getResult();
                if (result != null && content.equals(result.getText())) {
                    historyManager.addHistoryItemDetails(result.getText(), couponJson);
                    break;
                }
            }

            SScannerDetailValue value = new SScannerDetailValue();
            value.setControlId("scanner-detail");
            value.setContent(content);
            value.setCoupon(couponJson);
            value.setNotShowActions(notShowActions);
            SFormValue sFormValue = new SFormValue(controlId);
            sFormValue.addControlValue(value);
            SnappiiApplication.getFormManager().pushForm(sFormValue);
        }
    }

    /**
     * Fetches the coupon for the id taken from the content. A failure shows the exception message
     * as an alert; a success goes through showCouponJson.
     */
    private void showCouponDetails(final String content) {
        String qrCodeId = QRCodeUtils.getQRCodeIdFromUrl(content);
        requestor.getCoupon(qrCodeId, "0", new AsyncHandler<String>() {
            @Override
            public void onSuccess(String couponJson) {
                showCouponJson(content, couponJson);
            }

            @Override
            public void onError(Exception e) {
                Utils.showAlertMessage(e.getMessage(), getContext());
            }
        });
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
    }

    /**
     * This control holds no form value, so null is returned and setValue ignores its input.
     */
    @Override
    public SValue getValue() {
        return null;
    }

    @Override
    public void setValue(SValue value) {

    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {

    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * The Scan item exists only when the config enables the scan button. Running it goes through
     * the permission check in startScanner.
     */
    @Override
    public List<CustomMenuItem> getCustomMenuItem() {
        if (showScanButton) {
            return Collections.singletonList(new CustomMenuItem(Utils.getLocalString("scanButton", "Scan"), new Runnable() {
                @Override
                public void run() {
                    startScanner();
                }
            }));
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Lists history entries loaded once, at construction, from the manager. A null history list
     * gives an empty adapter. The edit flag decides whether rows show a remove button.
     */
    public class HistoryItemAdapter extends ArrayAdapter<HistoryItemWrapper> {

        private HistoryManagerWrapper manager;
        private boolean edit;

        public HistoryItemAdapter(Context context, HistoryManagerWrapper manager) {
            super(context, R.layout.qr_scan_history_item);
            this.manager = manager;
            List<HistoryItemWrapper> historyItems = manager.buildHistoryItems();
            if (historyItems != null) {
                addAll(historyItems);
            }
        }

        /**
         * Binds one history row: alternating background, type title and icon, value text, local
         * date, and a remove button in edit mode.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            SnappiiApplication.getConfig();
            Typeface customTypeFace = StylingUtils.getAppTypeFace();
            int themeColor = SnappiiApplication.getAppTheme().getForegroundColor();
            View row = convertView;
            // Reuses the recycled row when the list passes one and inflates a new one only
            // otherwise.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.qr_scan_history_item, parent, false);
            }
            //make alternate row with different background
            int bgColor;
            // Even positions use the list background and odd positions the alternate one. For
            // example, position 3 gives 3 % 2 = 1, so the alternate colour.
            if((position) % 2 == 0){
                bgColor = SnappiiApplication.getAppTheme().getListBackgroundColor();
            }else{
                bgColor = SnappiiApplication.getAppTheme().getListAltBackgroundColor();
            }
            row.setBackgroundColor(bgColor);

            HistoryItemWrapper historyItemWrapper = getItem(position);
            Result linkItem = historyItemWrapper.getResult();
            // An entry with no decoded result has nothing to show, so the row is returned with
            // only its background set.
            if (linkItem == null) {
                return row;
            }
            String resultString = linkItem.getText();
            final TextView typeTitle = (TextView) row.findViewById(R.id.typeTitle);
            QRCodeUtils.QRCodeType type = QRCodeUtils.getType(resultString);
            boolean isCoupon = QRCodeUtils.isCoupon(resultString);
            // Coupons are titled "COUPON" whatever their detected type; other codes show the type
            // constant's name.
            typeTitle.setText(isCoupon ? "COUPON" : type.toString());
            typeTitle.setTextColor(themeColor);
            typeTitle.setTypeface(customTypeFace);

            ImageView iconView = row.findViewById(R.id.typeIcon);
            assignDescriptionIcon(iconView, type);

            TextView typeValue = (TextView) row.findViewById(R.id.typeValue);
            typeValue.setTypeface(customTypeFace);
            typeValue.setTextColor(themeColor);

            // A coupon row shows the tag parsed from its cached server reply. An unparseable reply
            // is only logged, and no text is set.
            if (isCoupon) {
                String couponValue = historyItemWrapper.getDisplayAndDetails();
                if (StringUtils.isNotBlank(couponValue)) {
                    QRCodeCoupon coupon = QRCodeCoupon.getCouponFromString(couponValue);
                    if (coupon != null) {
                        typeValue.setText(coupon.getTag());
                    } else {
                        Timber.e("Coupon parsing error: " + couponValue);
                    }
                }
            } else if (type == QRCodeUtils.QRCodeType.YOUTUBE ||
                    type == QRCodeUtils.QRCodeType.PHONE ||
                    type == QRCodeUtils.QRCodeType.URL) {
                // YouTube, phone and URL codes show the raw text. Other types show QRCodeUtils's
                // short form, read as HTML.
                typeValue.setText(resultString);
            } else {
                typeValue.setText(Html.fromHtml(QRCodeUtils.toStringShort(resultString)));
            }

            TextView createDate = (TextView) row.findViewById(R.id.date);
            createDate.setTypeface(customTypeFace);
            // The scan time comes from the result's timestamp and is formatted in the "datetime"
            // style.
            String date = DateTimeUtils.convertDateToLocalString(new Date(linkItem.getTimestamp()), "datetime");
            createDate.setText(date);
            createDate.setTextColor(themeColor);

            ImageView removeButton = row.findViewById(R.id.removeButton);
            if (isEdit()) {
                removeButton.setVisibility(View.VISIBLE);
                // Asks for confirmation and then deletes the history item by this row's position.
                // The history tab is then rebuilt in edit mode, which reloads the list so later
                // positions match the rows again.
                removeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(getContext())
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage(Utils.getLocalString("deleteConfirmation", "Do you want to delete this record?"))
                                .setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        manager.deleteHistoryItem(position);
                                        showScannedCodes(true);
                                        // Runs after showScannedCodes(true) has already set the
                                        // label; here it is applied again from this adapter's edit
                                        // flag, which is true while remove buttons are shown.
                                        updateEditButtonState(edit);
                                    }
                                })
                                .setNegativeButton(Utils.getLocalString("noButton", "No"), null)
                                .show();
                    }
                });
            } else {
                removeButton.setVisibility(View.GONE);
            }
            return row;
        }

        public boolean isEdit() {
            return edit;
        }

        public void setEdit(boolean edit) {
            this.edit = edit;
        }
    }

    /**
     * Lists the server's codes. Each row shows the code's tag, with no date or remove button,
     * because these codes are not local history.
     */
    public class QRCodeAdapter extends ArrayAdapter<QRCode> {

        public QRCodeAdapter(Context context, List<QRCode> list) {
            super(context, R.layout.qr_scan_history_item, list);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            SnappiiApplication.getConfig();
            Typeface customTypeFace = StylingUtils.getAppTypeFace();
            int themeColor = SnappiiApplication.getAppTheme().getForegroundColor();
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.qr_scan_history_item, parent, false);
            }
            //make alternate row with different background
            int bgColor;
            if((position) % 2 == 0){
                bgColor = SnappiiApplication.getAppTheme().getListBackgroundColor();
            }else{
                bgColor = SnappiiApplication.getAppTheme().getListAltBackgroundColor();
            }
            row.setBackgroundColor(bgColor);

            QRCode item = getItem(position);
            String resultString = item.getContent();

            TextView typeTitle = (TextView) row.findViewById(R.id.typeTitle);
            typeTitle.setTextColor(themeColor);
            typeTitle.setTypeface(customTypeFace);
            // The title and icon come from the code's content, the same way as in the history
            // adapter, so both tabs show a code the same way.
            boolean isCoupon = QRCodeUtils.isCoupon(resultString);
            QRCodeUtils.QRCodeType type = QRCodeUtils.getType(resultString);
            typeTitle.setText(isCoupon ? "COUPON" : type.toString());

            ImageView iconView = row.findViewById(R.id.typeIcon);
            assignDescriptionIcon(iconView, type);

            TextView typeValue = (TextView) row.findViewById(R.id.typeValue);
            typeValue.setTypeface(customTypeFace);
            typeValue.setText(item.getTag());
            typeValue.setTextColor(themeColor);

            TextView createDate = (TextView) row.findViewById(R.id.date);
            createDate.setTypeface(customTypeFace);
            // Server codes carry no scan time here, so the date view is hidden.
            createDate.setVisibility(View.GONE);
            createDate.setTextColor(themeColor);

            View removeButton = row.findViewById(R.id.removeButton);
            if (removeButton != null) {
                removeButton.setVisibility(View.GONE);
            }
            return row;
        }
    }

    /**
     * Tints the type icon with the theme foreground colour, the same colour as the row text.
     * SRC_ATOP recolours only the icon's opaque pixels.
     */
    private void assignDescriptionIcon(ImageView imageView, QRCodeUtils.QRCodeType type) {
        imageView.setImageResource(getIconIdByType(type));

        int themeForegroundColor = SnappiiApplication.getAppTheme().getForegroundColor();

        imageView.setColorFilter(themeForegroundColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Maps each code type to a drawable. TEXT and any type without its own case both use the
     * clipboard icon.
     */
    private static int getIconIdByType(QRCodeUtils.QRCodeType type) {
        switch (type) {
            case TEXT:
                return R.drawable.ic_clipboard_text;
            case PHONE:
                return R.drawable.ic_phone;
            case GEO:
                return R.drawable.ic_map_marker;
            case EVENT:
                return R.drawable.ic_calendar;
            case CONTACT:
                return R.drawable.ic_account;
            case YOUTUBE:
                return R.drawable.ic_youtube_play;
            case URL:
                return R.drawable.ic_web;
            case EMAIL:
                return R.drawable.ic_email;
            default:
                return R.drawable.ic_clipboard_text;
        }
    }
}
