// Stand-in for the maker's PdfOverlay: a field laid on a PDF page at a frame in PDF points; holds its value,
// enabled and visible state and keeps its view (made when laid on the page) showing them.
package com.snappii.library.pdf.overlay;

import android.content.Context;
import android.view.View;

public abstract class PdfOverlay<T> {
    private int x;
    private int y;
    private int width;
    private int height;
    private boolean enabled = true;
    private boolean visible = true;
    private T value;
    private View view;

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        refresh();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        refresh();
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
        refresh();
    }

    // A value the user entered on the page itself: the view shows it already
    protected void onUserValue(T value) {
        this.value = value;
    }

    public View createView(Context context) {
        view = onCreateView(context);
        refresh();
        return view;
    }

    protected void refresh() {
        if (view != null) {
            view.setEnabled(enabled);
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            onBindView(view);
        }
    }

    protected abstract View onCreateView(Context context);

    protected abstract void onBindView(View view);
}
