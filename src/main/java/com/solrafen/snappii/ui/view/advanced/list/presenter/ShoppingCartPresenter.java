/*
 * Presents a shopping-cart list on top of the generic advanced list behaviour. Whenever items load
 * or one is deleted, it recomputes the cart subtotal from each item's price and quantity and
 * pushes it to the toolbar. makePayment opens the payment form configured on the control by
 * pushing a new form value onto the application's form manager.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.ShoppingCart;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.advanced.list.view.AdvancedControlView;
import com.solrafen.snappii.ui.view.advanced.list.view.ShoppingCartToolBarView;
import com.solrafen.snappii.ui.view.advanced.list.view.ToolbarViewWrapper;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.math.BigDecimal;
import java.util.List;

import timber.log.Timber;

public class ShoppingCartPresenter extends AdvancedListPresenterImpl {

    public ShoppingCartPresenter(AdvancedControl control, DatasourceItem formValue, DataSourceDataProvider datasourceValuesProvider,
                                 DataLoader datasourceValuesLoader, NewSnappiiRequestor requestor,
                                 DataSourceInteractor dataSourceInteractor, AdvancedControlView view) {
        super(control, formValue, datasourceValuesProvider, datasourceValuesLoader, requestor, dataSourceInteractor, view);
    }

    public void makePayment() {
        // The cast assumes the control given to the constructor is a ShoppingCart; any other
        // control type throws ClassCastException here.
        String paymentFormCtrlId = ((ShoppingCart) getControl()).getPaymentFormCtrlId();
        SFormValue form = new SFormValue(paymentFormCtrlId);
        SnappiiApplication.getFormManager().pushForm(form);
    }

    public void deleteItems() {
    }

    @Override
    public void onItemsLoaded(List<DatasourceItem> items) {
        // The parent's handling runs first, so the subtotal is computed from whatever the provider
        // holds once loading has been processed.
        super.onItemsLoaded(items);
        updateSubtotal();
    }

    @Override
    public void deleteItem(int position) {
        super.deleteItem(position);
        updateSubtotal();
    }

    private void updateSubtotal() {
        ToolbarViewWrapper toolbar = view.getToolbar();
        // The toolbar must be a ShoppingCartToolBarView for this presenter, otherwise this cast
        // throws.
        ShoppingCartToolBarView shoppingCartToolBarView = (ShoppingCartToolBarView) toolbar;
        BigDecimal subtotalPrice = calculateSubtotal();
        shoppingCartToolBarView.setSubtotalPrice(subtotalPrice);
    }

    /**
     * Sums price times quantity over every provider item, parsing both from their string form; for
     * example price 2.50 and quantity 3 add 7.50. Any failure, such as a missing field or a
     * non-numeric string, makes the whole subtotal zero rather than a partial sum.
     */
    private BigDecimal calculateSubtotal() {
        BigDecimal subtotal = BigDecimal.ZERO;
        try {
            DataSourceDataProvider dataProvider = getDataProvider();
            List<DatasourceItem> items = dataProvider.getItems();
            for (DatasourceItem item : items) {
                SValue priceValue = item.getValues().get("price");
                SValue quantityValue = item.getValues().get("quantity");
                BigDecimal price = new BigDecimal(priceValue.toString());
                BigDecimal quantity = new BigDecimal(quantityValue.toString());
                price = price.multiply(quantity);
                subtotal = subtotal.add(price);
            }
        } catch (Exception e) {
            Timber.d(e, "on calculateSubtotal: ");
            subtotal = BigDecimal.ZERO;
        }
        return subtotal;
    }
}
