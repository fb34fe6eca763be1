/*
 * Builds a shopping-cart toolbar on top of the generic list toolbar. It adds Checkout and Clear
 * buttons and a subtotal label and price. The constructor derives the base toolbar's feature flags
 * from the AdvancedControl, stores its collaborators, then runs init. init looks up the extra
 * views in the supplied toolbar view and styles the subtotal texts. The mode overrides set
 * Checkout's visibility from the state callback. Checkout and Clear clicks go to the
 * ShoppingCartActionListener, and other clicks go to the base class.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;

import java.math.BigDecimal;

public class ShoppingCartToolBarView extends ToolbarView {

    /**
     * Supplies isShowPay, which decides whether Checkout appears in normal mode.
     */
    private ShoppingCartStateCallback stateCallback;
    private ShoppingCartActionListener actionListener;
    private final View toolbarView;


    private SystemButton toolbarClearButton;

    private SystemButton toolbarPayButton;

    private TextView subtotalLabel;
    private TextView subtotalPrice;

    private AdvancedControl control;

    /**
     * Read once in init from the payment settings and put before every subtotal.
     */
    private String currencySymbol;

    public ShoppingCartToolBarView(AdvancedControl control, View toolbarView, ShoppingCartStateCallback stateCallback, ShoppingCartActionListener actionListener, String defaultTitleValue) {
        super(toolbarView, stateCallback, actionListener,
                control.isShowRefreshButton(),
                control.isShowSimpleSearch(),
                control.isSearchable() && control.isShowAdvancedSearchButton(),
                control.isSortable() && !control.isAlwaysApplyServerSortOptions(),
                defaultTitleValue, control.getControlId());

        // These fields are assigned before init, because init reads control and toolbarView.
        this.control = control;

        this.toolbarView = toolbarView;
        this.actionListener = actionListener;
        this.stateCallback = stateCallback;
        init();
    }


    private void init() {
        final Config config = SnappiiApplication.getConfig();
        final Typeface typeFace = StylingUtils.getTypeFaceOneOf(control.getCustomFontName());
        final int style = StylingUtils.getStyleByName(control.getCustomFontStyle());
        // The size is the configured base text size times the config scale, applied in pixels. For
        // example, 14 × 1.5 gives 21 px.
        final float textSize = (float) (config.getInitTextSize() * config.getScale());

        toolbarPayButton = (SystemButton) toolbarView.findViewById(R.id.payToolbarButton);
        toolbarPayButton.setText(Utils.getLocalString("checkoutLabel", "Checkout"));
        toolbarPayButton.setOnClickListener(this);

        toolbarClearButton = (SystemButton) toolbarView.findViewById(R.id.clearToolbarButton);
        toolbarClearButton.setText(Utils.getLocalString("clearButton", "Clear"));
        toolbarClearButton.setOnClickListener(this);

        subtotalLabel = (TextView) toolbarView.findViewById(R.id.subtotalPriceLabel);
        // The localized label gets a colon, so the default shows "Subtotal:".
        subtotalLabel.setText(Utils.getLocalString("subtotalLabel", "Subtotal").concat(":"));
        subtotalLabel.setTypeface(typeFace, style);
        subtotalLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        subtotalPrice = (TextView) toolbarView.findViewById(R.id.subtotalPrice);
        subtotalPrice.setTypeface(typeFace, style);
        subtotalPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        currencySymbol = SnappiiApplication.getConfig().getPaymentSettings().getCurrencySymbol();

    }

    @Override
    protected void applyNormalMode() {
        super.applyNormalMode();
        // In normal mode the callback decides whether Checkout shows, so the cart can hide it.
        toolbarSetPayVisible(stateCallback.isShowPay());
        toolbarSetClearVisible(false);
    }

    @Override
    protected void applyEditMode() {
        super.applyEditMode();
        toolbarSetClearVisible(true);
        // Checkout is hidden while the list is in edit mode.
        toolbarSetPayVisible(false);
    }

    @Override
    protected void applyNoItemsMode() {
        super.applyNoItemsMode();
        // Checkout is hidden when the cart has no items.
        toolbarSetPayVisible(false);
    }

    private void toolbarSetPayVisible(boolean visible) {
        toolbarPayButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    private void toolbarSetClearVisible(boolean visible) {
        toolbarClearButton.setVisibility(View.GONE);
    }


    public void setSubtotalPrice(BigDecimal amount) {
        // The result is the currency symbol followed by the text that
        // Utils.getCurrencyFromBigDecimal gives for the amount.
        subtotalPrice.setText(currencySymbol.concat(Utils.getCurrencyFromBigDecimal(amount)));
    }


    @Override
    public void onClick(View v) {
        // Clicks are matched by view id. Anything other than Checkout or Clear falls through to
        // the base toolbar's handling.
        switch (v.getId()) {
            case R.id.payToolbarButton:
                actionListener.onPay();
                break;

            case R.id.clearToolbarButton:
                actionListener.onClear();
                break;
            default:
                super.onClick(v);
        }
    }

    public interface ShoppingCartStateCallback extends StateCallback {

        public boolean isShowPay();
    }

    public interface ShoppingCartActionListener extends ActionListener {

        public void onClear();

        public void onPay();
    }
}
