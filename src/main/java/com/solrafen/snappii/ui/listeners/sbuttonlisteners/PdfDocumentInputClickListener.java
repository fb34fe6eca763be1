/*
 * Extends the document input's action list with an Edit entry. addActions receives parallel lists
 * of titles and runnables. This override adds its entry before calling super, so Edit comes ahead
 * of the inherited actions. It adds the entry only when the config has the editor wrapper control
 * and the current value is an SPdfFormValue.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.os.Bundle;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.ui.view.SDocumentInputView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SDocumentValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;

import java.util.List;

/**
 * A PDF document input: as any document input, and when the app has a PDF form editor for the input the user may
 * also fill the PDF in; the filled PDF comes back to the form (NavigationAction.DOCUMENT_UPLOAD_PDF_EDIT).
 */
public class PdfDocumentInputClickListener extends AnyDocumentInputClickListener {

    public PdfDocumentInputClickListener(Context context, DocumentUploadInput input, SDocumentInputView view) {
        super(context, input, view);
    }

    @Override
    protected void addActions(List<String> titles, List<Runnable> actions, final SDocumentValue value) {
        // The cast requires the view's implementation to be a PdfImplementation; any other
        // implementation throws ClassCastException before any action is added.
        final SDocumentInputView.PdfImplementation pdf = (SDocumentInputView.PdfImplementation) view.getImpl();
        if (SnappiiApplication.getConfig().getControlById(pdf.getPdfEditorWrapperId()) != null
                && value instanceof SPdfFormValue) {
            titles.add(Utils.getLocalString("editButton", "Edit"));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    // The editor form is seeded with the value cloned for the editor control id.
                    // parentControlId carries this input's id along with the
                    // DOCUMENT_UPLOAD_PDF_EDIT result.
                    SFormValue formValue = new SFormValue(pdf.getPdfEditorWrapperId());
                    formValue.addControlValue(((SPdfFormValue) value).clone(pdf.getPdfEditorControlId()));
                    Bundle arguments = new Bundle();
                    arguments.putString("parentControlId", input.getControlId());
                    SnappiiApplication.getFormManager().pushFormForResult(formValue,
                            NavigationAction.DOCUMENT_UPLOAD_PDF_EDIT, arguments);
                }
            });
        }
        super.addActions(titles, actions, value);
    }
}
