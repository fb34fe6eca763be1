/*
 * A button that waits for the result of picking a file in another app, turns the returned content
 * into a path and opens a PDF form with it. onActivityResult filters results by control id and
 * result type. openForm then resolves the Uri in a background task. navigateToForm builds a form
 * value holding the path and pushes it onto the form manager.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.utils.ResolveFileContentTask;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SPdfFormButtonView extends SCustomButtonView implements WaitActivityResult {
    public SPdfFormButtonView(Context context, Control control) {
        super(context, control);
    }

    @Override
    public boolean onActivityResult(SBundle sBundle) {
        // Results meant for other controls are left alone by returning false.
        if (!sBundle.getControlId().equals(getControlId())) return false;
        try {
            if (sBundle.getResultCode() == Activity.RESULT_OK) {
                Bundle bundle = sBundle.getBundle();
                String resultType = bundle.getString("activityResultType");
                if ("chooseFromAnotherApp".equals(resultType)) {
                    // A missing Uri shows a short error toast and stops. Only a caught exception
                    // makes this method return true.
                    if(sBundle.getData().getData() == null){
                        Timber.e("onActivityResult returned Uri is null");
                        Toast.makeText(getContext(), Utils.getLocalString("error", "Unknown error"), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    openForm(sBundle.getData());
                }
            }
            return false;
        } catch (Exception ex) {
            Timber.e(ex);
            return true;
        }
    }

    private void openForm(Intent intent) {
        new ResolveFileContentTask(getContext()) {
            @Override
            protected void onPostExecute(String path) {
                super.onPostExecute(path);
                navigateToForm(path);
            }
        }.execute(intent.getData());
    }


    private void navigateToForm(String path) {
        PdfFormControl pdfControl = PdfFormControl.getPdfControl(getControl());
        SPdfFormValue value = new SPdfFormValue();
        value.setControlId(pdfControl.getControlId());
        value.setPath(StringUtils.isEmpty(Uri.parse(path).getScheme()) ? "file://" + path : path);
        SFormValue form = new SFormValue(getControlId());
        form.addControlValue(value);
        Bundle bundle = new Bundle();
        // The parent control id travels in the bundle passed along with the form, which is pushed
        // with the default navigation action.
        bundle.putString("parentControlId", getControlId());

        NavigationAction action = NavigationAction.DEFAULT;
        SnappiiApplication.getFormManager().pushForm(form, action, bundle);
    }
}
