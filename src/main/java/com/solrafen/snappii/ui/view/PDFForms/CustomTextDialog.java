/*
 * The setters write into the fragment's arguments bundle, so the field, parent control id,
 * multiline switch and request code survive a re-creation of the fragment. onCreateDialog builds
 * an edit box seeded with the field's value and length limit and a multiline check box that may be
 * hidden. OK or Cancel passes through sendResult, which stores the outcome in the SBundle that
 * ActivityResultBus holds for the request code and delivers it to the WaitActivityResult view
 * found by the parent control id. setItemOptions and setParentControlId must be called before the
 * dialog is shown, since both values are used without a null check.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.utils.Utils;

/**
 * Edits the text of a PDF text field (and whether it is multiline). The text comes back as the
 * result of the request code given, the way an activity's result does.
 */
public class CustomTextDialog extends DialogFragment {

    /**
     * Extra keys of the result Intent; the class-name prefix keeps them apart from other extras.
     */
    public static final String RESULT_TEXT_KEY = CustomTextDialog.class.getName() + ".RESULT_TEXT_KEY";
    public static final String RESULT_MULTILINE_KEY = CustomTextDialog.class.getName() + ".RESULT_MULTILINE_KEY";

    private static final String ITEM_OPTIONS = "itemOptions";
    private static final String PARENT_CONTROL_ID = "parentControlId";
    private static final String CAN_CHANGE_MULTILINE = "canChangeMultiline";
    private static final String REQUEST_CODE = "requestCode";

    /**
     * The arguments exist from construction so the setters can write into them straight away.
     */
    public CustomTextDialog() {
        setArguments(new Bundle());
    }

    public void setItemOptions(PdfField itemOptions) {
        getArguments().putSerializable(ITEM_OPTIONS, itemOptions);
    }

    public void setParentControlId(String parentControlId) {
        getArguments().putString(PARENT_CONTROL_ID, parentControlId);
    }

    public void setCanChangeMultiline(boolean canChangeMultiline) {
        getArguments().putBoolean(CAN_CHANGE_MULTILINE, canChangeMultiline);
    }

    public void setRequestCodeForActivityResult(int requestCode) {
        getArguments().putInt(REQUEST_CODE, requestCode);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PdfField itemOptions = (PdfField) getArguments().getSerializable(ITEM_OPTIONS);
        // A null isMultiline counts as single-line.
        boolean multiline = itemOptions.isMultiline != null && itemOptions.isMultiline;

        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        final EditText editText = new EditText(getActivity());
        editText.setText(itemOptions.value);
        // A maxLength of zero or less means no limit; with 10 the box stops accepting input at 10
        // characters.
        if (itemOptions.maxLength > 0) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(itemOptions.maxLength)});
        }
        setMultiline(editText, multiline);
        content.addView(editText);

        final CheckBox multilineCheck = new CheckBox(getActivity());
        multilineCheck.setText(Utils.getLocalString("multilineTitle", "Multiline"));
        multilineCheck.setChecked(multiline);
        // When the caller does not allow changing it, the box is hidden but still read on OK, so
        // the result then carries the field's original multiline flag.
        multilineCheck.setVisibility(getArguments().getBoolean(CAN_CHANGE_MULTILINE) ? View.VISIBLE : View.GONE);
        multilineCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setMultiline(editText, isChecked);
            }
        });
        content.addView(multilineCheck);

        return new AlertDialog.Builder(getActivity())
                .setView(content)
                .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent data = new Intent();
                        data.putExtra(RESULT_TEXT_KEY, editText.getText().toString());
                        data.putExtra(RESULT_MULTILINE_KEY, multilineCheck.isChecked());
                        // The text is sent as typed, without trimming.
                        sendResult(Activity.RESULT_OK, data);
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel sends only the cancelled result code, with no data.
                        sendResult(Activity.RESULT_CANCELED, null);
                    }
                })
                .create();
    }

    private static void setMultiline(EditText editText, boolean multiline) {
        int type = InputType.TYPE_CLASS_TEXT;
        // Single-line keeps just the text class and multiline adds the multi-line flag;
        // setSingleLine is set to match either way.
        editText.setInputType(multiline ? type | InputType.TYPE_TEXT_FLAG_MULTI_LINE : type);
        editText.setSingleLine(!multiline);
    }

    /**
     * Hands the result to the view waiting for it (the PDF viewer, whose id is its control id's hash).
     */
    private void sendResult(int resultCode, Intent data) {
        ActivityResultBus bus = ActivityResultBus.getInstance();
        // The bus holds the SBundle for this request code; with no entry the result is dropped and
        // nothing is delivered.
        SBundle bundle = bus.getData(getArguments().getInt(REQUEST_CODE));
        if (bundle == null) {
            return;
        }
        bundle.setResultCode(resultCode);
        bundle.setData(data);
        String parentControlId = getArguments().getString(PARENT_CONTROL_ID);
        // The hash of the parent control id is used as the view id; if that view is not a
        // WaitActivityResult the result stays in the bus entry and finished results are not
        // cleared.
        View view = getActivity().findViewById(parentControlId.hashCode());
        if (view instanceof WaitActivityResult) {
            ((WaitActivityResult) view).onActivityResult(bundle);
            // Finished results are cleared only after a delivery.
            bus.clearFinishedResults();
        }
    }
}
