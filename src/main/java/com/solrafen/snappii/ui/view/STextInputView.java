/*
 * Builds and runs a single-line or multi-line text field from a TextInput config. createView picks
 * the keyboard input type, validation rules and text watchers from the data type. The watchers
 * write edited text into the held SValue and call postOnValueChanged, which waits 700 ms after the
 * last change before validating and notifying the SViewListener. Currency fields show formatted
 * currency text while unfocused and a plain number while focused, and the focus listener swaps the
 * two watchers. An optional microphone button asks for audio permission and opens a speech dialog,
 * whose result is inserted at the cursor. onDestroyView cancels pending callbacks and drops both
 * listeners.
 */
package com.solrafen.snappii.ui.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.Instructions;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.interfaces.LazyView;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ViewLifecycleListener;
import com.solrafen.snappii.speechtotext.SpeechToTextDialogFragment;
import com.solrafen.snappii.ui.validation.CompoundValidation;
import com.solrafen.snappii.ui.validation.Validation;
import com.solrafen.snappii.ui.validation.ValidationsFactory;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.PermissionDialog;
import snappii.store2phone.com.permissiondispatcher.PermissionResult;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class STextInputView extends SEditTextView implements LazyView,
        ViewLifecycleListener, SpeechToTextDialogFragment.SpeechListener,
        SCanBeCleared, SView<SValue> {

    /**
     * Both fields are set only for currency fields. CurrencyFocusChangeListener removes and adds
     * these exact instances, so they must be the same objects that createView registered.
     */
    protected TextValueChangeListener textValueChangeListener;
    protected CurrencyFormatter currencyFormatter;

    /**
     * Answers at once with the current value, which is null until setValue has been called.
     */
    @Override
    public void getLazyValue(final LazyValueCallback callback) {
        callback.onValueReceived(getValue());
    }

    /**
     * Used only for currency fields. Pressing back before the IME handles it clears focus, so
     * CurrencyFocusChangeListener turns the text back into currency. The weak reference keeps this
     * listener from holding the view in memory.
     */
    private static class CurrencyKeyPreImeListener implements KeyPreImeListener {
        private final WeakReference<STextInputView> textViewRef;

        public CurrencyKeyPreImeListener(STextInputView inputView) {
            textViewRef = new WeakReference<>(inputView);
        }

        @Override
        public void onKeyPreIme(int keyCode, KeyEvent event) {
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                STextInputView inputView = textViewRef.get();
                inputView.clearFocus();
            }
        }

    }

    /**
     * Enter, back or the IME Done action clear focus and hide the keyboard, and returning true
     * consumes the event. Any other action returns false so the default handling still runs.
     */
    private static class EditorActionListener implements TextView.OnEditorActionListener {

        private final WeakReference<STextInputView> textViewRef;

        public EditorActionListener(STextInputView textView) {
            textViewRef = new WeakReference<>(textView);
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                    || (actionId == EditorInfo.IME_ACTION_DONE)) {
                STextInputView inputView = textViewRef.get();
                inputView.clearFocus();
                Utils.hideKeyboard(inputView.getContext(), inputView);
                return true;
            }
            return false;
        }
    }

    /**
     * Each switch removes the active watcher before setText and attaches the other one after it.
     * Because of this order, neither conversion runs a watcher, so the stored value is not
     * rewritten. On gaining focus the currency text becomes a bare number for editing. On losing
     * focus the number is formatted again.
     */
    private static class CurrencyFocusChangeListener implements OnFocusChangeListener {
        private final WeakReference<STextInputView> textViewRef;

        public CurrencyFocusChangeListener(STextInputView textView) {
            textViewRef = new WeakReference<>(textView);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            STextInputView textView = textViewRef.get();
            if (hasFocus) {
                textView.removeTextChangedListener(textView.currencyFormatter);

                final String value =
                        Utils.getBigDecimalFromCurrency(textView.getText().toString());
                textView.setText(value);

                textView.addTextChangedListener(textView.textValueChangeListener);
            } else {
                textView.removeTextChangedListener(textView.textValueChangeListener);

                final String value =
                        Utils.convertBigDecimalToCurrency(textView.getText().toString());
                textView.setText(value);

                textView.addTextChangedListener(textView.currencyFormatter);
            }
        }
    }

    /**
     * Attached while a currency field is unfocused. It stores the number parsed out of the
     * displayed currency text rather than the text itself.
     */
    private static class CurrencyFormatter implements TextWatcher {
        private final WeakReference<STextInputView> textViewRef;

        public CurrencyFormatter(STextInputView textView) {
            textViewRef = new WeakReference<>(textView);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //empty
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //empty
        }

        @Override
        public void afterTextChanged(Editable s) {
            STextInputView textView = textViewRef.get();
            // Edits made before any setValue are ignored, because the value object exists only
            // after setValue.
            if (textView.getValue() != null) {
                textView.getValue().setDefault(false);
                final String originString = s.toString();
                final String value = Utils.getBigDecimalFromCurrency(originString);
                textView.getValue().setTextValue(value);
                // The field counts as empty when parsing yields an empty string, even if the
                // display still shows characters.
                textView.getValue().setEmpty(StringUtils.isEmpty(value));
                textView.postOnValueChanged();
            }
        }
    }

    /**
     * Stores the raw text exactly as typed, with no parsing.
     */
    private static class TextValueChangeListener implements TextWatcher {
        private final WeakReference<STextInputView> textViewRef;

        public TextValueChangeListener(STextInputView textView) {
            textViewRef = new WeakReference<>(textView);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //empty
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //empty
        }

        @Override
        public void afterTextChanged(Editable editable) {
            STextInputView textView = textViewRef.get();
            if (textView.getValue() != null) {
                textView.getValue().setDefault(false);
                final String textValue = editable.toString();
                textView.getValue().setTextValue(textValue);
                textView.getValue().setEmpty(StringUtils.isEmpty(textValue));
                textView.postOnValueChanged();
            }
        }
    }

    /**
     * Starts as DUMMY rather than null, but onDestroyView sets it to null, which is why every use
     * checks for null.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    /**
     * Delays the value-changed callback. It is created on the thread that constructs the view.
     */
    private final Handler handler = new Handler();
    /**
     * The value that setValue stores and that the watchers then change in place.
     */
    private SValue value;
    private SValue defaultValue;
    /**
     * Result of the last validate call. It starts true so the field is not flagged before anything
     * has been checked.
     */
    private boolean isValid = true;
    /**
     * Stays null when no rule applies to the data type and no limit is set.
     */
    private Validation validation;

    public STextInputView(Context context, String themeName) {
        super(context, themeName);
    }

    /**
     * Builds the view in this order: hint, required flag, default value, input type and validation
     * chosen by data type, watchers, limits, font, frame and the optional speech button.
     */
    public static SView createView(Context context, TextInput control) {
        STextInputView textInputView = new STextInputView(context, control.getInputThemeName());

        textInputView.setControlId(control.getControlId());

        if (StringUtils.isNotBlank(control.getPlaceHolder())) {
            textInputView.setHint(control.getPlaceHolder());
        }

        textInputView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        textInputView.setRequired(control.isRequired());
        // The default is only stored here. It is not written into the text.
        if (StringUtils.isNotBlank(control.getDefaultValue())) {
            SValue sValue = new SValue();
            sValue.setTextValue(control.getDefaultValue());
            textInputView.setDefaultValue(sValue);
        }
        DataType dataType = control.getDataType();
        textInputView.setDataType(dataType);
        CompoundValidation compoundValidation = new CompoundValidation();
        // TYPE_NULL is 0, so the flags below build up from nothing.
        int inputType = InputType.TYPE_NULL;

        // Heights are scaled by the app scale, so a frame height of 40 at scale 1.5 gives a
        // minimum height of 60. MULTI_LINE is only a flag, not a class; the class is added further
        // down.
        if (control.isScrollable()) {
            textInputView.setAutoExtension(control.getAutoExtension());
            double scale = SnappiiApplication.getConfig().getScale();
            textInputView.setMaxHeight((int) (control.getMaxHeight() * scale));
            textInputView.setMinHeight((int) (control.getFrame().getHeight() * scale));
            inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            textInputView.setGravity(Gravity.LEFT | Gravity.TOP);
        }

        if (DataType.NUMBER.equals(dataType) || DataType.CURRENCY.equals(dataType)) {
            inputType = inputType | InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    | InputType.TYPE_NUMBER_FLAG_SIGNED;
        } else if (DataType.WEB_SITE.equals(dataType)) {
            inputType = inputType | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT;
            compoundValidation.add(ValidationsFactory.webAddress());
        } else if (DataType.PHONE.equals(dataType)) {
            inputType = inputType | InputType.TYPE_CLASS_PHONE;
            compoundValidation.add(ValidationsFactory.phone());
        } else if (DataType.EMAIL.equals(dataType)) {
            inputType = inputType | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            compoundValidation.add(ValidationsFactory.email());
        } else if (DataType.TEXT.equals(dataType)) {
            inputType = inputType | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        } else if (DataType.PASSWORD.equals(dataType)) {
            inputType = inputType | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        } else if (DataType.CUSTOM.equals(dataType)) {
            Instructions instructions = control.getInstructions();
            if (instructions != null && StringUtils.isNotEmpty(instructions.getValidationRegex())) {
                compoundValidation.add(ValidationsFactory.customRegex(instructions.getValidationRegex()));
            }
        }

        // Currency fields start unfocused, so the formatting watcher goes on first. The focus,
        // editor-action and pre-IME listeners keep the two watchers swapping.
        if (DataType.CURRENCY.equals(dataType)) {
            textInputView.currencyFormatter = new CurrencyFormatter(textInputView);
            textInputView.textValueChangeListener = new TextValueChangeListener(textInputView);
            textInputView.addTextChangedListener(textInputView.currencyFormatter);
            textInputView.setOnFocusChangeListener(new CurrencyFocusChangeListener(textInputView));
            textInputView.setOnEditorActionListener(new EditorActionListener(textInputView));
            textInputView.setKeyPreImeListener(new CurrencyKeyPreImeListener(textInputView));
        } else if (DataType.PHONE.equals(dataType)) {
            // The value watcher is registered before the phone formatting watcher. Digits are only
            // reduced to plain digits when a value passes through setValue.
            textInputView.addTextChangedListener(new TextValueChangeListener(textInputView));
            textInputView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        } else {
            textInputView.addTextChangedListener(new TextValueChangeListener(textInputView));
        }

        // A maxValue of 0 means no limit. For NUMBER and CURRENCY it is a numeric maximum; for
        // other types it is a character count. For example, 50 on TEXT allows 50 characters, while
        // on NUMBER it allows values up to 50.
        if (control.getMaxValue() != 0) {
            if (dataType == DataType.NUMBER || dataType == DataType.CURRENCY) {
                compoundValidation.add(ValidationsFactory.maxNumber(BigDecimal.valueOf(control.getMaxValue())));
            } else {
                compoundValidation.add(ValidationsFactory.maxChars(control.getMaxValue()));
            }
        }

        // An empty compound leaves validation null, so validate() does nothing and
        // needRequiredState ignores isValid.
        if (!compoundValidation.isEmpty()) {
            textInputView.validation = compoundValidation;
        }
        // Falls back to the text class when no class was chosen. This covers CUSTOM, unknown data
        // types and the scrollable-only case; a scrollable CUSTOM field gets MULTI_LINE plus TEXT.
        if ((inputType & InputType.TYPE_MASK_CLASS) == 0) {
            inputType = inputType | InputType.TYPE_CLASS_TEXT;
        }
        textInputView.setInputType(inputType);
        String customFontName = control.getCustomFontName();
        Typeface typeface = StylingUtils.getTypeFaceOneOf(customFontName);
        //Apply non default font family if config has own
        textInputView.setTypeface(typeface);
        textInputView.setFrame(control.getFrame());

        if (control.isShowSpeechToText()) {
            textInputView.addSpeechToTextButton();
        }

        return textInputView;
    }


    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    /**
     * Returns the stored object itself, so callers see the changes the watchers make later.
     */
    @Override
    public SValue getValue() {
        return value;
    }

    /**
     * Places the microphone at index 0 of afterTextGroup. Tapping it starts the permission check
     * before any recording.
     */
    protected void addSpeechToTextButton() {
        ImageView speechButton = new ImageView(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        speechButton.setLayoutParams(layoutParams);
        speechButton.setImageResource(R.drawable.ic_mic_black_32dp);
        speechButton.setContentDescription(Utils.getLocalString("speakButton"));
        speechButton.setClickable(true);
        speechButton.setBackgroundColor(Color.TRANSPARENT);
        speechButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        speechButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionAndStartRecord();
            }
        });
        afterTextGroup.addView(speechButton, 0);
    }

    /**
     * Finds this view's config by control id and acts only when it is a TextInput with PHONE type.
     * It then removes every non-digit, so "+1 (234) 567-890" becomes "1234567890".
     */
    private void clearPhoneNumber(SValue value) {
        Control ctrl = SnappiiApplication.getConfig().getControlById(controlId);

        if (!(ctrl instanceof TextInput)) {
            return;
        }

        if (((TextInput) ctrl).getDataType() != DataType.PHONE) {
            return;
        }

        final String text = value.getTextValue();
        value.setTextValue(text.replaceAll("\\D", ""));
    }

    @Override
    public void setValue(SValue value) {
        // Keeps the result of clone for this control id. For phone fields the digits are stripped
        // before the text is shown.
        this.value = value.clone(getControlId());
        clearPhoneNumber(this.value);

        if (this.value.isEmpty()) {
            setText("");
        } else {
            // Currency values are stored as a plain number and shown as currency text.
            if (DataType.CURRENCY.equals(getDataType())) {
                final String text = Utils.convertBigDecimalToCurrency(this.value.getTextValue());
                setText(text);
            } else {
                setText(this.value.getTextValue());
            }
        }
    }

    /**
     * Sends the value only when a listener exists and reports that it wants to receive updates.
     */
    private void notifySViewListener() {
        if (sViewListener != null) {
            if (sViewListener.wantReceive()) {
                sViewListener.onValueChanged(value);
            }
        }
    }

    private void validate() {
        if (validation != null) {
            // A status of 0 means every rule passed.
            isValid = validation.validate(getValue()).getStatus() == 0;
            InstructionsPresenter instructionsPresenter = getInstructionsPresenter();
            if (instructionsPresenter != null) {
                // The error is shown only for non-empty invalid text, so an empty field gets no
                // error message; a missing required value is handled through needRequiredState
                // instead.
                if (!isValid && getValue() != null && StringUtils.isNotEmpty(getValue().getTextValue())) {
                    instructionsPresenter.showError();
                } else {
                    instructionsPresenter.hideError();
                }
            }
            // Refreshes the view so needRequiredState picks up the new isValid.
            updateState();
        }
    }

    @Override
    protected boolean needRequiredState() {
        // Adds a failed validation to the base required-state check. Without a validation object,
        // the result is the same as the base check.
        return super.needRequiredState() || validation != null && !isValid;
    }

    /**
     * Clears every pending message on the handler first, so fast typing leads to one run 700 ms
     * after the last change. When no listener wants updates, or after onDestroyView, validation
     * runs at once and no one is notified.
     */
    public void postOnValueChanged() {
        handler.removeCallbacksAndMessages(null);
        if (sViewListener != null) {
            if (sViewListener.wantReceive()) {
                handler.postDelayed(onValueChangedRunnable, 700);
            } else {
                validate();
            }
        } else {
            validate();
        }
    }

    /**
     * Validation runs before notification, so the listener is called after isValid and the error
     * display have been updated.
     */
    private Runnable onValueChangedRunnable = new Runnable() {
        @Override
        public void run() {
            validate();
            notifySViewListener();
        }
    };

    public SValue getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(SValue defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * Marks the current value empty and sets it again, which blanks the text. A value must already
     * have been set.
     */
    public void clear() {
        SValue value = getValue();
        value.setEmpty(true);
        setValue(value);
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    public boolean isViewEnabled() {
        return super.isViewEnabled();
    }

    /**
     * Copies the enabled state into the value, so anyone reading the value sees the same state as
     * the view.
     */
    public void setViewEnabled(boolean enabled) {
        super.setViewEnabled(enabled);
        if (value != null) {
            value.setEnabled(enabled);
        }
    }

    /**
     * Copies the visibility into the value, in the same way as setViewEnabled.
     */
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
        if (value != null) {
            value.setVisible(visible);
        }
    }

    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    private DataType dataType;

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }

    /**
     * The host context must be an RxPermissionDispatcherActivity. A permission missing from the
     * manifest shows a toast. A granted permission opens the dialog. A denial shows the rationale
     * only when the system says it should be shown.
     */
    private void checkPermissionAndStartRecord() {
        RxPermissionDispatcher permissionDispatcher =
                new RxPermissionDispatcher((RxPermissionDispatcherActivity) getContext());
        permissionDispatcher
                .requestPermissionResultEach(Manifest.permission.RECORD_AUDIO)
                .subscribe(new Action1<PermissionResult>() {
                    @Override
                    public void call(PermissionResult permissionResult) {
                        if (!permissionResult.isContainsInManifest()) {
                            Toast.makeText(getContext(), R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (permissionResult.isGranted()) {
                            startSpeechToText();
                        } else {
                            if (RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) getContext(), Manifest.permission.RECORD_AUDIO)) {
                                doShowRationale();
                            }
                        }
                    }
                });
    }

    /**
     * Labels come from local strings, with English text as the fallback. This view is passed in as
     * the SpeechListener, so results come back through onSuccess and onError.
     */
    private void startSpeechToText() {
        String saveButtonLabel = Utils.getLocalString("speechStopButton", "Stop");
        SpeechToTextDialogFragment s2tDialog = SpeechToTextDialogFragment.newInstance(Utils.getLocalString("speechTitle", "Say something"),
                saveButtonLabel, this);
        s2tDialog.show(((Activity) getContext()).getFragmentManager(), s2tDialog.getClass().getName());
    }

    /**
     * The explanation dialog offers a button that opens settings, plus a cancel button.
     */
    private void doShowRationale() {
        PermissionDialog.Builder.withContext(getContext())
                .setMessage("Microphone permission is needed for speech to text")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build()
                .showExplanation();
    }

    /**
     * Blank results are ignored. The text is inserted at the selection start, and then the whole
     * field text becomes the value, reusing the current one or making a new one for this control
     * id. User input is reported and the usual delayed validation is scheduled.
     */
    @Override
    public void onSuccess(String matches) {
        if (StringUtils.isNotBlank(matches)) {
            int curSelectionIndex = editText.getSelectionStart();
            editText.getText().insert(curSelectionIndex, matches);
            String newValue = editText.getText().toString();
            SValue value;
            if (this.value != null) {
                value = this.value;
            } else {
                value = new SValue(getControlId());
            }
            value.setDefault(false);
            value.setTextValue(newValue);
            value.setEmpty(StringUtils.isEmpty(newValue));
            setValue(value);
            listener.onUserInput();
            postOnValueChanged();
        }
    }

    @Override
    public void onError(String errorMessage) {
        // A null message shows nothing.
        if (null != errorMessage) {
            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Removes any pending callback so it cannot run after the view is gone. Later changes then
     * validate at once, because sViewListener is null.
     */
    @Override
    public void onDestroyView() {
        handler.removeCallbacksAndMessages(null);
        sViewListener = null;
        listener = null;
    }
}
