/*
 * onCreate builds the views and keeps the OK button in step with the input. OK is enabled only
 * while the group name is not blank and at least one value is listed, and updateOkButton runs
 * after every change to either. Values are trimmed and each is added once; tapping a listed value
 * removes it. OK passes the trimmed group name and a new list of the values to the listener when
 * one is set, then dismisses; Cancel cancels without calling it. setGroups only takes effect if it
 * is called before onCreate, since the suggestion adapter is built over the list held at that
 * moment.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Asks for the group of new radio buttons (an existing one or a new name) and the enable value of
 * each button to add; a tap on a value in the list removes it.
 */
class AddRadioGroupDialog extends Dialog {

    /**
     * Group names offered as suggestions; starts as an empty list so the adapter can be built even
     * if setGroups is never called.
     */
    private List<String> groups = new ArrayList<>();
    private OnEditCompleteListener editCompleteListener;

    private AutoCompleteTextView groupNameEdit;
    /**
     * Holds the values added so far; its order is the order in which they reach the listener.
     */
    private ArrayAdapter<String> valuesAdapter;
    private Button okButton;

    public AddRadioGroupDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    public void setEditCompleteListener(OnEditCompleteListener editCompleteListener) {
        this.editCompleteListener = editCompleteListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_radio_group_dialog);

        groupNameEdit = (AutoCompleteTextView) findViewById(R.id.group_name_edit);
        final EditText valueEdit = (EditText) findViewById(R.id.value_edit);
        final Button addButton = (Button) findViewById(R.id.add_option_button);
        ImageButton showGroupsButton = (ImageButton) findViewById(R.id.show_groups_button);
        ListView valuesList = (ListView) findViewById(R.id.options_list);
        okButton = (Button) findViewById(R.id.ok_button);
        Button cancelButton = (Button) findViewById(R.id.cancel_button);

        ((TextView) findViewById(R.id.group_name_text)).setText(Utils.getLocalString("pdfRadioButtonGroup", "Radio Button Group"));
        ((TextView) findViewById(R.id.value_text)).setText(Utils.getLocalString("pdfRadioEnableValue", "Enable Value"));
        addButton.setText(Utils.getLocalString("addButton", "Add"));
        okButton.setText(Utils.getLocalString("okButton", "OK"));
        cancelButton.setText(Utils.getLocalString("cancelButton", "Cancel"));

        groupNameEdit.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, groups));
        // Opens the suggestions on demand, since an AutoCompleteTextView otherwise shows its
        // drop-down only once typing starts.
        showGroupsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                groupNameEdit.showDropDown();
            }
        });

        valuesAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        valuesList.setAdapter(valuesAdapter);
        valuesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Values are unique, so removing the item at the tapped position removes exactly
                // that row.
                valuesAdapter.remove(valuesAdapter.getItem(position));
                updateOkButton();
            }
        });

        // Disabled until the watcher below sees non-blank text in the value field.
        addButton.setEnabled(false);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = valueEdit.getText().toString().trim();
                // Duplicates are skipped after trimming: adding " Yes " and then "Yes" leaves one
                // "Yes", though the field is still cleared.
                if (valuesAdapter.getPosition(value) < 0) {
                    valuesAdapter.add(value);
                }
                // Clearing the field fires the watcher, which disables Add again.
                valueEdit.setText("");
                valueEdit.requestFocus();
                updateOkButton();
            }
        });
        valueEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Blank text (empty or whitespace only) disables Add, so a value that is added is
                // never empty after trimming.
                addButton.setEnabled(StringUtils.isNotBlank(s));
            }
        });
        groupNameEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateOkButton();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editCompleteListener != null) {
                    // The adapter's items are copied into a new list in list order.
                    List<String> values = new ArrayList<>();
                    for (int i = 0; i < valuesAdapter.getCount(); i++) {
                        values.add(valuesAdapter.getItem(i));
                    }
                    editCompleteListener.complete(groupNameEdit.getText().toString().trim(), values);
                }
                // The dialog is dismissed even when no listener is set.
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        // Sets the starting state; with no values listed yet, OK always starts disabled.
        updateOkButton();
    }

    private void updateOkButton() {
        okButton.setEnabled(StringUtils.isNotBlank(groupNameEdit.getText()) && valuesAdapter.getCount() > 0);
    }

    public interface OnEditCompleteListener {
        void complete(String group, List<String> values);
    }

    /**
     * Empty before and on callbacks, so the watchers above only override afterTextChanged.
     */
    private abstract static class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
