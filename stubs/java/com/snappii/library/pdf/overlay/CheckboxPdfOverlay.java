// Stand-in for the maker's CheckboxPdfOverlay: a check box on the page; ticking it there changes its value.
package com.snappii.library.pdf.overlay;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

public class CheckboxPdfOverlay extends PdfOverlay<Boolean> {

    @Override
    protected View onCreateView(Context context) {
        CheckBox checkBox = new CheckBox(context);
        checkBox.setOnCheckedChangeListener((button, checked) -> onUserValue(checked));
        return checkBox;
    }

    @Override
    protected void onBindView(View view) {
        ((CheckBox) view).setChecked(Boolean.TRUE.equals(getValue()));
    }
}
