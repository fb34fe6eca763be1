/*
 * Lays out one list row: an optional image on the left, a vertical stack of text views, and an
 * optional image button on the right. addView sorts each child into one of these roles by its
 * type. onMeasure reserves the button's width, measures the text stack, sizes the image as a
 * square from the stack height within the min and max limits, and then measures the texts again
 * without the image's width. onLayout places the children from these measured values. Optional
 * centering of the whole stack or of single children comes from styled attributes.
 */
package com.solrafen.snappii.ui.view.MultilineEntry;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrafen.snappii.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("ForLoopReplaceableByForEach")
public class DefaultItemLayout extends ViewGroup {
    /**
     * When true, onLayout centers the whole text stack vertically inside the content height.
     */
    private boolean centerMainBlock;

    private List<View> textViewList = new ArrayList<>();
    private View image = null;
    private View removeButton = null;

    /**
     * verticalSpacing becomes the top margin of every text view after the first. For the image
     * limits, zero means there is no limit.
     */
    private int verticalSpacing = 0;
    private int minImageSize = 0;
    private int maxImageSize = 0;

    /**
     * Set in onMeasure and read in onLayout to center the text stack.
     */
    private int measuredTextBlockHeight = 0;

    /**
     * This constructor reads no attributes, so spacing, the image limits and centering stay at
     * zero or false.
     */
    public DefaultItemLayout(Context context) {
        super(context);
    }

