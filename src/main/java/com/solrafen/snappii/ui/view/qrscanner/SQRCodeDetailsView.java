/*
 * Shows the details of one scanned QR code value inside a form control and offers buttons that
 * hand its content to other apps. setValue is the entry point. For coupon content it takes the
 * coupon from the stored value or from a blocking server request and draws it with showCoupon.
 * Other content gets a type title, HTML text and buttons from addButtons. A coupon that still
 * needs scans offers a scanner launch whose result returns through onActivityResult, matched by
 * control id and the QR_CODE_ID saved in the request bundle. Camera and contacts actions first
 * pass a permission check, and showCoupon reads the value field, so it relies on setValue having
 * stored one.
 */
package com.solrafen.snappii.ui.view.qrscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.ScannerDetailControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.transferobjects.QRCodeCoupon;
import com.solrafen.snappii.scanner.HistoryItemWrapper;
import com.solrafen.snappii.scanner.HistoryManagerWrapper;
import com.solrafen.snappii.scanner.ScannerIntentBuilder;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SCanBeChanged;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.QRCodeUtils;
import com.solrafen.snappii.utils.QRCodeUtils.QRCodeType;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SScannerDetailValue;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.PermissionDialog;
import snappii.store2phone.com.permissiondispatcher.PermissionResult;
import snappii.store2phone.com.permissiondispatcher.PermissionsReport;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

/**
 * Acts as an SView over SScannerDetailValue and as a WaitActivityResult, so scanner results
 * started from its buttons are routed back to this same view.
 */
