package com.solrafen.snappii.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * A dialog where the user writes a text to send to the community or reviews; after it is sent the callback runs.
 */
abstract class TextEntryDialogFragment extends DialogFragment {
    protected NewSnappiiRequestor requestor;
    private Runnable callback;
    private EditText textInput;

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // kept with what it was handed while the activity is made again (the device turns)
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        // the old dialog's dismissal would otherwise close the kept fragment
        if (getDialog() != null) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    protected abstract String getTitle();

    /** Views shown above the text field. */
    protected void addViews(LinearLayout layout) {
    }

    protected abstract void send(Context appContext, String text);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, 0);
        addViews(layout);
        textInput = new EditText(context);
        textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        textInput.setMinLines(3);
        layout.addView(textInput);

        final Context appContext = context.getApplicationContext();
        return new AlertDialog.Builder(context)
                .setTitle(getTitle())
                .setView(layout)
                .setPositiveButton(Utils.getLocalString("sendButton", "Send"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = textInput.getText().toString().trim();
                        if (StringUtils.isBlank(text)) {
                            Toast.makeText(appContext, Utils.getLocalString("emptyTextErrorMessage", "Please enter a text"),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        send(appContext, text);
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .create();
    }

    protected void onSent() {
        if (callback != null) {
            callback.run();
        }
    }

    /** Runs the callback when the server has taken the text, or tells the user its error. */
    protected <T> AsyncHandler<T> sentHandler(final Context appContext) {
        return new AsyncHandler<T>() {
            @Override
            public void onSuccess(T result) {
                onSent();
            }

            @Override
            public void onError(Exception e) {
                showError(appContext, e);
            }
        };
    }

    protected static void showError(Context appContext, Throwable e) {
        String message = e != null && StringUtils.isNotBlank(e.getMessage()) ? e.getMessage()
                : Utils.getLocalString("error", "Unknown error");
        Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
    }
}
