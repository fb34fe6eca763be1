// Stand-in for the maker's PdfOverlay: a field laid on a PDF page at a frame in PDF points; holds its value,
// enabled and visible state and keeps its view (made when laid on the page) showing them; a value the user enters
// on the view goes to the form control through the overlay's binder.
package com.snappii.library.pdf.overlay;

import android.content.Context;
import android.view.View;

import com.snappii.library.pdf.PdfOverlayBinder;

public abstract class PdfOverlay<T> {
    private int x;
    private int y;
    private int width;
    private int height;
    private boolean enabled = true;
    private boolean visible = true;
    private T value;
    private View view;
    private PdfOverlayBinder<T> binder;
    private boolean binding;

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

    public void setBinder(PdfOverlayBinder<T> binder) {
        this.binder = binder;
    }

    // A value the user entered on the page itself (not one shown from the form): the view shows it already
    protected void onUserValue(T value) {
        if (binding) {
            return;
        }
        this.value = value;
        if (binder != null) {
            binder.syncFormView(value);
        }
    }

    public View createView(Context context) {
        view = onCreateView(context);
        refresh();
        return view;
    }

    protected void refresh() {
        if (view != null) {
            binding = true;
            view.setEnabled(enabled);
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            onBindView(view);
            binding = false;
        }
    }

    protected abstract View onCreateView(Context context);

    protected abstract void onBindView(View view);
}
