/*
 * Concrete themed button that takes its press, background and text colors from the app theme's
 * button settings. It also takes its text size from the config and its font from the theme. It
 * then builds a two-state background that shows a pressed drawable on press and a normal drawable
 * otherwise, each tinted with its color. When setTheme runs in the layout editor, only the black,
 * light gray and white defaults apply. All styling runs once, from the SButton constructors.
 */
package com.solrafen.snappii.ui.view.styled;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.ui.drawable.CustomStateListDrawable;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;

import timber.log.Timber;

public class SystemButton extends SButton {

    public SystemButton(Context context) {
        super(context);
    }

    public SystemButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SystemButton(Context context, AttributeSet attrs, int stylingAttrs) {
        super(context, attrs, stylingAttrs);
    }

    @Override
    public void setTheme() {
        try {
            int textColor = Color.BLACK;

            int pressColor = Color.LTGRAY;
            int bgColor = Color.WHITE;

            // The layout editor has no running application, so the theme and config lookups are
            // skipped and the defaults are kept.
            if (!isInEditMode()) {
                AppTheme theme = SnappiiApplication.getAppTheme();

                pressColor = theme.getButtonTheme().getPressColor();
                // A theme press color of pure white is replaced by a fixed opaque color.
                if (pressColor == Color.WHITE) {
                    pressColor = 0xFFFFBB00;
                }

                bgColor = theme.getButtonTheme().getBackgroundColor();

                textColor = theme.getButtonTheme().getTextColor();


                Config config = SnappiiApplication.getConfig();

                // The size is two less than the initial size, times the scale, in pixels. For
                // example, an initial size of 16 and a scale of 1.5 give 21 px.
                float size = (float) ((config.getInitTextSize() - 2) * config.getScale());

                setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

                Typeface appFont = StylingUtils.getTypeFaceOneOf(theme.getGlobalFont(), "Verdana");
                // The button is bold only when the chosen typeface reports itself as bold.
                setTypeface(appFont, appFont.isBold() ? Typeface.BOLD : Typeface.NORMAL);
            }
            Drawable normal = getResources().getDrawable(R.drawable.btn_snappii_normal);
            Drawable pressed = getResources().getDrawable(R.drawable.btn_snappii_pressed);

            // The colors are blended onto the drawables with multiply mode.
            CustomStateListDrawable states = new CustomStateListDrawable(PorterDuff.Mode.MULTIPLY);
            states.setPressColor(pressColor);
            states.addState(new int[]{android.R.attr.state_pressed}, pressed);
            states.setNormalColor(bgColor);
            states.addState(StateSet.WILD_CARD, normal);

            this.setTextColor(textColor);
            ViewUtils.setBackgroundDrawable(SystemButton.this, states);

        } catch (Exception e) {
            Timber.e(e);
        }
    }
}
