/*
 * Edits a favorites row in one of two ways. A row in COPY mode goes to the inherited edit form.
 * Any other row gets a dialog that only renames it. The rename writes the new name into the row's
 * raw values and asks DataSourceManager to update the row by data source id and primary key. Only
 * when that succeeds does it copy the name into the displayed value. A long toast reports success
 * or error either way.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.utils.FavoritesUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Edits a favorites row: a copied row in the update form, a row referencing another one only by its name.
 */
public class FavoritesItemEditView extends DefaultItemEditView {

    /**
     * Needed to build the rename dialog, its text field and the result toast.
     */
    private final Context context;

    public FavoritesItemEditView(AdvancedControl control, Context context) {
        super(control);
        this.context = context;
    }

    @Override
    public void edit(final DatasourceItem item, DatasourceItem parentItem) {
        // Only COPY rows take the full form path, and the inherited edit returns straight away
        // without showing the dialog below.
        if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.COPY) {
            super.edit(item, parentItem);
            return;
        }
        final EditText input = new EditText(context);
        // The field is prefilled with the current name, so the row is expected to carry a
        // "favoritesRowName" value.
        input.setText(item.getValues().get("favoritesRowName").getTextValue());
        new AlertDialog.Builder(context)
                .setTitle("Enter name")
                .setView(input)
                .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK renames; Cancel has a null listener, so it just closes the
                        // dialog and leaves the row untouched.
                        rename(item, input.getText().toString());
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .show();
    }

    private void rename(DatasourceItem item, String newName) {
        // An empty name is dropped silently, with no update and no toast; a name of only spaces is
        // not empty, so it goes through.
        if (StringUtils.isEmpty(newName)) {
            return;
        }
        // The raw map is the payload of the update call, so the new name has to be in it before
        // the call is made.
        item.getRawValues().put("favoritesRowName", newName);
        String message;
        try {
            // the data source tells its listeners, so the list reloads
            if (DataSourceManager.getInstance().update(item.getDataSourceId(), item.getPrimaryKey(), item.getRawValues()).isSuccess()) {
                // The displayed value changes only after a successful update, so the cell keeps
                // the old name when the update fails.
                item.getValues().get("favoritesRowName").setTextValue(newName);
                message = Utils.getLocalString("formSubmissionMessage");
            } else {
                message = Utils.getLocalString("error");
            }
        } catch (Exception e) {
            // Any exception from the update is logged and ends in the same error toast as a failed
            // result.
            Timber.e(e);
            message = Utils.getLocalString("error");
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
