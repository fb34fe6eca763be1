/*
 * Builds each pager page as a form layout whose content is the base page layout wrapped in a
 * scrollable container. When a colorizer is set, that container is painted with a color chosen for
 * the page and its position. The colorizer must be set before pages are created, because the color
 * is applied only while a page layout is being built.
 */
package com.solrafen.snappii.ui.view.MultiTab;

import android.content.Context;
import android.view.ViewGroup;

import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.ui.adapters.BaseFormPageAdapter;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.ui.view.form.FormLayout;

public class ColoredFormPageAdapter extends BaseFormPageAdapter {

    public interface PageColorizer {
        int getPageColor(SnappiiPage page, int position);
    }

    private PageColorizer pageColorizer;

    public ColoredFormPageAdapter(SViewFactory viewFactory) {
        super(viewFactory);
    }

    public void setPageColorizer(PageColorizer pageColorizer) {
        this.pageColorizer = pageColorizer;
    }

    @Override
    protected FormLayout createFormLayout(SnappiiPage page, Context context, ViewGroup anchor, int position) {
        FormLayout formLayout = new FormLayout(context);
        // A null page yields an empty form layout with no form view set.
        if (page != null) {
            ViewGroup pageLayout = createPageLayout(context, page, position);
            // Without a colorizer the scroll container keeps whatever background it already had.
            if (pageColorizer != null) {
                pageLayout.setBackgroundColor(pageColorizer.getPageColor(page, position));
            }
            formLayout.setFormView(pageLayout);
        }
        return formLayout;
    }

    @Override
    protected ViewGroup createPageLayout(Context context, SnappiiPage page, int position) {
        return createScrollableContainer(super.createPageLayout(context, page, position), context);
    }
}
