/*
 * Two 150 ms animations used for tab selection. One slides a view vertically to a target offset
 * and fades it to full opacity; the other steps a TextView's size between two pixel values.
 */
package com.solrafen.snappii.ui.applayouts.BottomNavigationBar;

import android.animation.ValueAnimator;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

class Utils {
    public static void moveUpView(View v, int distance) {
        v.animate()
                .translationY(-distance)
                .setDuration(150)
                .alpha(1)
                .start();
    }

    public static void changeTextSize(final TextView textView, float start, float end){
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(start, end);
        valueAnimator.setDuration(150);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator){
                // Each frame sets the interpolated size in pixels, so halfway from 12 to 14 gives
                // 13 px.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Float)valueAnimator.getAnimatedValue());
            }
        });
        valueAnimator.start();
    }
}
