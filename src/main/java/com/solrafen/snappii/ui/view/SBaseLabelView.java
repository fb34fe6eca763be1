/*
 * Abstract TextView base for label controls. Value, frame and control id live in a LabelPresenter
 * that the view reads and writes through. Attach and orientation events are forwarded to that
 * presenter. When text transformation is switched on, each text change, size change or
 * setTextValue call runs applyTransformation, which measures the padded content area and hands it
 * to the subclass. The subclass can call createStaticLayout to measure wrapped text and
 * ellipsizeText to cut it to a number of lines. A re-entry flag keeps the setText inside
 * ellipsizeText from starting a second pass.
 */
package com.solrafen.snappii.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.SnappiiContext;
import com.solrafen.snappii.ui.mvpPresenters.LabelPresenter;
import com.solrafen.snappii.ui.mvpView.SimpleLabelViewContract;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

@SuppressLint("AppCompatCustomView")
public abstract class SBaseLabelView extends TextView implements SimpleLabelViewContract, SView<SValue> {

    /**
     * Set through setPresenter; attachment and every presenter-backed getter or setter dereference
     * it, so it must be assigned before the view is attached or queried.
     */
    private LabelPresenter presenter;

    private boolean isAutoHeight = false;

    /**
     * True while a transformation pass runs, so text changes made by that pass don't start another
     * one.
     */
    private boolean isRunning = false;
    private boolean isTransformationText = false;

    public SBaseLabelView(Context context) {
        super(context);
        // Forces left-to-right text regardless of the device locale.
        setTextDirection(TEXT_DIRECTION_LTR);
    }

    @Override
    protected void onAttachedToWindow() {
        presenter.onAttachedView();
        super.onAttachedToWindow();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The context must be a SnappiiContext, or the cast fails; the presenter hears only
        // changes the context reports as orientation changes.
        if (((SnappiiContext) getContext()).isOrientationChanged()) {
            presenter.onOrientationChanged();
        }
    }

    @Override
    public void setCustomTextSize(float size) {
        // The requested size goes through the context's font scaling; equal pixel sizes return
        // early, which avoids a relayout and the size-change pass it could cause.
        float textSize = ((SnappiiContext)getContext()).getFontSize(size);
        if (textSize == getTextSize()) return;

        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    @Override
    public void setPresenter(LabelPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public SnappiiFrame getFrame() {
        return presenter.getFrame();
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SValue getValue() {
        return presenter.getValue();
    }

    @Override
    public void setValue(SValue value) {
        presenter.setValue(value);
    }

    @Override
    public void setFrame(SnappiiFrame frame) {

    }

    @Override
    public String getControlId() {
        return presenter.getControlId();
    }

    @Override
    public void setControlId(String controlId) {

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

    @Override
    public void setSViewListener(SViewListener sViewListener) {

    }

    @Override
    public void setAutoHeight(boolean autoHeight) {
        isAutoHeight = autoHeight;
    }

    @Override
    public boolean isAutoHeight() {
        return isAutoHeight;
    }

    @Override
    public void setTextValue(CharSequence value) {
        // super.setText already reaches onTextChanged, which runs the transformation, and the
        // explicit call runs it once more with the text now in place.
        super.setText(value);
        applyTransformation();
    }

    protected LabelPresenter getPresenter() {
        return presenter;
    }

    @Override
    public void setTransformationText(boolean transformationText) {
        isTransformationText = transformationText;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Fires on every text change, including those made by ellipsizeText; isRunning turns those
        // nested calls into no-ops.
        applyTransformation();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only a real change in width or height re-fits the text.
        if (w != oldw || h != oldh) {
            applyTransformation();
        }
    }

    protected void applyTransformation() {
        if (!isTransformationText) {
            return;
        }
        if (!isRunning) {

            isRunning = true;

            // Content area excludes padding; for example, width 200 with 10 px left and right
            // padding gives 180. Before layout this can be zero or negative.
            int availableHeight = getHeight() - getPaddingBottom() - getPaddingTop();
            int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();

            applyTransformation(availableWidth, availableHeight);

            isRunning = false;
        }
    }

    /**
     * Subclasses decide how the text fits into the given content width and height.
     */
    protected abstract void applyTransformation(int availableWidth, int availableHeight);

    /**
     * Sets the size on the passed paint itself, so the caller's paint keeps labelTextSize
     * afterwards; the view's own line spacing is used so measured heights match what is drawn.
     */
    protected StaticLayout createStaticLayout(CharSequence text, TextPaint textPaint, int availableWidth, float labelTextSize) {
        textPaint.setTextSize(labelTextSize);

        float spacingmult = getLineSpacingMultiplier();
        float spacingadd = getLineSpacingExtra();
        return new StaticLayout(text, 0, text.length(), textPaint, availableWidth, Layout.Alignment.ALIGN_NORMAL, spacingmult, spacingadd, true);
    }

    /**
     * Keeps the first linesToShow lines of the layout and trims the last kept line until it plus
     * "..." fits; nothing happens when linesToShow is zero or less.
     */
    protected void ellipsizeText(int linesToShow, CharSequence text, StaticLayout textLayout, int availableWidth, TextPaint textPaint) {
        if (linesToShow > 0) {
            int lastLineIndex = linesToShow - 1;
            int startIndex = textLayout.getLineStart(lastLineIndex);
            int endIndex = textLayout.getLineEnd(lastLineIndex);
            float lineWidth = textLayout.getLineWidth(lastLineIndex);
            float ellipseWidth = textPaint.measureText("...");

            // Example: availableWidth 100, lineWidth 90, dots 15: 105 > 100, so one character is
            // dropped and the line re-measured until the sum fits or the line is empty.
            while (endIndex > startIndex && availableWidth < lineWidth + ellipseWidth) {
                --endIndex;
                lineWidth = textPaint.measureText(text.subSequence(startIndex, endIndex + 1).toString());
            }

            // Cutting from index 0 keeps all earlier lines intact; only the tail of the last line
            // is removed.
            CharSequence finalText = text.subSequence(0, endIndex);
            int lastSymbol = finalText.length() - 1;
            // A kept text ending in '\n' or '\r' is shortened further so the dots are not pushed
            // onto a new line.
            if (lastSymbol > 0) {
                char lastChar = finalText.charAt(lastSymbol);
                if (lastChar == '\n' || lastChar == '\r') {
                    finalText = finalText.subSequence(0, --lastSymbol);
                }
            }
            // This setText reaches onTextChanged, but within a transformation pass isRunning stops
            // recursion.
            setText(finalText + "...");
        }
    }
}
