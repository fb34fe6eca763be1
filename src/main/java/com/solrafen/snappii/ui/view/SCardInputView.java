/*
 * Builds a card-input control from an inflated layout with a header, a card number, a brand image,
 * a progress bar and a select button, and leaves value storage and click handling to a
 * CardInputPresenter. The constructor registers the view with the presenter, createView then sets
 * the control id and frame, and init must run before any setter that touches child views, because
 * those fields are only assigned there. getValue and setValue go through the presenter, and
 * setValue also notifies the SViewListener. Setters such as setCardNumber, setCardBrand and
 * changeProgressbarVisibility update the display and return this for chaining.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SCardInputValue;

public class SCardInputView extends LinearLayout implements View.OnClickListener, SCanBeCleared,
        SView<SCardInputValue> {
    private String controlId;

    private TextView headerTextView;
    private TextView cardNumberTextView;
    private ImageView cardBrandImageView;
    private ProgressBar loadingProgressBar;
    private SystemButton selectButton;

    private SnappiiFrame frame;
    /**
     * Starts as SViewListener.DUMMY rather than null, so setValue can call wantReceive before any
     * real listener is attached.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;

    public enum CardViewMode {
        VALUE_LOADING,
        VALUE_SELECTED,
        NO_VALUE
    }

    /**
     * Only stored and returned through getMode and setMode; nothing in this class changes the
     * display based on it.
     */
    private CardViewMode mode = CardViewMode.VALUE_LOADING;

    private CardInputPresenter presenter;

    public SCardInputView(Context context, CardInputPresenter presenter) {
        super(context);
        this.presenter = presenter;
        // The presenter receives this view before init has inflated the children, so any presenter
        // call into a display setter before init would find null child fields.
        this.presenter.setView(this);
    }

    public SCardInputView init(final Control control) {
        // Inflating with attachToRoot true puts the layout's children directly under this
        // LinearLayout, which is what lets the findViewById calls below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.card_input_layout, this, true);

        this.setOrientation(LinearLayout.VERTICAL);

        // getDimension returns pixels as a float, and the int cast truncates it; the same margin
        // is used on all four sides.
        this.setPadding((int) getResources().getDimension(R.dimen.cardinput_margin),
                (int) getResources().getDimension(R.dimen.cardinput_margin),
                (int) getResources().getDimension(R.dimen.cardinput_margin),
                (int) getResources().getDimension(R.dimen.cardinput_margin));

        headerTextView = (TextView) findViewById(R.id.header_text);
        cardNumberTextView = (TextView) findViewById(R.id.card_number_text);
        cardBrandImageView = (ImageView) findViewById(R.id.card_brand_image);
        loadingProgressBar = (ProgressBar) findViewById(R.id.loading_bar);
        RelativeLayout cardLayout = (RelativeLayout) findViewById(R.id.card_layout);
        cardLayout.setBackgroundColor(getResources().getColor(android.R.color.white));

        selectButton = (SystemButton) findViewById(R.id.select_card_btn);
        selectButton.setOnClickListener(this);

        Config config = SnappiiApplication.getConfig();

        Typeface typeFace = StylingUtils.getTypeFaceOneOf(control.getCustomFontName());
        int fontStyle = StylingUtils.getStyleByName(control.getCustomFontStyle());
        // The size is in pixels because it is applied with COMPLEX_UNIT_PX below; an initial text
        // size of 16 with a scale of 1.5 gives 24 px.
        float fontSize = (float) (config.getInitTextSize() * config.getScale());

        headerTextView.setTypeface(typeFace, fontStyle);
        headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        cardNumberTextView.setTypeface(typeFace, fontStyle);
        cardNumberTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        return this;
    }

    public static SCardInputView createView(Context context, CardInput cardInput,
                                            CardInputPresenter presenter) {
        SCardInputView cardInputView = new SCardInputView(context, presenter);
        cardInputView.setControlId(cardInput.getControlId());
        cardInputView.setFrame(cardInput.getFrame());

        cardInputView.setFocusable(false);

        return cardInputView;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public SCardInputValue getValue() {
        return presenter.getValue();
    }

    @Override
    public void setValue(final SCardInputValue value) {
        // The presenter stores the value, and the listener is then told about the same object only
        // if wantReceive returns true.
        if (presenter != null) presenter.setValue(value);
        if (sViewListener.wantReceive()) sViewListener.onValueChanged(value);
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(final SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    @Override
    public boolean isViewEnabled() {
        return this.isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        this.setEnabled(enabled);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public void clear() {
        // Clearing builds a value holding only the control id and routes it through setValue, so
        // the presenter and the listener both see the cleared state.
        setValue(new SCardInputValue(controlId));
    }

    public SCardInputView setHeader(String headerText) {
        headerTextView.setText(headerText);
        return this;
    }

    @Override
    public void setBackgroundColor(int color) {
        // Any colour set on this view keeps its RGB but has its alpha scaled to 15 percent; an
        // opaque colour's alpha of 255 becomes round(38.25) = 38.
        int transparentColor = adjustAlpha(color, 0.15f);
        super.setBackgroundColor(transparentColor);
    }

    public int adjustAlpha(int color, float factor) {
        // The alpha is multiplied and rounded, while red, green and blue pass through unchanged.
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    public SCardInputView setSelectButtonName(String text) {
        selectButton.setText(text);
        return this;
    }


    public SCardInputView setCardNumber(String cardNumber) {
        cardNumberTextView.setText(cardNumber);
        return this;
    }

    // Supported: American Express Discover JCB Diners Club Visa MasterCard
    public SCardInputView setCardBrand(String cardBrand) {
        // Matching is exact and case-sensitive, and any other string falls to card_unknown; a null
        // brand throws a NullPointerException, because a switch on a String does.
        switch (cardBrand) {
            case "Visa":
                cardBrandImageView.setImageResource(R.drawable.card_visa);
                break;
            case "MasterCard":
                cardBrandImageView.setImageResource(R.drawable.card_mastercard);
                break;
            case "American Express":
                cardBrandImageView.setImageResource(R.drawable.card_american_express);
                break;
            case "Discover":
                cardBrandImageView.setImageResource(R.drawable.card_discover);
                break;
            case "JCB":
                cardBrandImageView.setImageResource(R.drawable.card_jcb);
                break;
            case "Diners Club":
                cardBrandImageView.setImageResource(R.drawable.card_diners_club);
                break;
            default:
                cardBrandImageView.setImageResource(R.drawable.card_unknown);
                break;
        }
        return this;
    }

    public CardViewMode getMode() {
        return mode;
    }

    public SCardInputView setMode(CardViewMode mode) {
        this.mode = mode;
        return this;
    }

    public SCardInputView changeProgressbarVisibility(boolean isVisible) {

        // True shows only the progress bar, and false hides it and shows the card number, the
        // button and the brand image, so the two groups never show together.
        loadingProgressBar.setVisibility(isVisible ? VISIBLE : GONE);
        cardNumberTextView.setVisibility(isVisible ? GONE : VISIBLE);
        selectButton.setVisibility(isVisible ? GONE : VISIBLE);
        cardBrandImageView.setVisibility(!isVisible ? VISIBLE : GONE);

        return this;
    }

    @Override
    public void onClick(View v) {

        // Only selectButton registers this listener (in init), so each click here is a
        // select-button press passed on to the presenter.
        if (presenter != null) {
            presenter.listInputClick();
        }
    }
}
