// Stand-in for the maker's TextButtonPdfOverlay: a button-like box on the page showing the control's text.
package com.snappii.library.pdf.overlay;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class TextButtonPdfOverlay extends PdfOverlay<String> {

    @Override
    protected View onCreateView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, 0, 0, 0);
        textView.setBackgroundColor(Color.argb(0x33, 0x00, 0x55, 0xFF));
        return textView;
    }

    @Override
    protected void onBindView(View view) {
        ((TextView) view).setText(getValue());
    }
}
