/*
 * Fills the whole view with one solid color, built from a SectionBreaker control's frame, id and
 * color. The starting color comes from the styled attributes read in init; setColor replaces it by
 * updating the shared Paint and invalidating so onDraw repaints. The view carries no value:
 * getValue returns null, and setValue and setSViewListener do nothing.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.solrafen.snappii.R;
import com.solrafen.snappii.config.controls.SectionBreaker;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

public class SSectionBreakerView extends View implements SView<SValue> {
    private SnappiiFrame frame;

    private Paint paint;
    private String controlId;
    private int color;

    public SSectionBreakerView(Context context) {
        super(context);
        // The Paint must exist before init runs, because init ends in initDrawable, which writes
        // to it.
        paint = new Paint();
        init(context, null, 0);
    }

    public static SView createView(Context context, SectionBreaker control) {
        SSectionBreakerView sSectionBreakerView = new SSectionBreakerView(context);
        sSectionBreakerView.setFrame(control.getFrame());
        sSectionBreakerView.setControlId(control.getControlId());
        sSectionBreakerView.setColor(control.getColor());
        return sSectionBreakerView;
    }

    public void setColor(int color){
        this.color = color;
        initDrawable(this.color);
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // drawPaint fills the canvas's whole clip region, ignoring padding, so the color covers
        // the entire view.
        canvas.drawPaint(paint);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // With null attrs and no default style attribute or resource, only the context theme can
        // supply values for this styleable.
        final TypedArray styledAttributes = context.obtainStyledAttributes(
                attrs, R.styleable.SSectionBreakerView, defStyleAttr, 0);
        // Index 0 is the first attribute of the styleable; if it is unset the color is 0, which is
        // fully transparent.
        this.color = styledAttributes.getColor(0,0);
        styledAttributes.recycle();

        initDrawable(this.color);
    }

    private void initDrawable(int color){
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        // invalidate schedules another onDraw, so a color set after the view is shown becomes
        // visible.
        invalidate();
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SValue getValue() {
        // A section breaker holds no data, so callers always get null here.
        return null;
    }

    @Override
    public void setValue(SValue value) {
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
    }

    @Override
    public boolean isViewEnabled() {
        return this.isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        this.setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }
}
