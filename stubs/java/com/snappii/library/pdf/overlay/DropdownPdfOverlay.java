// Stand-in for the maker's DropdownPdfOverlay: a box on the page showing the chosen item's text.
package com.snappii.library.pdf.overlay;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class DropdownPdfOverlay extends PdfOverlay<String> {

    @Override
    protected View onCreateView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setSingleLine(true);
        textView.setPadding(0, 0, 0, 0);
        textView.setBackgroundColor(Color.argb(0x22, 0x00, 0x55, 0xFF));
        return textView;
    }

    @Override
    protected void onBindView(View view) {
        ((TextView) view).setText(getValue());
    }
}
