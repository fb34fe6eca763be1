/*
 * Shows a balloon-shaped popup toolbar of menu actions, with a small triangular arrow that points
 * at the requested screen point. init inflates the layout and keeps references to the two arrow
 * panels and the item container. setActions fills the container with one clickable item per
 * action. showAtLocation then measures the content and puts the arrow in the bottom panel (window
 * above the point) or the top panel (window below it). It clamps the window to the screen and
 * offsets the arrow back to the original x. getScreenWidth casts the context to Activity, so the
 * window must be built with an Activity context.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.ui.view.PDFForms.actions.MenuAction;
import com.solrafen.snappii.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

final class PdfFieldsToolbarWindow extends PopupWindow {

    private Context context;
    private List<MenuAction> actions;
    private ViewGroup topPanel;
    private ViewGroup bottomPanel;
    private ViewGroup itemsContainer;


    public PdfFieldsToolbarWindow(Context context) {
        super(context);
        init(context);
        this.context = context;
    }

    private void init(Context context) {
        ViewGroup rootView = (ViewGroup) ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pdf_fields_toolbar, null);
        setContentView(rootView);
        // Both dimensions wrap the content, so the window size follows the measured toolbar rather
        // than fixed dimensions.
        setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topPanel = (ViewGroup) rootView.findViewById(R.id.top_panel);
        bottomPanel = (ViewGroup) rootView.findViewById(R.id.bottom_panel);
        itemsContainer = (ViewGroup) rootView.findViewById(R.id.items_container);
        ViewGroup itemsContainerWrapper = (ViewGroup) rootView.findViewById(R.id.items_container_wrapper);
        setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
    }

    /**
     * Builds a filled 20x20 triangle in the toolbar background colour. With arrowOnBottom the apex
     * is at (10,20), pointing down; otherwise the apex is at (10,0), pointing up.
     */
    private Drawable getBalloonDrawable(boolean arrowOnBottom) {
        Path trianglePath = new Path();

        if (arrowOnBottom) {
            trianglePath.moveTo(0, 0);
            trianglePath.lineTo(20, 0);
            trianglePath.lineTo(10, 20);
            trianglePath.lineTo(0, 0);
        } else {
            trianglePath.moveTo(0, 20);
            trianglePath.lineTo(20, 20);
            trianglePath.lineTo(10, 0);
            trianglePath.lineTo(0, 20);
        }

        PathShape p = new PathShape(trianglePath, 20, 20);
        ShapeDrawable d = new ShapeDrawable(p);
        d.setIntrinsicHeight(20);
        d.setIntrinsicWidth(20);
        d.getPaint().setColor(context.getResources().getColor(R.color.pdf_fields_toolbar_background));
        d.getPaint().setStyle(Paint.Style.FILL);

        return d;
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getContentView().getLayoutParams();

        // calculate y
        int[] contentPosition = new int[2];
        parent.getLocationOnScreen(contentPosition);


        int locX = x;

        // Measuring with 0,0 (UNSPECIFIED specs) yields the content's natural size, which the room
        // check below needs.
        getContentView().measure(0, 0);

        // bottomOnTop means the arrow sits in the bottom panel and the window goes above y.
        // Example: parent top at 100, y = 250, height 200 gives 50 < 100, so there is no room
        // above and the arrow moves to the top panel.
        boolean bottomOnTop = true;
        if ((y - getContentView().getMeasuredHeight()) < contentPosition[1]) {
            bottomOnTop = false;
        }

        Drawable d = getBalloonDrawable(bottomOnTop);
        View v = bottomOnTop ? bottomPanel : topPanel;
        View o = bottomOnTop ? topPanel : bottomPanel;

        v.setVisibility(View.VISIBLE);
        o.setVisibility(View.GONE);

        ViewUtils.setBackgroundDrawable(v, d);
        // Re-measure because one panel is now GONE and the other has the 20px arrow background,
        // which changes the height used below.
        getContentView().measure(0, 0);
        if ((y - getContentView().getMeasuredHeight()) >= contentPosition[1]) {
            y -= getContentView().getMeasuredHeight();
        }

        // calculate x
        int contentWidth = getContentView().getMeasuredWidth();
        int screenWidth = getScreenWidth();
        // Centre the window on x, clamp it to the left edge, then pull it back from the right
        // edge. Example: x = 650, width 300, screen 720 gives 500, and 500+300 > 720 moves it to
        // 420.
        x = Math.max(x - contentWidth/2, 0);
        x = x + contentWidth > screenWidth ? screenWidth - contentWidth : x;
        final ViewGroup.LayoutParams bLp = new LinearLayout.LayoutParams(d.getIntrinsicWidth(), d.getIntrinsicHeight());
        ((LinearLayout.LayoutParams) bLp).leftMargin = locX - x;
        v.setLayoutParams(bLp);

        super.showAtLocation(parent, gravity, x, y);
    }

    /**
     * The list is copied and old views are removed, so repeated calls replace the items instead of
     * appending.
     */
    public void setActions(final List<MenuAction> actions) {
        this.actions = new ArrayList<>(actions);
        itemsContainer.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(context);
        int bgResId = ViewUtils.getSelectableBackgroundResId(context);
        for (final MenuAction action : this.actions) {
            View item = inflater.inflate(R.layout.pdf_toolbar_field_layout, itemsContainer, false);
            ImageView iconView = (ImageView) item.findViewById(R.id.field_icon);
            TextView titleView = (TextView) item.findViewById(R.id.field_title);

            // An icon id of 0 means no icon, and the image view keeps whatever the layout
            // inflated.
            if (action.getIcon() != 0) {
                iconView.setImageResource(action.getIcon());
            }

            titleView.setText(action.toString());
            titleView.setTextColor(context.getResources().getColor(android.R.color.white));
            iconView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));

            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.setGravity(Gravity.FILL_HORIZONTAL | Gravity.CENTER_VERTICAL);
            item.setLayoutParams(lp);

            item.setBackgroundResource(bgResId);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // During the 300 ms delay the item's selectable background stays visible.
                    // After the delay the popup is dismissed first and then the action runs, on
                    // the looper of the thread that handled the click.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PdfFieldsToolbarWindow.this.dismiss();
                            action.run();
                        }
                    }, 300);
                }
            });
            itemsContainer.addView(item);
        }
    }

    /**
     * Reads the full display width in pixels. The cast throws if the context is not an Activity.
     */
    private int getScreenWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }
}
