/*
 * A composite text input: a vertical LinearLayout whose first child is a horizontal row holding a
 * leading FrameLayout, an AutoCompleteTextView that fills the remaining width, and a trailing
 * group with a history drop-down button. An instructions view can be added below that row. An
 * InputTheme supplies the background drawable, the scaled padding, the font size and the text
 * colour. Besides the Android enabled flag, the view keeps its own "view enabled" and "required"
 * flags and turns them into custom drawable states, which the row's background and the inner
 * field's text colour react to. Edits coming from the keyboard are reported to a UserInputListener
 * through a wrapped InputConnection. With auto extension on, the view sizes itself to the text
 * height, clamped between optional minimum and maximum heights.
 */
package com.solrafen.snappii.ui.view;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.themes.InputTheme;
import com.solrafen.snappii.config.themes.InputThemeBackgroundFactory;
import com.solrafen.snappii.interfaces.HasInputHistory;
import com.solrafen.snappii.ui.SnappiiContext;
import com.solrafen.snappii.ui.adapters.FilteredItemsAdapterBase;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SEditTextView extends LinearLayout implements HasInputHistory, SCanBeChanged {
    /**
     * The inner field. Most public setters below pass straight through to it.
     */
    protected AutoCompleteTextViewWithWrapper editText;
    protected boolean required;
    protected String controlId;
    protected UserInputListener listener;
    protected SnappiiFrame frame;
    protected FrameLayout beforeTextGroup;
    protected ViewGroup afterTextGroup;
    protected LinearLayout inputContainer;
    /**
     * Y position of the last ACTION_DOWN, used to work out the drag direction on later moves.
     */
    private float InnerScrollYPos;
    private View historyButton;
    private FilteredItemsAdapterBase historyAdapter;
    private InstructionsPresenter instructionsPresenter;
    private Drawable backgroundDrawable;
    private boolean showBackground = true;
    /**
     * A custom enabled flag kept apart from View.isEnabled(). It drives the ENABLE_VIEW state and
     * is passed down to the children.
     */
    private boolean isViewEnabled = true;
    private boolean isHistoryEnabled = false;
    /**
     * When true, both onMeasure methods size the view from the text's natural height instead of
     * the given height spec.
     */
    private boolean autoExtension = false;
    /**
     * A value of 0 means no cap. Only read when autoExtension is on.
     */
    private int maxHeight = 0;
    private int minHeight = 0;

    public SEditTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);

        // Load attributes
        final TypedArray a = context.obtainStyledAttributes(
                attrs, new int[]{
                        android.R.attr.textSize,
                        android.R.attr.text,
                        android.R.attr.hint,
                        android.R.attr.maxLines,
                        android.R.attr.lines

                }
        );

        try {
            // The indices match positions in the attribute array above: 0 textSize, 1 text, 2
            // hint, 3 maxLines, 4 lines.
            String hint = a.getString(2);
            String text = a.getString(1);
            // Falls back to 12 px when textSize is absent. This runs after init(), so an XML text
            // size replaces the theme size that init applied.
            int textSize = a.getDimensionPixelSize(0, 12);
            int maxLines = a.getInteger(3, 1);
            int lines = a.getInteger(4, 1);

            editText.setText(text);
            editText.setHint(hint);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            editText.setMaxLines(maxLines);
            // Only a maxLines of exactly 1, which is also the default, switches the field to
            // single-line mode.
            editText.setSingleLine(maxLines == 1);
            editText.setLines(lines);


        } finally {
            a.recycle();
        }
    }

    public SEditTextView(final Context context, String inputThemeName) {
        super(context);
        // The theme must be resolved before init(), because init reads it for the background, font
        // and padding. An unknown name leaves it null, and init then uses the default theme.
        inputTheme = SnappiiApplication.getAppTheme().getInputThemeByName(inputThemeName);
        init(context);
    }

    /*sections for initialization making layout of  SEditTextView*/
    protected void init(Context context) {
        // On KitKat and lower the whole view is drawn with a software layer.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        setPadding(0, 0, 0, 0);
        setOrientation(VERTICAL);

        inputContainer = new LinearLayout(context);
        inputContainer.setOrientation(HORIZONTAL);

        // The outer view takes focus only when no descendant wants it.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        beforeTextGroup = new FrameLayout(context);
        LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0);
        beforeTextGroup.setLayoutParams(params);
        beforeTextGroup.setPadding(0, 0, 0, 0);
        beforeTextGroup.setFocusable(false);

        inputContainer.addView(beforeTextGroup);

        editText = new AutoCompleteTextViewWithWrapper(context);
        // A weight of 1 against the zero weights of the two side groups lets the field take all
        // the width left between them.
        editText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setPadding(0, 0, 0, 0);
        // A tap on the field is forwarded to the outer view's performClick, so a listener set on
        // SEditTextView still fires.
        editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                performClick();
            }
        });
        // AutoCompleteTextView treats a threshold of 0 or less as 1, so suggestions appear after
        // one character.
        editText.setThreshold(0);
        setCursorColor();

        inputContainer.addView(editText);

        // This local shadows the field of the same name until the assignment below. The history
        // button is added to this same object.
        LinearLayout afterTextGroup = new LinearLayout(context);
        afterTextGroup.setOrientation(HORIZONTAL);
        afterTextGroup.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT, 0f));
        afterTextGroup.setPadding(0, 0, 0, 0);
        afterTextGroup.setFocusable(false);
        this.afterTextGroup = afterTextGroup;

        inputContainer.addView(this.afterTextGroup);

        ImageButton button = new ImageButton(context);
        button.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The button stays hidden until updateHistoryView finds history items to show.
        button.setVisibility(GONE);
        button.setImageResource(R.drawable.ic_arrow_drop_down_black_32dp);
        button.setContentDescription(Utils.getLocalString("historyButton"));
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(0, 0, 0, 0);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.showDropDown();
            }
        });
        this.historyButton = button;

        // The button must not take focus, so tapping it leaves focus and the keyboard on the
        // field.
        historyButton.setFocusable(false);
        historyButton.setFocusableInTouchMode(false);
        afterTextGroup.addView(button);

        if (inputTheme == null) {
            inputTheme = SnappiiApplication.getAppTheme().getInputThemeByName("defaultInputTheme");
        }
        // Theme padding is multiplied by this scale and truncated. For example, a left padding of
        // 7 with a scale of 1.5 gives 10 px.
        double scale = SnappiiApplication.getConfig().getScale();
        backgroundDrawable = InputThemeBackgroundFactory.getDrawable(scale, inputTheme, getResources());
        // In the layout editor the theme font, colours and listeners are skipped, and only the
        // background is applied.
        if (!isInEditMode()) {
            fontSize = inputTheme.getFont().getSize();
            updateTextSize();
            editText.setTypeface(StylingUtils.getAppTypeFace());
            editText.setPadding((int) (inputTheme.getPadding().getLeft() * scale), (int) (inputTheme.getPadding().getTop() * scale),
                    (int) (inputTheme.getPadding().getRight() * scale), (int) (inputTheme.getPadding().getBottom() * scale));
            // ColorStateList picks the first row that matches. The Android-disabled state and the
            // absence of the custom view-enabled state both give the disabled colour. Only an
            // enabled field that carries the view-enabled state gets the theme colour.
            final int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_enabled},
                    new int[]{-R.attr.state_view_enabled},
                    new int[]{android.R.attr.state_enabled}
            };
            int disabledColor = getResources().getColor(R.color.disabled_input_border_color);
            final int[] colors = new int[]{
                    disabledColor,
                    disabledColor,
                    inputTheme.getFont().getColor().getValue()
            };
            ColorStateList myList = new ColorStateList(states, colors);
            editText.setTextColor(myList);
            editText.setHintTextColor(disabledColor);

            // Called here mainly to refresh the drawable state once the theme is applied.
            setRequired(false);

            editText.addTextChangedListener(new EditTextChangedListener(this));
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Returning false leaves every editor action to the default handling.
                    return false;
                }
            });
        }

        inputContainer.setBackground(backgroundDrawable);
        inputContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        addView(inputContainer);
        // The row takes its drawable state from this view, so the required and view-enabled states
        // reach the themed background. It also adds its children's states, such as focus from the
        // field.
        inputContainer.setDuplicateParentStateEnabled(true);
        inputContainer.setAddStatesFromChildren(true);
        setVerticalScrollBarEnabled(true);
        setWillNotDraw(false);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The font size is recomputed only when the SnappiiContext reports an orientation change.
        // Other configuration changes keep the current size.
        if (((SnappiiContext) getContext()).isOrientationChanged()) {
            updateTextSize();
        }
    }

    private void updateTextSize() {
        // Shadows the field: the theme size is converted by the context into the pixel size
        // actually applied.
        float fontSize = ((SnappiiContext) getContext()).getFontSize(this.fontSize);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        ViewParent parent = getParent();
        if (parent != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    InnerScrollYPos = ev.getY();
                    // If the field can scroll in either direction, the parent is told not to steal
                    // the gesture.
                    if (editText.canScrollVertically(-1) || editText.canScrollVertically(1))
                        parent.requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A positive distance means the finger moved down, which scrolls the text
                    // toward its top. For example, a down at y=100 and a move to y=130 gives +30;
                    // if the text is already at the top, the parent gets the gesture back.
                    float scrollDistance = ev.getY() - InnerScrollYPos;
                    if (scrollDistance > 0 && !editText.canScrollVertically(-1) ||
                            scrollDistance < 0 && !editText.canScrollVertically(1))
                        parent.requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    // Resets the cursor drawable resource through reflection; failures are ignored
    private void setCursorColor() {
        try {
            Field cursorDrawableField = TextView.class.getDeclaredField("mCursorDrawableRes");
            cursorDrawableField.setAccessible(true);
            cursorDrawableField.set(editText, 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * Calls the listener before each keyboard edit, deletion or key event, then forwards the call
     * unchanged.
     */
    private class EditTextInputConnection extends InputConnectionWrapper {

        public EditTextInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            if (listener != null) {
                listener.onUserInput();
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            if (listener != null) {
                listener.onUserInput();
            }
            return super.setComposingText(text, newCursorPosition);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            if (listener != null) {
                listener.onUserInput();
            }
            return super.commitText(text, newCursorPosition);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            if (listener != null) {
                listener.onUserInput();
            }
            return super.sendKeyEvent(event);
        }

    }

    @SuppressLint("AppCompatCustomView")
    protected class AutoCompleteTextViewWithWrapper extends AutoCompleteTextView implements PopupMenu.OnMenuItemClickListener, View.OnLongClickListener {

        /**
         * Starts from the Android enabled flag. From then on it changes only through the
         * setEnabled override below.
         */
        private boolean viewEnabled = isEnabled();
        /**
         * The focusability the caller asked for. It is combined with viewEnabled to get the
         * focusability actually applied.
         */
        private boolean viewFocusable = isFocusable();

        private KeyPreImeListener keyPreImeListener;
        private PopupMenu popupMenu;

        public AutoCompleteTextViewWithWrapper(Context context) {
            super(context);
            popupMenu = new PopupMenu(getContext(), this);
            popupMenu.getMenuInflater().inflate(R.menu.disabled_input_popup_menu, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(this);
            setOnLongClickListener(this);
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            if (keyPreImeListener != null) {
                keyPreImeListener.onKeyPreIme(keyCode, event);
            }
            return super.onKeyPreIme(keyCode, event);
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
            InputConnection ic = super.onCreateInputConnection(editorInfo);
            if (ic != null) {
                // The wrapper is built as non-mutable, and a null connection is passed through as
                // null.
                ic = new EditTextInputConnection(ic, false);
            }
            return ic;
        }

        @Override
        protected int[] onCreateDrawableState(int extraSpace) {
            // Reserves one extra slot for the custom view-enabled state merged in below.
            final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
            if (viewEnabled) {
                mergeDrawableStates(drawableState, CustomViewStates.ENABLE_VIEW_STATE_SET);
            }
            return drawableState;
        }

        public void setKeyPreImeListener(KeyPreImeListener keyPreImeListener) {
            this.keyPreImeListener = keyPreImeListener;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // When the field is not clickable, it drops touches entirely. The outer setClickable
            // always makes it non-clickable, so from then on the field receives no touches.
            if (isClickable()) {
                return super.dispatchTouchEvent(event);
            }
            // if we are not clickable do not dispatch click action
            return false;
        }

        @Override
        public void setFocusable(boolean focusable) {
            viewFocusable = focusable;
            setViewFocusable(viewFocusable);
        }

        /**
         * Passing true also turns on focus in touch mode. Passing false goes to View.setFocusable,
         * which also clears focus in touch mode.
         */
        public void setViewFocusable(boolean focusable) {
            if (focusable) {
                setFocusableInTouchMode(true);
            }
            super.setFocusable(focusable);
        }

        @Override
        public void setEnabled(boolean enabled) {
            viewEnabled = enabled;
            // The field is focusable only while it is both view-enabled and requested focusable.
            setViewFocusable(viewEnabled && viewFocusable);
            refreshDrawableState();
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Copies the whole text, not a selection, as a plain-text clip labelled "copiedText".
            if (item.getItemId() == R.id.copy_item) {
                String copiedText = getText().toString();

                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("copiedText", copiedText);
                clipboard.setPrimaryClip(clip);
                return true;
            }
            return false;
        }

        @Override
        public boolean onLongClick(View v) {
            // The copy popup appears only when the field is view-disabled. Returning false
            // otherwise leaves the normal long-click text selection in place.
            if (!viewEnabled) {
                popupMenu.show();
                return true;
            }
            return false;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            // With auto extension on, any defined height spec is replaced by an exact height: the
            // outer view's height minus these margins minus 1. For example, 200 px with 8 px of
            // margins gives 191. An UNSPECIFIED spec, like the one the outer onMeasure passes,
            // keeps the field's natural height.
            heightMeasureSpec = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && autoExtension
                    ? MeasureSpec.makeMeasureSpec(SEditTextView.this.getHeight() - getVerticalMargins() - 1, MeasureSpec.EXACTLY) : heightMeasureSpec;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        public int getVerticalMargins() {
            // Assumes the field sits in a LinearLayout, which holds for the row built in init.
            return ((LinearLayout.LayoutParams) getLayoutParams()).topMargin + ((LinearLayout.LayoutParams) getLayoutParams()).bottomMargin;
        }
    }

    protected interface KeyPreImeListener {
        /**
         * Called before the IME sees the key. The framework's own pre-IME handling still runs
         * afterwards.
         */
        void onKeyPreIme(int keyCode, KeyEvent event);
    }

    private InputTheme inputTheme;
    private int fontSize = 0;
    /*end section for initialization making layout of  SEditTextView*/

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
        // Refreshing lets the required state appear or disappear at once.
        refreshDrawableState();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Acts only on a real change. It applies the flag to this view and to every descendant,
        // including the inner field, whose override changes only its view-enabled state.
        if (isEnabled() != enabled) {
            super.setEnabled(enabled);
            dispatchSetEnabled(enabled);
            refreshDrawableState();
        }
    }

    public void setViewEnabled(boolean enabled) {
        // Leaves this view's Android enabled flag alone, but still calls setEnabled on every
        // descendant.
        if (isViewEnabled() != enabled) {
            isViewEnabled = enabled;
            dispatchSetEnabled(enabled);
            refreshDrawableState();
        }
    }

    public boolean isViewEnabled() {
        return isViewEnabled;
    }

    protected final void dispatchSetEnabled(boolean enabled) {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            dispatchSetEnabled(child, enabled);
        }
    }

    /**
     * Depth-first: the view itself first, then each nested child of any ViewGroup.
     */
    protected final void dispatchSetEnabled(View child, boolean enabled) {
        child.setEnabled(enabled);
        if (child instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) child;
            for (int i = 0; i < group.getChildCount(); i++) {
                final View nestedChild = group.getChildAt(i);
                dispatchSetEnabled(nestedChild, enabled);
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Clears any pending animation before the visibility changes.
        setAnimation(null);
        // Hides the soft keyboard only when this view is being hidden while the field holds focus.
        if (visibility != VISIBLE && editText.hasFocus()) {
            Utils.hideKeyboard(getContext(), editText);
        }
        super.setVisibility(visibility);
    }

    protected boolean needRequiredState() {
        // Whitespace-only text counts as blank. For example, a required field holding "  " still
        // shows the required state, while a disabled or view-disabled one never does.
        return isRequired() && StringUtils.isBlank(editText.getText()) && isEnabled() && isViewEnabled();
    }

    private void updateHistoryView() {
        // The button is shown only when history is enabled, an adapter is set and its unfiltered
        // items are not empty. Any open drop-down is dismissed in every case.
        if (isHistoryEnabled && historyAdapter != null && !historyAdapter.getNonFilteredItems().isEmpty()) {
            historyButton.setVisibility(VISIBLE);
        } else {
            historyButton.setVisibility(GONE);
        }
        editText.dismissDropDown();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Reserves two extra slots for the required and view-enabled states.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        if (needRequiredState()) {
            mergeDrawableStates(drawableState, CustomViewStates.REQUIRED_STATE_SET);
        }
        if (isViewEnabled()) {
            mergeDrawableStates(drawableState, CustomViewStates.ENABLE_VIEW_STATE_SET);
        }
        return drawableState;
    }

    protected void updateState() {
        // Because the row duplicates this view's state, refreshing it recomputes needRequiredState
        // against the current text.
        inputContainer.refreshDrawableState();
    }

    public void setAutoExtension(boolean autoExtension) {
        this.autoExtension = autoExtension;
        if (autoExtension) {
            // WRAP_CONTENT lets the unconstrained measure in onMeasure return the text's natural
            // height. Turning the option off does not restore the old height.
            editText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    public void setMaxHeight(int height) {
        this.maxHeight = height;
    }

    public void setMinHeight(int height) {
        this.minHeight = height;
    }

    /*pure proxy methods*/
    public void setHint(CharSequence hint) {
        editText.setHint(hint);
    }

    public void setTextSize(int unit, float size) {
        editText.setTextSize(unit, size);
    }

    public void setInputType(int type) {
        editText.setInputType(type);
    }

    public int getInputType() {
        return editText.getInputType();
    }

    public void setTypeface(Typeface face) {
        editText.setTypeface(face);
    }

    public void setTypeface(Typeface tf, int style) {
        editText.setTypeface(tf, style);
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }

    public void setTextColor(int color) {
        editText.setTextColor(color);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }

    public Editable getText() {
        return editText.getText();
    }

    public void setSingleLine() {
        editText.setSingleLine();
    }

    public void setImeOptions(int imeOptions) {
        editText.setImeOptions(imeOptions);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener l) {
        editText.setOnEditorActionListener(l);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        editText.setOnFocusChangeListener(l);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
    }

    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        editText.setFocusable(focusable);
    }

    public void setCursorVisible(boolean cursorVisible) {
        editText.setCursorVisible(cursorVisible);
    }

    @Override
    public void setLongClickable(boolean longClickable) {
        super.setLongClickable(longClickable);
        editText.setLongClickable(longClickable);
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        // The field is made non-clickable whatever the argument.
        editText.setClickable(false);
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        super.setFocusableInTouchMode(focusableInTouchMode);
        editText.setFocusableInTouchMode(focusableInTouchMode);
    }

    @Override
    public void setHistoryEnabled(boolean isEnabled) {
        isHistoryEnabled = isEnabled;
        // The adapter is attached only while history is enabled. Disabling history hides the
        // button but leaves the adapter attached.
        if (isHistoryEnabled && historyAdapter != null) {
            editText.setAdapter(historyAdapter);
        }
        updateHistoryView();
    }

    @Override
    public boolean isHistoryEnabled() {
        return isHistoryEnabled;
    }

    @Override
    public void setHistoryAdapter(FilteredItemsAdapterBase adapter) {
        historyAdapter = adapter;
        if (isHistoryEnabled) {
            editText.setAdapter(historyAdapter);
        }
        updateHistoryView();
    }

    @Override
    public List<String> getHistoryItems() {
        // Returns a new list of all unfiltered items, or an empty list when there is no adapter.
        List<String> result = new ArrayList<>();
        if (historyAdapter != null) {
            result.addAll(historyAdapter.getNonFilteredItems());
        }
        return result;
    }

    @Override
    public void addHistoryItem(String item) {
        if (historyAdapter != null) {
            // New items go to position 0, so the newest item comes first. Setting the adapter
            // again re-attaches it and updates the button's visibility.
            historyAdapter.add(0, item);
            historyAdapter.notifyDataSetInvalidated();
            setHistoryAdapter(historyAdapter);
        }
    }

    @Override
    public void removeHistoryItem(int position) {
        // Only positions below the current count are removed. The button visibility is updated
        // either way.
        if (historyAdapter != null && historyAdapter.getCount() > position) {
            historyAdapter.remove(historyAdapter.getItem(position));
        }
        updateHistoryView();
    }

    @Override
    public String getCurrentValue() {
        return getText().toString();
    }

    @Override
    public void setGravity(int gravity) {
        editText.setGravity(gravity);
    }

    @Override
    public int getGravity() {
        return editText.getGravity();
    }

    protected void setShowBackground(boolean showBackground) {
        if (this.showBackground != showBackground) {
            this.showBackground = showBackground;
            // The themed drawable is kept, so switching the background back on restores it without
            // rebuilding it.
            Drawable background = this.showBackground ? backgroundDrawable : null;
            inputContainer.setBackground(background);
        }
    }

    public void removeTextChangedListener(TextWatcher watcher) {
        editText.removeTextChangedListener(watcher);
    }

    public void setKeyPreImeListener(KeyPreImeListener keyPreImeListener) {
        editText.setKeyPreImeListener(keyPreImeListener);
    }

    public void setKeyListener(KeyListener keyListener) {
        editText.setKeyListener(keyListener);
    }

    public void setSelection(int position) {
        editText.setSelection(position);
    }

    @ViewDebug.ExportedProperty(category = "text")
    public int getSelectionStart() {
        return editText.getSelectionStart();
    }

    @ViewDebug.ExportedProperty(category = "text")
    public int getSelectionEnd() {
        return editText.getSelectionEnd();
    }

    /*end pure proxy methods*/
    public void setInstructionsPresenter(InstructionsPresenter presenter) {
        instructionsPresenter = presenter;
        // The presenter's view is appended below the input row, and its error starts hidden.
        addView(instructionsPresenter.getView());
        instructionsPresenter.hideError();
    }

    protected InstructionsPresenter getInstructionsPresenter() {
        return instructionsPresenter;
    }

    private static class EditTextChangedListener implements TextWatcher {
        /**
         * The text watcher holds the outer view only weakly, so the watcher alone does not keep it
         * reachable.
         */
        private final WeakReference<SEditTextView> textViewRef;

        public EditTextChangedListener(SEditTextView textView) {
            textViewRef = new WeakReference<>(textView);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            SEditTextView textView = textViewRef.get();
            // Text changes matter only while the background is shown, because the required state
            // shows up only through that background.
            if (textView.showBackground) {
                textView.updateState();
                textView.invalidate();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (autoExtension) {
            // A height spec of 0 is UNSPECIFIED, so the field reports its natural height for the
            // current width.
            measureChild(editText, widthMeasureSpec, 0);
            int boxHeight = editText.getMeasuredHeight() + editText.getVerticalMargins();
            // Clamps the result. For example, a natural 300 px with maxHeight 240 gives 240, and
            // 40 px with minHeight 56 gives 56. The minimum is not checked when the maximum
            // already applied.
            if (boxHeight > maxHeight && maxHeight > 0) {
                boxHeight = maxHeight;
            } else if (boxHeight < minHeight) {
                boxHeight = minHeight;
            }
            // Writes the height into this view's own layout params as well, so the parent lays it
            // out at the same size.
            getLayoutParams().height = boxHeight;
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(boxHeight, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        // Stored for EditTextInputConnection, which notifies it on each keyboard edit.
        this.listener = listener;
    }

}
