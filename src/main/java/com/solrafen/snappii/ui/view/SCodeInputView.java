/*
 * Holds a barcode or QR code value, shows its image when the value has a path, and runs a scan
 * flow through an EncodeCodeHelper. A click opens a result dialog for an existing value, or starts
 * the scanner at once through the button click listener. The scan result comes back through
 * onActivityResult, matched by control id, and goes to the helper, which reports back through
 * onSuccess or onError. A non-null result reopens the dialog, where OK commits it with setValue,
 * Clear empties the view and Scan starts over, while a null result brings up a retry prompt.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.asynctask.EncodeCodeHelper;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SCodeValue;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Common {@linkplain SView}  implementation for {@linkplain com.solrafen.snappii.config.controls.CodeInput} control.
 * Represents {@linkplain SCodeValue}.
 */
public class SCodeInputView extends ImageIconInputView<SCodeValue> implements AsyncHandler<SCodeValue>,
        SCanBeChanged, SCanBeCleared, SView<SCodeValue>, WaitActivityResult {

    /**
     * Created in the constructor with this view as its handler, and detached and nulled in
     * onDestroyView.
     */
    private EncodeCodeHelper encodeCodeHelper;
    /**
     * Null until the first setValue; it holds the result of clone(getControlId()), not the object
     * passed in.
     */
    private SCodeValue value;

    /**
     * Base View constructor
     *
     * @param context context
     */
    public SCodeInputView(Context context) {
        super(context);
        encodeCodeHelper = new EncodeCodeHelper();
        encodeCodeHelper.setHandler(this);
    }

    @Override
    public SCodeValue getValue() {
        // Returns null before any value is set, otherwise a fresh clone bound to this control id.
        return value != null ? value.clone(getControlId()) : null;
    }

    @Override
    public void setValue(SCodeValue value) {
        // The argument must not be null, because clone is called on it directly; clear passes
        // SCodeValue.createEmpty() instead.
        this.value = value.clone(getControlId());

        String path = this.value.getPath();
        // An empty value and a blank path are treated alike, and both hide the image.
        if (this.value.isEmpty() || StringUtils.isBlank(path)) {
            hideImage();
        } else {
            showImage(path);
        }

        // Runs on every setValue, including clear and the dialog's OK button.
        notifyViewListener(this.value);
    }

    /**
     * <p>Static factory method to build {@linkplain SCodeInputView} instances</p>
     *
     * @param context   context instance
     * @param codeInput config holder
     * @return View instance with applied config
     */
    public static SCodeInputView createView(Context context, CodeInput codeInput) {
        SCodeInputView codeInputView = new SCodeInputView(context);

        codeInputView.setScaleType(codeInput.getImageScaleType());
        codeInputView.setControlId(codeInput.getControlId());
        codeInputView.setFrame(codeInput.getFrame());
        codeInputView.setRequired(codeInput.isRequired());

        // The icon is the only thing that differs between QR and barcode controls here.
        codeInputView.initIconResourceId(codeInput.isQRCode()
                ? R.drawable.ic_qrcode_scan_black_48dp
                : R.drawable.ic_barcode_scan_black_48dp);

        return codeInputView;
    }

    @Override
    protected void onClickInternal(final View v) {
        Utils.hideKeyboard(getContext(), v);
        // The context must be an Activity, or the cast throws a ClassCastException.
        showScanDialog(getValue(), ((Activity) getContext()));
    }

    /**
     * Called when a BARCODE or QRCODE scan has finished.
     * Checks whether the result belongs to this view by comparing the control ID.
     *
     * @param activityResult activity result instance wrapper
     * @return True if result is from view`s call, else - false.
     */
    @Override
    public boolean onActivityResult(SBundle activityResult) {
        // Every code view may receive each result, and the control id decides which one claims it;
        // a cancelled scan still returns true, so no other view handles it.
        if (getControlId().equals(activityResult.getControlId())) {
            Timber.d(activityResult.toString());
            if (activityResult.getResultCode() == Activity.RESULT_OK) {
                // The user input listener is notified right after the data is handed to the
                // helper, before any encoded value has come back through onSuccess.
                encodeCodeHelper.encodeFrom(getContext(), getValue(), activityResult.getData(), getFrame());
                notifyUserInputListener();
            }
            return true;
        }
        return false;
    }

    private void showRetryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Not cancellable, so the user must choose Retry, which restarts the scanner, or Cancel.
        builder.setMessage("Code scanned incorrectly. Please, try again").setCancelable(false)
                .setPositiveButton(Utils.getLocalString("retryButton", "Retry"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        startScanner();
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Should be called when we need to show Dialog with Scan/Clear/OK choices
     * if image path is empty or blank will start scan activity
     *
     * @param result   {@linkplain SCodeValue} to show
     * @param activity instance
     */
    public void showScanDialog(final SCodeValue result, final Activity activity) {

        // With nothing to show, the dialog is skipped and scanning starts directly.
        if (result == null || result.isEmpty() || StringUtils.isBlank(result.getPath())) {
            startScanner();
            return;
        }

        final Dialog dialog = new Dialog(activity);

        dialog.setContentView(R.layout.scan_code);
        dialog.setTitle("Scan Result");

        ImageView imageView = (ImageView) dialog.findViewById(R.id.image_view);

        String path = result.getPath();
        // Both the disk cache and the memory cache are disabled, so the image is read from the
        // path each time the dialog opens.
        GlideApp.with(getContext())
                .load(path)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(imageView);

        TextView codeTextView = (TextView) dialog.findViewById(R.id.contents_text_view);
        codeTextView.setText(result.getTextValue());

        dialog.setCancelable(true);
        dialog.findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                startScanner();
                dialog.cancel();
            }
        });

        dialog.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clear();
                dialog.cancel();
            }
        });

        dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For a result delivered by onSuccess, this is the point where it becomes the
                // view's value; closing the dialog any other way leaves the old value in place.
                setValue(result);
                dialog.cancel();
            }
        });

        dialog.show();
    }

    @Override
    public void clear() {
        setValue(SCodeValue.createEmpty());
    }

    private void startScanner() {
        // The scan itself is launched by whoever registered the click listener; with no listener,
        // nothing happens.
        if (sButtonClickListener != null) {
            sButtonClickListener.onSButtonClick(this);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Acts only on a real change, and passes the new enabled flag on to the held value as
        // well.
        if (isEnabled() != enabled) {
            super.setEnabled(enabled);
            if (value != null) {
                value.setEnabled(enabled);
            }
        }
    }

    @Override
    public void onSuccess(SCodeValue result) {
        // A null result from the helper means the scan could not be used, so the user is offered a
        // retry instead of the result dialog.
        if (result != null) {
            showScanDialog(result, ((Activity) getContext()));
        } else {
            showRetryDialog();
        }
    }

    @Override
    public void onError(Exception e) {
        Timber.e(e);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the handler stops the helper from calling back into a destroyed view, and the
        // null check makes repeated calls harmless.
        if (encodeCodeHelper != null) {
            encodeCodeHelper.setHandler(null);
            encodeCodeHelper = null;
        }
    }
}
