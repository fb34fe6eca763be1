// Stand-in for the maker's TextPdfOverlay: a text label on the page, its font size in PDF points.
package com.snappii.library.pdf.overlay;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class TextPdfOverlay extends PdfOverlay<String> {
    private float fontSize = 12;

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
        refresh();
    }

    @Override
    protected View onCreateView(Context context) {
        TextView textView = new TextView(context);
        textView.setPadding(0, 0, 0, 0);
        return textView;
    }

    @Override
    protected void onBindView(View view) {
        TextView textView = (TextView) view;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        textView.setText(getValue());
    }
}
