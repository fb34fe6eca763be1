// Stand-in for the maker's BreakerPdfOverlay: a section breaker on the page, a box of its colour.
package com.snappii.library.pdf.overlay;

import android.content.Context;
import android.view.View;

public class BreakerPdfOverlay extends PdfOverlay<Void> {
    private int color;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        refresh();
    }

    @Override
    protected View onCreateView(Context context) {
        return new View(context);
    }

    @Override
    protected void onBindView(View view) {
        view.setBackgroundColor(color);
    }
}
