/*
 * Builds each page of a form inside a FormLayout, keeps the live layouts by position and shows
 * either the form view or the PDF view according to the current mode. createFormLayout registers a
 * layout and destroyItem unregisters it, so switchMode reaches only the pages that exist now.
 * Pages created later read the mode as they are built. The PDF form comes from the form value's
 * control, with a container unwrapped one level.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ExpandedSnappiiPage;
import com.solrafen.snappii.config.controls.PdfForm;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.ui.view.form.FormLayout;
import com.solrafen.snappii.ui.view.pdf.FormMode;
import com.solrafen.snappii.ui.view.pdf.SnappiiPdfFormView;

import java.util.HashMap;
import java.util.Map;

/**
 * The pages of a form. A page scrolls unless the form is a fixed view. A form that can show as its PDF template also
 * gets the template's page behind its controls; the mode says whether the PDF page or the form page is shown.
 */
public class FormPageAdapter extends BaseFormPageAdapter {
    /**
     * Pages that exist now, keyed by position; getPdfView returns null for any position not in the
     * map.
     */
    private final Map<Integer, FormLayout> layouts = new HashMap<>();
    private FormMode mode = FormMode.FORM;

    public FormPageAdapter(SViewFactory sViewFactory) {
        super(sViewFactory);
    }

    @Override
    protected FormLayout createFormLayout(SnappiiPage page, Context context, ViewGroup container, int position) {
        FormLayout formLayout = new FormLayout(context);
        // A null page still gives an empty FormLayout, which is registered and takes the mode.
        if (page != null) {
            ViewGroup pageLayout = createPageLayout(context, page, position);
            // A fixed-view page goes in as it is; any other page is wrapped in a scrolling
            // container.
            formLayout.setFormView(isFixedView(page.getControls()) ? pageLayout : createScrollableContainer(pageLayout, context));
            PdfForm pdfForm = getPdfForm();
            if (pdfForm != null) {
                SnappiiPdfFormView pdfView = new SnappiiPdfFormView(context);
                formLayout.setPdfView(pdfView);
                // The PDF view is attached even without a template, but the template's page at
                // this position is loaded only when a non-empty template exists.
                if (pdfForm.getPdfTemplate() != null && !pdfForm.getPdfTemplate().isEmpty()) {
                    pdfView.loadPage(pdfForm.getPdfTemplate(), position);
                }
            }
        }
        layouts.put(position, formLayout);
        applyMode(formLayout);
        return formLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object o) {
        // Removed before the base class tears the page down, so switchMode no longer touches it.
        layouts.remove(position);
        super.destroyItem(container, position, o);
    }

    public SnappiiPdfFormView getPdfView(int position) {
        FormLayout formLayout = layouts.get(position);
        return formLayout != null ? formLayout.getPdfView() : null;
    }

    public FormMode getMode() {
        return mode;
    }

    public void switchMode(FormMode mode) {
        // The new mode reaches every live page here, and pages made later read this field in
        // createFormLayout.
        this.mode = mode;
        for (FormLayout formLayout : layouts.values()) {
            applyMode(formLayout);
        }
    }

    public String getPageIcon(int position) {
        SnappiiPage page = getPage(position);
        return page instanceof ExpandedSnappiiPage ? ((ExpandedSnappiiPage) page).getIcon() : null;
    }

    private void applyMode(FormLayout formLayout) {
        SnappiiPdfFormView pdfView = formLayout.getPdfView();
        View formView = formLayout.getFormView();
        // The PDF shows only in PDF mode and only when the page has a PDF view; in every other
        // case the form view shows, so a page without a PDF view keeps its form visible.
        boolean showPdf = mode == FormMode.PDF && pdfView != null;
        if (pdfView != null) {
            pdfView.setVisibility(showPdf ? View.VISIBLE : View.GONE);
        }
        if (formView != null) {
            formView.setVisibility(showPdf ? View.GONE : View.VISIBLE);
        }
    }

    private PdfForm getPdfForm() {
        // With no form value there is no PDF form.
        if (formValue == null) {
            return null;
        }
        Control control = SnappiiApplication.getConfig().getControlById(formValue.getControlId());
        // A container that isn't itself a PdfForm is unwrapped once; the result counts only if it
        // is a PdfForm.
        if (control != null && control.isControlContainer() && !(control instanceof PdfForm)) {
            control = control.getWrappedControl();
        }
        return control instanceof PdfForm ? (PdfForm) control : null;
    }
}
