/*
 * Shows a PDF button whose image reflects whether the PDF at the value's URL already exists as a
 * cached file in the app's downloads storage. refresh() asks isLoaded() and writes either the
 * loaded or the not-loaded image URL into the value's path, then pushes the value back through
 * setValue so the superclass redraws.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;

import com.solrafen.snappii.config.controls.PDFButton;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.values.SPdfButtonValue;

import org.apache.commons.lang3.StringUtils;

public class SPDFButtonView extends SCustomButtonView<SPdfButtonValue, PDFButton>
        implements Refreshable {

    public SPDFButtonView(Context context, PDFButton control) {
        super(context, control);
    }

    /**
     * False when the value has no PDF URL; otherwise true only if the cached file built from that
     * URL with these arguments exists on disk.
     */
    public boolean isLoaded() {
        return getValue().getPdfUrl() != null && InternalStorageProvider.getInstance().getAppStorage()
                .downloads()
                .newCachedFile(
                        getValue().getPdfUrl(),
                        "pdf",
                        2
                )
                .exists();
    }

    @Override
    public void setValue(SPdfButtonValue value){
        super.setValue(value);
    }

    @Override
    public void refresh() {
        // The loaded image is used only when its URL is non-blank and the file exists; any other
        // case falls back to the not-loaded image.
        if (StringUtils.isNotBlank(getValue().getLoadedImageUrl()) && isLoaded()) {
            getValue().setPath(getValue().getLoadedImageUrl());
        } else {
            getValue().setPath(getValue().getNotLoadedImageUrl());
        }
        // Re-applies the same, now changed, value object so the superclass shows the new path.
        setValue(getValue());
    }
}
