/*
 * Static helpers for Android views: saving a view's drawing cache as a PNG in app storage,
 * detaching and swapping views, keeping touch gestures inside nested scrollers, rendering a
 * detached view to a bitmap sized by a frame, setting localized text through reflection, blending
 * colours, and version-guarded background and animator calls. The methods keep no state.
 * removeView and replaceView both go through getParent, so each expects a view whose parent, if it
 * has one, is a ViewGroup.
 */
package com.solrafen.snappii.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;

import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.storage.InternalStorageProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;

import timber.log.Timber;

public final class ViewUtils {

    /**
     * Returns the target file even when writing failed, because an IOException is only logged;
     * null comes back only when storage supplies no file.
     */
    public static File makeScreenShot(View view){
        File screenshotPath = getScreenShotFile();
        if (screenshotPath == null) {
            Timber.e("Screen shot path is nullable");
            return null;
        }
        // Enabling the cache lets getDrawingCache render the view's current pixels; the finally
        // block turns it off again so the cache bitmap is not kept for later draws.
        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = view.getDrawingCache();
        try {
            OutputStream outputStream = new FileOutputStream(screenshotPath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            Timber.e(e, "On screnshot save");
        } finally {
            view.setDrawingCacheEnabled(false);
        }
        return screenshotPath;
    }

    public static File getScreenShotFile() {
        return InternalStorageProvider.getInstance().getAppStorage().downloads().newFile("screenshot.png");
    }

    /**
     * Meant for the touch handler of a scrollable child. During down and move the parent chain is
     * told not to intercept, so the child keeps the gesture; up or cancel hands control back.
     * Other actions, such as a second pointer going down, leave the flag as it is.
     */
    public static void processInnerScroll(View v, MotionEvent event) {
        ViewParent parent = v.getParent();
        if (parent != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    parent.requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    parent.requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }
    }

    /**
     * The cast assumes a ViewGroup parent and throws ClassCastException for any other ViewParent;
     * a detached view yields null.
     */
    public static ViewGroup getParent(View v) {
        return (ViewGroup) v.getParent();
    }

    public static void removeView(View v) {
        ViewGroup parent = getParent(v);
        if (parent != null) {
            parent.removeView(v);
        }
    }

    public static void replaceView(View view, View replacement) {
        ViewGroup parentView = getParent(view);
        if (parentView == null) {
            // We already removed so no need to replace
            return;
        }
        // Index and layout params are read before removal so the replacement takes the same slot
        // and the same sizing.
        int index = parentView.indexOfChild(view);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        removeView(view);
        // Detaching the replacement from any earlier parent avoids the IllegalStateException that
        // addView throws for a child that already has a parent.
        removeView(replacement);
        parentView.addView(replacement, index, layoutParams);
    }

    public static boolean isInUIThread() {
        // A thread without a Looper gets null from myLooper and so reports false.
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    public static int getSelectableBackgroundResId(Context context) {
        TypedValue backgroundValue = new TypedValue();
        // resolveRefs is true so the theme reference is followed through to a drawable id; if the
        // attribute does not resolve, the fresh TypedValue keeps resourceId 0.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, backgroundValue, true);
        return backgroundValue.resourceId;
    }

    @Deprecated
    public static void setBackgroundDrawable(View view, Drawable drawable) {
        // setBackground exists only from API 16, so older devices go through the deprecated
        // setter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    public static Bitmap getBitmapFromInvisibleView(View invisibleView, SnappiiFrame mBackgroundFrame){
        // Frame sizes are truncated to int and forced as EXACTLY specs, e.g. a frame of 320.7 by
        // 200 gives a 320 by 200 bitmap; a zero side makes createBitmap throw.
        int measuredWidth = View.MeasureSpec.makeMeasureSpec((int) mBackgroundFrame.getWidth(), View.MeasureSpec.EXACTLY);
        int measuredHeight = View.MeasureSpec.makeMeasureSpec((int)mBackgroundFrame.getHeight(), View.MeasureSpec.EXACTLY);

        invisibleView.measure(measuredWidth, measuredHeight);

        Bitmap bitmap = Bitmap.createBitmap(invisibleView.getMeasuredWidth(), invisibleView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        // The view is not attached, so it is laid out at the origin by hand to give it bounds
        // before drawing.
        invisibleView.layout(0, 0, invisibleView.getMeasuredWidth(), invisibleView.getMeasuredHeight());
        invisibleView.draw(c);

        // Requests a fresh layout pass so the view is measured again by its real parent rather
        // than keeping the frame size.
        invisibleView.requestLayout();
        return bitmap;
    }





    public static View localizeView(View templateView, int id, String localeId){
        View view = templateView.findViewById(id);
        try {
            // Any view with a public setText(CharSequence), such as a TextView or Button, takes
            // the text. Any other view, or a null from findViewById, ends in the logged exception,
            // and the view, possibly null, is returned unchanged.
            Method setText = view.getClass().getMethod("setText", CharSequence.class);
            setText.invoke(view, Utils.getLocalString(localeId));
        } catch (Exception e) {
            Timber.e(e);
        }
        return view;
    }

    public static int adjustAlpha(int color, int background,  float factor) {
        // Linear blend per channel: factor 1 gives color, 0 gives background. Red over white at
        // 0.25 gives green and blue of 0.25*0 + 0.75*255 = 191.25, truncated to 191, so
        // rgb(255,191,191).
        int mixRed = (int) (Color.red(color) * factor + (1 - factor) * Color.red(background));
        int mixGreen = (int) (Color.green(color) * factor + (1 - factor) * Color.green(background));
        int mixBlue = (int) (Color.blue(color) * factor + (1 - factor) * Color.blue(background));
        // Clamping keeps each channel in 0..255 when factor lies outside 0..1; the alpha of both
        // inputs is dropped and the result is opaque.
        mixRed = mixRed < 0 ? 0 : Math.min(255, mixRed);
        mixGreen = mixGreen < 0 ? 0 : Math.min(255, mixGreen);
        mixBlue = mixBlue < 0 ? 0 : Math.min(255, mixBlue);
        return Color.rgb(mixRed, mixGreen, mixBlue);
    }

    public static void setVisible(View v, boolean visible) {
        // GONE rather than INVISIBLE, so a hidden view takes no layout space.
        v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static boolean isVisible(View v) {
        // Both INVISIBLE and GONE report false.
        return (v.getVisibility() == View.VISIBLE);
    }

    public static void clearStateListAnimator(Button view) {
        // State list animators exist from API 21; removing it stops the button's default
        // pressed-state animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setStateListAnimator(null);
        }
    }

}
