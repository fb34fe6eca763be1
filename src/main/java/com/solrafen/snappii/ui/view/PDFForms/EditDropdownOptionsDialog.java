/*
 * A dialog for editing a list of dropdown options. A list shows each option's title with a delete
 * button, a text field with an Add button appends new options, and OK hands the resulting list to
 * a listener before dismissing. onCreate looks up the views and builds the one adapter that holds
 * the options; the Add handler and getOptions read that adapter back from the ListView. A data-set
 * observer re-enables or disables OK from the adapter's item count whenever the options change.
 * setEditCompleteListener must be called before OK is pressed for the result to be delivered.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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

class EditDropdownOptionsDialog extends Dialog {
    private ListView optionsList;
    private TextView valueTitle;
    private EditText valueEdit;
    private Button addButton;
    private Button okButton;
    private Button cancelButton;

    /**
     * Passed straight to the adapter in onCreate, so options added or deleted in the dialog change
     * this caller's list in place, and cancelling does not undo those changes.
     */
    private List<Option> initialOptions;

    /**
     * Optional; when it is null, OK only dismisses without reporting the options.
     */
    private OnEditCompleteListener editCompleteListener;

    public EditDropdownOptionsDialog(Context context, List<Option> options) {
        super(context);
        initialOptions = options;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dropdown_options_dialog);

        optionsList = (ListView) findViewById(R.id.options_list);
        valueTitle = (TextView) findViewById(R.id.value_text);
        valueEdit = (EditText) findViewById(R.id.value_edit);
        addButton = (Button) findViewById(R.id.add_option_button);
        okButton = (Button) findViewById(R.id.ok_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast holds because onCreate installs an OptionsListArrayAdapter. Title and
                // value both come from the typed text, so typing "Red" adds an option whose title
                // and value are both "Red".
                ArrayAdapter<Option> adapter = (ArrayAdapter<Option>) optionsList.getAdapter();
                adapter.add(new Option(valueEdit.getText().toString(), valueEdit.getText().toString()));
                // Clearing the field triggers afterTextChanged with blank text, which disables Add
                // until something is typed again.
                valueEdit.setText("");
                valueEdit.requestFocus();
            }
        });

        valueEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only input counts as blank, so typing "  " keeps Add disabled.
                addButton.setEnabled(StringUtils.isNotBlank(s));
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editCompleteListener != null) {
                    // getOptions builds a fresh list, so the listener can keep it after the dialog
                    // is gone.
                    List<Option> options = getOptions();
                    editCompleteListener.complete(options);
                }
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        final ArrayAdapter<Option> adapter = new OptionsListArrayAdapter(getContext(), initialOptions);
        // Adding an item fires onChanged, and deleting one fires onInvalidated (see getView), so
        // both callbacks recompute the OK state; deleting the last option leaves the count at 0
        // and disables OK.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onInvalidated() {
                super.onInvalidated();
                okButton.setEnabled(adapter.getCount() > 0);
            }

            @Override
            public void onChanged() {
                super.onInvalidated();
                okButton.setEnabled(adapter.getCount() > 0);
            }
        });
        optionsList.setAdapter(adapter);

        localize();

    }

    /**
     * Replaces the layout's labels with strings from Utils.getLocalString, each looked up by a key
     * and given an English default.
     */
    private void localize() {
        valueTitle.setText(Utils.getLocalString("valueTitle", "Value"));
        addButton.setText(Utils.getLocalString("addButton", "Add"));
        okButton.setText(Utils.getLocalString("okButton", "OK"));
        cancelButton.setText(Utils.getLocalString("cancelButton", "Cancel"));
    }

    /**
     * Copies the adapter's items in display order into a new ArrayList; with no options it returns
     * an empty list.
     */
    private List<Option> getOptions() {
        List<Option> options = new ArrayList<>();
        ArrayAdapter<Option> adapter = (ArrayAdapter<Option>) optionsList.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            options.add(adapter.getItem(i));
        }
        return options;
    }

    public void setEditCompleteListener(OnEditCompleteListener editCompleteListener) {
        this.editCompleteListener = editCompleteListener;
    }


    public static interface OnEditCompleteListener {
        void complete(List<Option> options);
    }

    /**
     * Binds each option to a row that shows its title next to a delete button.
     */
    private static class OptionsListArrayAdapter extends ArrayAdapter<Option> {
        public OptionsListArrayAdapter(Context context, List<Option> objects) {
            super(context, R.layout.dropdown_options_list_item, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its views, so only a fresh row is inflated, but the delete
            // listener is still rebound below so it targets the option now at this position.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.dropdown_options_list_item, null);
            }
            final Option option = getItem(position);
            TextView txtView = (TextView) convertView.findViewById(R.id.text1);
            ImageButton deleteButton = (ImageButton) convertView.findViewById(R.id.delete_option);

            txtView.setText(option.title);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing through the adapter also shrinks the backing list; the invalidation
                    // then lets the observer re-check the count.
                    OptionsListArrayAdapter.this.remove(option);
                    OptionsListArrayAdapter.this.notifyDataSetInvalidated();
                }
            });
            return convertView;
        }
    }
}