    public DefaultItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs, 0, 0);
    }

    public DefaultItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initAttributes(context, attrs, defStyle, 0);
    }

    @TargetApi(21)
    public DefaultItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // TextView is tested first, so subclasses such as Button and EditText join the text stack.
        // ImageButton is an ImageView, so it is tested before ImageView. Only the first of each
        // takes the role: a later ImageButton can still become the image if no image is set, and
        // anything else throws. A ViewStub is added but given no role.
        if (child instanceof TextView) {
            // The params must already be this class's LayoutParams, or the cast fails.
            params = addMainView(child, (LayoutParams) params);
        } else if (removeButton == null && child instanceof ImageButton) {
            removeButton = child;
        } else if (image == null && child instanceof ImageView) {
            image = child;
        } else if (!(child instanceof ViewStub)) {
            throw new IllegalArgumentException("Child view must be TextView, ImageButton, or ImageView");
        }

        super.addView(child, index, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width always takes the spec's size, whatever the spec mode.
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

        int suggestedWidth = 0;

        if (removeButton != null) {
            // The button is measured first so that its width with margins can be passed as used
            // width when the texts are measured.
            measureChildWithMargins(removeButton, widthMeasureSpec, 0, heightMeasureSpec, 0);

            suggestedWidth += getMeasuredWidthWithMargins(removeButton);
        }

        int heightUsed = 0;

        for (View textView : textViewList) {
            // heightUsed grows with each text view, so each one is measured with the height
            // already taken by the views above it.
            measureChildWithMargins(textView, widthMeasureSpec, suggestedWidth, heightMeasureSpec, heightUsed);

            heightUsed += getMeasuredHeightWithMargins(textView);
        }

        measuredTextBlockHeight = heightUsed;

        int suggestedHeight;
        if (heightUsed < getSuggestedMinimumHeight()) {
            suggestedHeight = getSuggestedMinimumHeight();
        } else {
            suggestedHeight = heightUsed;
        }

        if (image != null) {
            // The image is sized from the taller of the text stack and the minimum height. For
            // example, a 40 px stack with a 48 px minimum and no image limits gives a 48×48 image.
            measureImage(suggestedHeight);

            suggestedWidth += getMeasuredWidthWithMargins(image);
            suggestedHeight = getMeasuredHeightWithMargins(image);

            heightUsed = 0;

            // This second pass is needed because the image now takes horizontal space from the
            // texts.
            for (View textView : textViewList) {
                measureChildWithMargins(textView, widthMeasureSpec, suggestedWidth, heightMeasureSpec, heightUsed);

                heightUsed += getMeasuredHeightWithMargins(textView);
            }

            measuredTextBlockHeight = heightUsed;
        } else {
            suggestedHeight = heightUsed;
        }

        int measuredHeight;
        // The row's height is the taller of the image (with margins) and the text stack; padding
        // is added next, and then the minimum height is applied.
        if (suggestedHeight > heightUsed) {
            measuredHeight = suggestedHeight;
        } else {
            measuredHeight = heightUsed;
        }

        measuredHeight += (getPaddingTop() + getPaddingBottom());

        if (measuredHeight < getSuggestedMinimumHeight()) {
            measuredHeight = getSuggestedMinimumHeight();
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    public Collection<View> getMainViews() {
        return textViewList;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();

        // Height inside the top and bottom padding. It is used to center the stack and any child
        // whose layout params ask for vertical centering.
        int contentHeight = bottom - top - paddingTop - getPaddingBottom();

        if (image != null) {
            int imageTop = paddingTop + calcVerticalOffset(image, contentHeight);

            layoutView(image, paddingLeft, imageTop, image.getMeasuredWidth(), image.getMeasuredHeight());

            // image.layout above has just set the image's width, so getWidth matches its measured
            // width here. The texts start right after the image.
            paddingLeft += getWidthWithMargins(image);
        }

        int contentRight = 0;
        // The right edge minus the right padding, in this view's own coordinates.
        int contentWidth = right - left - getPaddingRight();

        int heightUsed = paddingTop;
        int heightOffset = 0;
        if (centerMainBlock) {
            // For example, a content height of 100 and a stack of 60 give an offset of 20. A stack
            // taller than the content gives a negative offset that shifts the stack up.
            heightOffset = (contentHeight - measuredTextBlockHeight) / 2;
        }

        for (View textView : textViewList) {
            layoutView(textView, paddingLeft, heightUsed + heightOffset, textView.getMeasuredWidth(), textView.getMeasuredHeight());

            contentRight = Math.max(contentRight, paddingLeft + getWidthWithMargins(textView));

            // Steps down by each view's measured height plus margins, which matches how onMeasure
            // added up the stack.
            heightUsed += getHeightWithMargins(textView);
        }

        if (removeButton != null) {
            int topMargin = calcVerticalOffset(removeButton, contentHeight);

            // Puts the button flush right. For example, with a content width of 300 and a 48 px
            // button with 8 px side margins, leftOffset is 236; layoutView adds 8 for the margin,
            // giving a left edge of 244 and a right edge of 292.
            int leftOffset = contentWidth - getMeasuredWidthWithMargins(removeButton);

            layoutView(removeButton, leftOffset, paddingTop + topMargin, removeButton.getMeasuredWidth(), removeButton.getMeasuredHeight());
        }
    }

    /**
     * Returns 0 unless the child's layout params have centerVertical set. For example, in a 100 px
     * content height with a 40 px view and zero margins, it returns 30.
     */
    private int calcVerticalOffset(View view, int heightSpec) {
        LayoutParams params = (LayoutParams) view.getLayoutParams();

        int topMargin = 0;

        int measuredHeight = view.getMeasuredHeight();

        if (params.centerVertical) {
            topMargin = (heightSpec - measuredHeight) / 2 + params.topMargin - params.bottomMargin;
        }

        return topMargin;
    }

    private int getWidthWithMargins(View view) {
        MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();

        return view.getWidth() + params.leftMargin + params.rightMargin;
    }

    private int getHeightWithMargins(View view) {
        MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();

        return view.getMeasuredHeight() + params.topMargin + params.bottomMargin;
    }


    private int getMeasuredWidthWithMargins(View child) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

        return child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }

    private int getMeasuredHeightWithMargins(View child) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

        return child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    /**
     * Clamps the height to the configured limits and measures the image as an exact square. For
     * example, 120 with a maximum of 80 gives 80×80, and 30 with a minimum of 48 gives 48×48.
     */
    private void measureImage(int heightSize) {
        int imageHeight = heightSize;

        if (minImageSize > 0 && heightSize < minImageSize) {
            imageHeight = minImageSize;
        }

        if (maxImageSize > 0 && imageHeight > maxImageSize) {
            imageHeight = maxImageSize;
        }

        int sizeHeight = MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY);

        image.measure(sizeHeight, sizeHeight);
    }

    /**
     * Only the left and top margins are added here; the right and bottom margins count only
     * through the sizes the callers add up.
     */
    private void layoutView(View view, int left, int top, int width, int height) {
        MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();

        int leftOffset = left + params.leftMargin;
        int topOffset = top + params.topMargin;

        view.layout(leftOffset, topOffset, leftOffset + width, topOffset + height);
    }

    /**
     * Values are read by styleable index and default to zero or false when absent. Dimensions are
     * cut to whole pixels, and the TypedArray is recycled.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defaultAttr, int defaultStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DefaultItemLayout, defaultAttr, defaultStyle);

        verticalSpacing = (int) a.getDimension(3, 0);
        centerMainBlock = a.getBoolean(0, false);
        minImageSize = (int) a.getDimension(2, 0);
        maxImageSize = (int) a.getDimension(1, 0);

        a.recycle();
    }

    /**
     * The first text view keeps its params. Each later one gets a copy whose top margin is
     * replaced by verticalSpacing, which overrides any top margin set in XML and leaves the
     * caller's params object unchanged.
     */
    private LayoutParams addMainView(View child, LayoutParams params) {
        if (!textViewList.isEmpty()) {
            LayoutParams newParams = new LayoutParams(params);
            newParams.topMargin = verticalSpacing;

            params = newParams;
        }

        textViewList.add(child);

        return params;
    }

    /**
     * Margin params plus a per-child centerVertical flag. The copy constructor keeps that flag, so
     * addMainView's copies do not lose it.
     */
    public static class LayoutParams extends MarginLayoutParams {
        private boolean centerVertical = false;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);

            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DefaultItemLayout_Layout);

            centerVertical = a.getBoolean(0, false);

            a.recycle();
        }

        public LayoutParams(LayoutParams source) {
            super(source);

            centerVertical = source.centerVertical;
        }
    }
}
