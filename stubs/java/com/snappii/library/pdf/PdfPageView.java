// Stand-in for the maker's PDF page view: a blank white sheet of one page's size in PDF points, scaled to the
// view's width, with the overlays laid on it at their frames (in points).
package com.snappii.library.pdf;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.snappii.library.pdf.overlay.PdfOverlay;

public class PdfPageView extends FrameLayout {
    private final FrameLayout sheet;
    private int pageWidth;
    private int pageHeight;

    public PdfPageView(Context context) {
        super(context);
        sheet = new FrameLayout(context);
        sheet.setBackgroundColor(Color.WHITE);
        sheet.setPivotX(0);
        sheet.setPivotY(0);
        addView(sheet);
    }

    void setPage(int width, int height) {
        pageWidth = width;
        pageHeight = height;
        requestLayout();
    }

    void addOverlay(PdfOverlay<?> overlay) {
        View view = overlay.createView(getContext());
        LayoutParams params = new LayoutParams(overlay.getWidth(), overlay.getHeight());
        params.leftMargin = overlay.getX();
        params.topMargin = overlay.getY();
        sheet.addView(view, params);
    }

    public void recycle() {
        sheet.removeAllViews();
        setPage(0, 0);
    }

    private float scale(int width) {
        return pageWidth == 0 ? 0 : (float) width / pageWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? pageWidth : MeasureSpec.getSize(widthMeasureSpec);
        sheet.measure(MeasureSpec.makeMeasureSpec(pageWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(pageHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, Math.round(pageHeight * scale(width)));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        sheet.layout(0, 0, pageWidth, pageHeight);
        float scale = scale(right - left);
        sheet.setScaleX(scale);
        sheet.setScaleY(scale);
    }
}
