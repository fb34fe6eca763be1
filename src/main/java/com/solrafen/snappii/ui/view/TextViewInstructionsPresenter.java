/*
 * Shows a control's instructions or its error in one single-line TextView, with colors from the
 * Instructions config. showError prefers the error message, falls back to the instructions text,
 * and always uses the error color. hideError restores the instructions text in its own color. A
 * null message hides the text but keeps its space. No text is set until one of these methods is
 * called.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Instructions;

public class TextViewInstructionsPresenter implements InstructionsPresenter {

    private TextView textView;
    private Instructions instructions;

    public TextViewInstructionsPresenter(Context context, Instructions instructions) {
        this.instructions = instructions;
        this.textView = new TextView(context);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The top margin comes straight from the config and is used as pixels.
        lp.topMargin = instructions.getMargin();
        textView.setLayoutParams(lp);
        // Together these calls force one line and cut long text with an ellipsis at the end.
        textView.setLines(1);
        textView.setSingleLine(true);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // The scaled size is truncated to whole pixels, e.g. 14 at scale 1.3 gives 18.2, so 18 px.
        int fontSize = (int)(instructions.getFontSize() * SnappiiApplication.getConfig().getScale());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    }

    @Override
    public View getView() {
        return textView;
    }

    @Override
    public void showError() {
        // Falls back to the instructions text, but it is still drawn in the error color.
        String instructionsMassage = instructions.getErrorMessage() != null ?
                instructions.getErrorMessage() : instructions.getInstructionsMessage();
        setTextAndColor(instructionsMassage,
                instructions.getErrorMessageFontColor());
    }

    @Override
    public void hideError() {
        showInstructions();
    }

    private void setTextAndColor(String message, int color) {
        if (message != null) {
            textView.setText(message);
            textView.setTextColor(color);
            textView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, unlike GONE, keeps the line's height, so the layout does not shift when
            // messages come and go.
            textView.setVisibility(View.INVISIBLE);
        }
    }

    private void showInstructions() {
        setTextAndColor(instructions.getInstructionsMessage(),
                instructions.getInstructionsFontColor());
    }
}
