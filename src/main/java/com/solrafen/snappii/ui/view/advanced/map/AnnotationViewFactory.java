/*
 * Builds annotation views for an advanced map control. The constructor reads the scaled annotation
 * size, the annotation controls and a theme-coloured bubble drawable once. Each create call passes
 * those same values and the given layout to a new AnnotationView, then attaches the stored
 * listener.
 */
package com.solrafen.snappii.ui.view.advanced.map;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.ui.view.SViewFactory;

import java.util.List;

public class AnnotationViewFactory {

    /**
     * Pixel size is the control's annotation size times the config scale, truncated by the int
     * cast; for example, 101 at scale 1.5 gives 151.
     */
    private int annotationViewHeight;
    private int annotationViewWidth;
    private List<Control> annotationControls;
    private SViewFactory viewFactory;
    private AnnotationView.Listener listener;
    /**
     * One drawable instance is built here and passed to every view that create returns.
     */
    private MapAnnotationDrawable annotationDrawable;

    public AnnotationViewFactory(Context context, AdvancedMapControl control, Config config, SViewFactory viewFactory, AnnotationView.Listener listener) {
        annotationViewHeight = (int) (control.getAnnotationHeight() * config.getScale());
        annotationViewWidth = (int) (control.getAnnotationWidth() * config.getScale());
        annotationControls = control.getAnnotationControls();
        this.viewFactory = viewFactory;
        this.listener = listener;

        Resources r = context.getResources();
        DisplayMetrics dm = r.getDisplayMetrics();
        // Padding and radius are given in dp and converted to pixels with the device density, so
        // 10 dp at density 2.0 becomes 20 px.
        int bubblePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
        int radius = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
        int backgroundColor = config.getAppTheme().getBackgroundColor();
        annotationDrawable = new MapAnnotationDrawable(backgroundColor, bubblePadding, radius);
    }

    public AnnotationView create(View annotationLayout) {
        AnnotationView annotationView = new AnnotationView(annotationControls, viewFactory, annotationLayout, annotationDrawable, annotationViewWidth, annotationViewHeight);
        // Every view gets the listener supplied to the constructor, set after the view is
        // constructed.
        annotationView.setListener(listener);
        return annotationView;
    }
}
