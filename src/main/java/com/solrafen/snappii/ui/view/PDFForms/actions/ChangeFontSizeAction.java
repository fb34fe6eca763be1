/*
 * Lets the user change a PDF field's font size through a dialog with a slider, reusing the
 * stroke-width dialog layout. Each slider move updates the label, notifies the listener and stores
 * the size on the field, so changes show live. OK keeps the current size, and Cancel restores the
 * size the field had when the dialog opened and notifies the listener again.
 */
package com.solrafen.snappii.ui.view.PDFForms.actions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.ui.view.PDFForms.PdfField;
import com.solrafen.snappii.utils.Utils;

public class ChangeFontSizeAction extends SetItemValueAction {
    private Context context;
    private final FontChangedListener fontChangeListener;
    /**
     * The slider runs from 0 to MAX_FONT_SIZE - MIN_FONT_SIZE (96), and each position maps to
     * position + MIN_FONT_SIZE points, so position 0 is 4pt and position 96 is 100pt.
     */
    private static final int MIN_FONT_SIZE = 4;
    private static final int MAX_FONT_SIZE = 100;

    public ChangeFontSizeAction(Context context, String title, PdfField itemOptions, FontChangedListener fontChangeListener) {

        super(title, itemOptions);
        this.context = context;
        this.fontChangeListener = fontChangeListener;
    }

    public void run() {
        AlertDialog.Builder strokeSelectionDialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.stroke_dialog_layout, null);
        strokeSelectionDialogBuilder.setView(view);
        strokeSelectionDialogBuilder.setTitle("Change font size");
        final SeekBar bar = (SeekBar) view.findViewById(R.id.stroke_width_bar);
        final TextView strokeWidthText = (TextView) view.findViewById(R.id.stroke_value_text);
        // The listener is attached before setMax and setProgress below, so the initial setProgress
        // call can fill the label when it moves the slider.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int fontSize = progress + MIN_FONT_SIZE;
                strokeWidthText.setText(String.valueOf(fontSize) + "pt");
                if (fontChangeListener != null) {
                    fontChangeListener.fontChanged(getItemOptions(), fontSize);
                    getItemOptions().fontSize = fontSize;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Captured before any change so Cancel can restore it. setMax comes first so the progress
        // is not clamped to the previous maximum; for example a 12pt field gives progress 8, and a
        // size outside 4..100 is clamped to the slider's ends.
        final int oldFontSize = getItemOptions().fontSize;
        bar.setMax(MAX_FONT_SIZE - MIN_FONT_SIZE);
        bar.setProgress(oldFontSize - MIN_FONT_SIZE);

        strokeSelectionDialogBuilder.setPositiveButton(Utils.getLocalString("okButton", "OK"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        // Cancel resets the field to the captured size and tells the listener, undoing every live
        // change made while dragging.
        strokeSelectionDialogBuilder.setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getItemOptions().fontSize = oldFontSize;
                        if (fontChangeListener != null) {
                            fontChangeListener.fontChanged(getItemOptions(), oldFontSize);
                        }
                    }
                });
        strokeSelectionDialogBuilder.show();
    }

    @Override
    public int getIcon() {
        return 0;
    }


    public interface FontChangedListener {
        void fontChanged(PdfField itemOptions, int fontSize);
    }
}
