// Stand-in for the maker's TextInputPdfOverlay: an editable text field on the page; text typed there becomes its value.
package com.snappii.library.pdf.overlay;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

public class TextInputPdfOverlay extends PdfOverlay<String> {
    private int inputType;
    private int gravity;
    private TextWatcher formatter;

    public int getInputType() {
        return inputType;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
        refresh();
    }

    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
        refresh();
    }

    public TextWatcher getFormatter() {
        return formatter;
    }

    // Set before the overlay is laid on the page
    public void setFormatter(TextWatcher formatter) {
        this.formatter = formatter;
    }

    @Override
    protected View onCreateView(Context context) {
        EditText editText = new EditText(context);
        editText.setPadding(0, 0, 0, 0);
        editText.setBackgroundColor(Color.argb(0x22, 0x00, 0x55, 0xFF));
        if (formatter != null) {
            editText.addTextChangedListener(formatter);
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onUserValue(s.toString());
            }
        });
        return editText;
    }

    @Override
    protected void onBindView(View view) {
        EditText editText = (EditText) view;
        if (inputType != 0 && editText.getInputType() != inputType) {
            editText.setInputType(inputType);
        }
        editText.setGravity(gravity);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(6, getHeight() * 0.6f));
        String value = getValue() == null ? "" : getValue();
        if (!value.contentEquals(editText.getText())) {
            editText.setText(value);
        }
    }
}
