// Stand-in for the maker's RadioPdfOverlay: a radio button on the page; choosing it there changes its value.
package com.snappii.library.pdf.overlay;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;

public class RadioPdfOverlay extends PdfOverlay<Boolean> {

    @Override
    protected View onCreateView(Context context) {
        RadioButton radioButton = new RadioButton(context);
        radioButton.setOnCheckedChangeListener((button, checked) -> onUserValue(checked));
        return radioButton;
    }

    @Override
    protected void onBindView(View view) {
        ((RadioButton) view).setChecked(Boolean.TRUE.equals(getValue()));
    }
}