public class SQRCodeDetailsView extends RelativeLayout implements SCanBeChanged, SView<SScannerDetailValue>,
        WaitActivityResult {
    /**
     * Talks to the server for coupon scans, both blocking (null handler) and asynchronously (with
     * an AsyncHandler).
     */
    private NewSnappiiRequestor requestor;
    private TextView title;
    private TextView text;
    /**
     * Coupon currently shown for coupon content; reset and refilled on each setValue call for a
     * coupon.
     */
    private QRCodeCoupon coupon;
    /**
     * Last value passed to setValue; read later for the front camera flag and for whether action
     * buttons are shown.
     */
    private SScannerDetailValue value;
    private LinearLayout buttonsContainer;
    /**
     * Starts as the DUMMY listener, so setValue can call it without a null check.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    /**
     * Identifies this control in the config and tags scanner requests so onActivityResult can
     * ignore results meant for other controls.
     */
    private String controlId;
    /**
     * The hosting context cast to Activity; used to start the scanner for a result and to build
     * the history wrapper.
     */
    private Activity activity;
    private SnappiiFrame frame;
    /**
     * Optional; told when a scan result arrives, before it is processed.
     */
    private UserInputListener userInputListener;

    /**
     * The control id must resolve to a ScannerDetailControl and the context must be an Activity,
     * since both are cast without checks. The layout is inflated straight into this view, so the
     * findViewById calls below search its children.
     */
    public SQRCodeDetailsView(Context context, String controlId, NewSnappiiRequestor requestor) {
        super(context);
        Config config = SnappiiApplication.getConfig();
        Typeface appTypeFace = StylingUtils.getAppTypeFace();
        this.requestor = requestor;
        this.controlId = controlId;
        ScannerDetailControl control = (ScannerDetailControl) config.getControlById(controlId);
        this.frame = control.getFrame();

        activity = (Activity) getContext();
        activity.getLayoutInflater().inflate(R.layout.qr_code_details, this, true);

        title = findViewById(R.id.qr_code_label_text);
        title.setTextColor(SnappiiApplication.getAppTheme().getForegroundColor());
        title.setTypeface(appTypeFace);

        text = findViewById(R.id.qr_code_text);
        text.setTextColor(SnappiiApplication.getAppTheme().getForegroundColor());
        // Together, clickable links, LinkMovementMethod and Linkify.ALL make web addresses,
        // emails, phone numbers and map addresses inside the content tappable.
        text.setLinksClickable(true);
        text.setClickable(true);
        text.setMovementMethod(LinkMovementMethod.getInstance());
        text.setAutoLinkMask(Linkify.ALL);
        text.setTypeface(appTypeFace);

        buttonsContainer = findViewById(R.id.qr_code_buttons);
    }

    /**
     * Makes a blocking scanCoupon call on the calling thread, records the response in scan
     * history, then parses it. A failed request is only logged and leaves qrContent null, and that
     * null is still passed to updateHistory and getCouponFromString.
     */
    private QRCodeCoupon getQrCodeCoupon(String result) {
        String couponId = QRCodeUtils.getQRCodeIdFromUrl(result);
        String qrContent = null;
        try {
            qrContent = requestor.scanCoupon(couponId, "1", null);
        } catch (Exception e) {
            Timber.e(e.toString());
        }
        updateHistory(result, qrContent);
        return QRCodeCoupon.getCouponFromString(qrContent);
    }

    /**
     * Attaches the server response to the first history entry whose scanned text equals result
     * exactly. Later matches are skipped, and nothing happens if the history is null or has no
     * match. result must be non-null because equals is called on it.
     */
    private void updateHistory(String result, String qrContent) {
        HistoryManagerWrapper wrapper = new HistoryManagerWrapper(activity);
        List<HistoryItemWrapper> items = wrapper.buildHistoryItems();
        if (items == null) return;
        for (HistoryItemWrapper item : items) {
            Result res = item.getResult();
            if (res != null) {
                if (result.equals(res.getText())) {
                    wrapper.addHistoryItemDetails(res.getText(), qrContent);
                    break;
                }
            }
        }
    }

    /**
     * Adds no button once the coupon's redeemed flag is "1". A coupon with zero scans left to
     * unlock gets a Redeem button. Any other count, for example 3, gets a scanner button so the
     * user can scan again.
     */
    private void addCouponButtons(LinearLayout buttonContainer, QRCodeCoupon oldCoupon) {
        if ("1".equals(oldCoupon.getRedeemed())) return;
        if (oldCoupon.getScansToUnlock() == 0) {
            buttonContainer.addView(createButton(Utils.getLocalString("QRCodeRedeemCouponAction", "Redeem Coupon"),
                    new OnClickListener() {
                        public void onClick(View v) {
                            try {
                                // Asks for confirmation first; the dialog cannot be cancelled by
                                // back or outside taps, only by its Yes or No buttons.
                                android.app.AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                                alertDialogBuilder.setMessage(Utils.getLocalString("RedeemCouponMessage")).setCancelable(false).setPositiveButton(Utils.getLocalString("yesButton"),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, int id) {
                                                try {
                                                    // Uses the coupon's own content to get the id, so
                                                    // redeeming needs no new scan.
                                                    final String result = oldCoupon.getContent();
                                                    String couponId = QRCodeUtils.getQRCodeIdFromUrl(result);
                                                    // Asynchronous variant: on success the history is
                                                    // updated and the coupon is redrawn, and showCoupon
                                                    // clears the old buttons first. The call can also
                                                    // throw IOException before any callback runs.
                                                    requestor.scanCoupon(couponId, "1",new AsyncHandler<String>() {
                                                        @Override
                                                        public void onSuccess(String content) {
                                                            updateHistory(result, content);
                                                            QRCodeCoupon coupon = QRCodeCoupon.getCouponFromString(content);
                                                            if (coupon != null) showCoupon(coupon);
                                                        }

                                                        @Override
                                                        public void onError(Exception e) {
                                                            Timber.e(e, "On redeem coupon button");
                                                            // Only the error path dismisses the dialog
                                                            // explicitly.
                                                            dialog.dismiss();
                                                        }
                                                    });
                                                } catch (IOException e) {
                                                    Timber.e(e, "On redeem coupon button");
                                                }
                                            }
                                        })
                                        .setNegativeButton(Utils.getLocalString("noButton"),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                });

                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                            } catch (Exception e) {
                                Timber.e(e, "On redeem coupon");
                            }
                        }
                    }
            ));
        } else {
            buttonContainer.addView(createButton(Utils.getLocalString("QRCodeScanAction", "Scan QR Code Image"),
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startScanner(oldCoupon);
                        }
                    }
            ));
        }
    }

    /**
     * Asks for CAMERA and VIBRATE together. If either is absent from the manifest, only a toast is
     * shown. If both are granted the scanner starts. If not, a rationale appears only when the
     * platform says one should be shown for CAMERA; otherwise the tap does nothing.
     */
    private void startScanner(QRCodeCoupon oldCoupon) {
        new RxPermissionDispatcher((RxPermissionDispatcherActivity) getContext()).requestReport(
                android.Manifest.permission.CAMERA, android.Manifest.permission.VIBRATE
        ).subscribe(new Action1<PermissionsReport>() {
            @Override
            public void call(PermissionsReport permissionsReport) {
                if (!permissionsReport.isAllPermissionsContainsInManifest()) {
                    Toast.makeText(getContext(), R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                    return;
                }
                if (permissionsReport.isAllPermissionsGranted()) {
                    startIntent(oldCoupon);
                } else if (RxPermissionDispatcher.shouldShowRequestPermissionRationale(
                        (Activity) getContext(), android.Manifest.permission.CAMERA)) {
                    doShowRationale("Camera permission is needed to use the scanner");
                }
            }
        });
    }

    /**
     * Builds a QR-only scanner intent and uses the front camera only when a value is set and asks
     * for it. Before launching, the coupon id is saved under QR_CODE_ID in an SBundle keyed by
     * this control id. ActivityResultBus turns that bundle into the request code, so the same
     * bundle comes back in onActivityResult. If no app can handle the intent, a toast is shown
     * instead.
     */
    private void startIntent(QRCodeCoupon oldCoupon) {
        ScannerIntentBuilder builder = new ScannerIntentBuilder(getContext()).qrMode();
        boolean useFrontCamera = value != null ? value.isUseFrontCamera() : false;
        if (useFrontCamera) {
            builder.useFrontCamera();
        }

        Intent intent = builder.build();
        if (intent != null && intent.resolveActivity(getContext().getPackageManager()) != null) {
            String couponId = QRCodeUtils.getQRCodeIdFromUrl(oldCoupon.getContent());
            Bundle bundle = new Bundle();
            bundle.putString("QR_CODE_ID", couponId);
            SBundle sBundle = new SBundle(getControlId());
            sBundle.setBundle(bundle);
            int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
            activity.startActivityForResult(intent, requestCode);
        } else {
            Timber.e("No scanners found on device");
            Toast.makeText(getContext(), "No scanners found on device", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds buttons from the fields parsed out of content. Each action runs only when its value
     * is present or the detected type matches, so one code can show several buttons.
     */
    private void addButtons(LinearLayout buttonContainer, QRCodeType type, final String content) {
        boolean isCoupon = QRCodeUtils.isCoupon(content);

        final Map<String, String> data = QRCodeUtils.parseContent(content);

        String url = data.get("URL");
        // A URL-type code with no parsed URL field is treated as a bare link, so the whole content
        // becomes the address.
        if (StringUtils.isBlank(url) && type == QRCodeType.URL) {
            url = content;
        }
        // Coupons never get a browser button, even when a URL is found.
        if (!isCoupon && StringUtils.isNotBlank(url)) {
            final String finalUrl = url;
            buttonContainer.addView(this.createButton(Utils.getLocalString("QRCodeBrowserAction", "View in Browser"),
                    new OnClickListener() {
                        public void onClick(View v) {
                            Intent callIntent = new Intent(Intent.ACTION_VIEW)
                                    .setData(Uri.parse(finalUrl));
                            getContext().startActivity(callIntent);
                        }
                    }));
        }

        String phone = data.get("TEL");
        // Same fallback as for URL: a PHONE-type code with no TEL field uses the whole content as
        // the number.
        if (StringUtils.isBlank(phone) && type == QRCodeType.PHONE) {
            phone = content;
        }
        if (StringUtils.isNotBlank(phone)) {
            // The number is prefixed for the dialer URI, for example 555123 becomes tel:555123.
            // Only the button uses this prefixed copy; the contact action reads TEL from the
            // parsed map.
            phone = "tel:" + phone;
            final String finalPhone = phone;
            buttonContainer.addView(this.createButton(Utils.getLocalString("QRCodePhone", "Call"),
                    new OnClickListener() {
                        public void onClick(View v) {
                            Intent callIntent = new Intent(Intent.ACTION_VIEW)
                                    .setData(Uri.parse(finalPhone));
                            getContext().startActivity(callIntent);
                        }
                    }));
        }

        // Image and email sharing are offered only for non-coupon content. Both rebuild the same
        // chart URL with the content URL-encoded as its data parameter.
        if (!isCoupon) {
            buttonContainer.addView(this.createButton(Utils.getLocalString("QRCodeViewImageAction", "View QR Code Image"),
                    new OnClickListener() {
                        public void onClick(View v) {
                            String qrCodeURL = "http://chart.apis.google.com/chart?cht=qr&chs=500x500&chld=L&choe=UTF-8&chl="
                                    + URLEncoder.encode(content);

                            // A plain Dialog shows the generated image, and Glide loads it
                            // asynchronously into the dialog's image view.
                            Dialog builder = new Dialog(getContext());
                            builder.setContentView(R.layout.image_dialog_layout);
                            builder.setTitle("QR Code");
                            ImageView imageView = builder.findViewById(com.zhihu.matisse.R.id.image);

                            GlideApp.with(getContext())
                                    .load(qrCodeURL)
                                    .into(imageView);
                            builder.setCancelable(true);
                            builder.show();
                        }
                    }));

            buttonContainer.addView(this.createButton(Utils.getLocalString("QRCodeEmailAction", "Send by Email"),
                    new OnClickListener() {
                        public void onClick(View v) {
                            String qrCodeURL = "http://chart.apis.google.com/chart?cht=qr&chs=500x500&chld=L&choe=UTF-8&chl="
                                    + URLEncoder.encode(content);
                            String mailBody = "Download this QR code: " + qrCodeURL;

                            // Sends a plain-text share intent through a chooser, so any app that
                            // accepts text can receive the link, not only mail apps.
                            Intent i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, mailBody);
                            getContext().startActivity(Intent.createChooser(i, "Share using"));
                        }
                    }));
        }

        // Shown when a phone number was found in any form or the code is a contact card.
        if (StringUtils.isNotBlank(phone) || type == QRCodeType.CONTACT) {
            buttonContainer.addView(this.createButton(Utils.getLocalString("QRCodeContactAction", "Add to Contacts"),
                    new OnClickListener() {
                        public void onClick(View v) {
                            addToContacts(data);
                        }
                    }));
        }

        if (type == QRCodeType.EVENT) {
            buttonContainer.addView(this.createButton(Utils.getLocalString("QRCodeCalendarEventAction", "Add Event to Calendar"),
                    new OnClickListener() {
                        public void onClick(View v) {
                            try {
                                SimpleDateFormat dateFormat;
                                // allDays set to "true" switches to a date-only pattern. Otherwise
                                // times are read with a literal Z suffix. Because that Z is
                                // quoted, it is matched as text and not parsed as a zone, so the
                                // device's default time zone applies.
                                if (data.get("allDays").equals("true")) {
                                    dateFormat = new SimpleDateFormat("yyyyMMdd");
                                } else {
                                    dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                                }

                                Date startDate = dateFormat.parse(data.get("DTSTART"));
                                // A missing end falls back to the start, giving a zero-length
                                // event. A missing allDays or DTSTART field, or an unparsable
                                // date, throws. The catch below only logs it, so the button then
                                // does nothing.
                                Date endDate = data.get("DTEND") != null ? dateFormat.parse(data.get("DTEND")) : startDate;
                                Intent intent = new Intent(Intent.ACTION_EDIT);
                                intent.setType("vnd.android.cursor.item/event");
                                intent.putExtra("beginTime", startDate.getTime());
                                intent.putExtra("allDay", Boolean.parseBoolean(data.get("allDays")));
                                intent.putExtra("endTime", endDate.getTime());
                                intent.putExtra("title", data.get("SUMMARY"));
                                intent.putExtra("eventLocation", data.get("LOCATION"));
                                getContext().startActivity(intent);
                            } catch (Exception e) {
                                Timber.e(e, "On qr code event action");
                            }
                        }
                    }));
        }

        // For map codes the raw content is used as the URI, so whatever app handles that scheme
        // opens it.
        if (type == QRCodeType.GEO) {
            buttonContainer.addView(this.createButton(Utils.getLocalString("QRCodeMapAction", "Show Map"),
                    new OnClickListener() {
                        public void onClick(View v) {
                            Intent callIntent = new Intent(Intent.ACTION_VIEW)
                                    .setData(Uri.parse(content));
                            getContext().startActivity(callIntent);
                        }
                    }));
        }
    }

    /**
     * Same permission flow as startScanner, for WRITE_CONTACTS alone. The result arrives per
     * permission, and the insert intent starts only once it is granted.
     */
    private void addToContacts(Map<String, String> map) {
        new RxPermissionDispatcher((RxPermissionDispatcherActivity) getContext())
                .requestPermissionResultEach(android.Manifest.permission.WRITE_CONTACTS)
                .subscribe(new Action1<PermissionResult>() {
                    @Override
                    public void call(final PermissionResult permissionResult) {
                        if (!permissionResult.isContainsInManifest()) {
                            Toast.makeText(
                                    getContext(),
                                    R.string.permissionsErrorMessage,
                                    Toast.LENGTH_LONG
                            ).show();
                            return;
                        }
                        if (permissionResult.isGranted()) {
                            startIntent(map);
                        } else if (RxPermissionDispatcher.shouldShowRequestPermissionRationale(
                                (Activity) getContext(), android.Manifest.permission.WRITE_CONTACTS)) {
                            doShowRationale("Contacts permission is needed to add contact");
                        }
                    }
                });
    }

    /**
     * Overload of the scanner startIntent. It copies contact-card keys from the parsed map into a
     * contacts insert intent, and any key the map lacks is passed as a null extra.
     */
    private void startIntent(Map<String, String> map) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, map.get("N"));
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, map.get("TEL"));
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, map.get("EMAIL"));
        intent.putExtra(ContactsContract.Intents.Insert.COMPANY, map.get("ORG"));
        intent.putExtra(ContactsContract.Intents.Insert.NOTES, map.get("NOTE"));
        intent.putExtra(ContactsContract.Intents.Insert.POSTAL, map.get("ADR"));
        getContext().startActivity(intent);
    }

    /**
     * Explains a denied permission and offers a button that opens the app's settings.
     */
    private void doShowRationale(String message) {
        PermissionDialog.Builder.withContext(getContext())
                .setMessage(message)
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build()
                .showExplanation();
    }

    /**
     * Every action button fills the container's width. setMargins takes raw pixels, so the margin
     * of 5 does not scale with screen density.
     */
    private SystemButton createButton(String caption, OnClickListener listener) {
        SystemButton button = new SystemButton(getContext());
        button.setText(caption);
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(5, 5, 5, 5);
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Clears existing buttons first, so repeated redraws after scans or redemption do not stack
     * buttons. The text is assembled as HTML with br tags and then converted, which gives three
     * cases: redeemed, still locked, or unlocked.
     */
    private void showCoupon(final QRCodeCoupon coupon) {
        buttonsContainer.removeAllViews();
        title.setText("COUPON");
        StringBuilder sbCouponContent = new StringBuilder();
        if ("1".equals(coupon.getRedeemed())) {
            sbCouponContent.append(Utils.getLocalString("CouponRedeemedText", "You have redeemed this coupon!"));
        } else {
            int scanCount = coupon.getScanCount();
            int scansToUnlock = coupon.getScansToUnlock();
            // A locked coupon shows progress, for example scanCount 2 and scansToUnlock 5 give
            // both numbers on separate lines. The tag and decoded content stay hidden until
            // scansToUnlock is no longer positive.
            if (scansToUnlock > 0) {
                sbCouponContent.append(Utils.getLocalString("CouponNumberOfScansText", "Number of times you have scanned the coupon"));
                sbCouponContent.append(": ");
                sbCouponContent.append(scanCount);
                sbCouponContent.append("<br/>");
                sbCouponContent.append("<br/>");
                sbCouponContent.append(Utils.getLocalString("CouponNumberOfScansToUnlockText", "Number of scans needed to unlock"));
                sbCouponContent.append(": ");
                sbCouponContent.append(scansToUnlock);
                sbCouponContent.append("<br/>");
                sbCouponContent.append("<br/>");
            } else {
                if (StringUtils.isNotBlank(coupon.getTag())) {
                    sbCouponContent.append(coupon.getTag());
                    sbCouponContent.append("<br/>");
                }
                String decodedContent = QRCodeUtils.toString(coupon.getDecodedContent());
                sbCouponContent.append(decodedContent);
                sbCouponContent.append("<br/>");
            }
        }

        Spanned spanMsg = Html.fromHtml(sbCouponContent.toString());
        text.setText(spanMsg);
        // Coupon buttons follow the same show-actions flag as ordinary content.
        if (!value.isNotShowActions()) {
            addCouponButtons(buttonsContainer, coupon);
        }
    }

    /**
     * Acts only on results for this control with RESULT_OK. The scanned code must carry the same
     * id as the coupon saved when the scanner started, otherwise an error alert is shown. On a
     * match the coupon is refetched with a blocking request and redrawn. Every path returns false.
     */
    @Override
    public boolean onActivityResult(SBundle sBundle) {
        if (controlId.equals(sBundle.getControlId())) {
            if (sBundle.getResultCode().intValue() == Activity.RESULT_OK) {
                // The listener is told before the id check, so it fires even when the scan turns
                // out to be the wrong coupon.
                if (userInputListener != null) {
                    userInputListener.onUserInput();
                }
                String result = sBundle.getData().getStringExtra("SCAN_RESULT");
                Bundle bundle = sBundle.getBundle();
                // Defaults to an empty string, so a missing saved id never matches a non-null
                // scanned id.
                String couponId = bundle.getString("QR_CODE_ID", "");
                String qId = QRCodeUtils.getQRCodeIdFromUrl(result);
                if (qId != null && qId.equals(couponId)) {
                    QRCodeCoupon newCoupon = getQrCodeCoupon(result);
                    if (newCoupon != null) {
                        showCoupon(newCoupon);
                    }
                } else {
                    Utils.showAlertMessage(Utils.getLocalString("couponScanErrorTitle"), getContext());
                }
            }
        }
        return false;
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
    public SScannerDetailValue getValue() {
        return this.value;
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    /**
     * Stores the value and notifies the listener before the null check, so a null value is still
     * reported but leaves the current text and buttons on screen.
     */
    @Override
    public void setValue(SScannerDetailValue value) {
        this.value = value;
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this.value);
        }

        if (value == null) {
            return;
        }

        boolean isCoupon = QRCodeUtils.isCoupon(value.getContent());
        if (isCoupon) {
            // A coupon already saved in the value wins. The server is asked, with a blocking call,
            // only when that text is blank or cannot be parsed.
            String couponContent = value.getCoupon();
            coupon = null;
            if (StringUtils.isNotBlank(couponContent)) {
                coupon = QRCodeCoupon.getCouponFromString(couponContent);
            }

            if (coupon == null) {
                coupon = getQrCodeCoupon(value.getContent());
            }
        }

        // The type is worked out for every value but only used on the non-coupon path.
        QRCodeType type = QRCodeUtils.getType(value.getContent());

        if (isCoupon) {
            // If no coupon could be obtained, nothing is redrawn and the previous content stays.
            if (coupon != null) showCoupon(coupon);
        } else {
            // Title and text are replaced, but buttonsContainer is not cleared on this path.
            title.setText(type.toString());
            String theContent = QRCodeUtils.toString(value.getContent());
            text.setText(Html.fromHtml(theContent));
            if (!value.isNotShowActions()) {
                addButtons(buttonsContainer, type, value.getContent());
            }
        }
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
    }
}
