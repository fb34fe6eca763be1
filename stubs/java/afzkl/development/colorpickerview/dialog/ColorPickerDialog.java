// Replacement for afzkl's ColorPickerDialog: an AlertDialog with a preview swatch and red, green, blue (and,
// when shown, alpha) sliders; getColor() gives the colour picked.
package afzkl.development.colorpickerview.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialog extends AlertDialog {
    private final View preview;
    private final SeekBar alpha;
    private final SeekBar red;
    private final SeekBar green;
    private final SeekBar blue;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        preview = new View(context);
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, padding * 3));
        alpha = addSlider(layout, Color.alpha(initialColor));
        red = addSlider(layout, Color.red(initialColor));
        green = addSlider(layout, Color.green(initialColor));
        blue = addSlider(layout, Color.blue(initialColor));
        alpha.setVisibility(View.GONE);
        preview.setBackgroundColor(getColor());
        setView(layout);
    }

    private SeekBar addSlider(LinearLayout layout, int value) {
        SeekBar slider = new SeekBar(getContext());
        slider.setMax(255);
        slider.setProgress(value);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                preview.setBackgroundColor(getColor());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        layout.addView(slider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return slider;
    }

    // Hidden, the alpha slider keeps the initial colour's alpha
    public void setAlphaSliderVisible(boolean visible) {
        alpha.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public int getColor() {
        return Color.argb(alpha.getProgress(), red.getProgress(), green.getProgress(), blue.getProgress());
    }
}
