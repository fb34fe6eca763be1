/*
 * Shopping cart list. It replaces the toolbar with a subtotal row that holds the standard list
 * toolbar, and puts the cart buttons into the toolbar's button container. ShoppingCartToolBarView
 * drives those buttons and calls back here to pay, to clear and to ask whether the pay button
 * shows. Both actions go to the presenter, cast to ShoppingCartPresenter.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.config.controls.ShoppingCart;
import com.solrafen.snappii.ui.view.advanced.list.presenter.ShoppingCartPresenter;

public class SShoppingCartView extends SAdvancedListView implements ShoppingCartToolBarView.ShoppingCartActionListener, ShoppingCartToolBarView.ShoppingCartStateCallback {

    public SShoppingCartView(Context context) {
        super(context);
    }

    @Override
    protected View getToolbarLayout(LayoutInflater inflater) {
        // Inflated detached; the caller attaches the returned root.
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.shopping_cart_subtotal_row, null, false);

        // With attachToRoot true, inflate returns the parent, so viewGroup is the subtotal row
        // itself and findViewById searches the whole tree, including the toolbar just added.
        ViewGroup viewGroup = (LinearLayout) inflater.inflate(R.layout.list_toolbar, root, true);
        inflater.inflate(R.layout.shopping_cart_toolbar, (ViewGroup) viewGroup.findViewById(R.id.buttonsContainer), true);

        // Stored in the base class's toolbarView field; this view serves as both action listener
        // and state callback.
        toolbarView = new ShoppingCartToolBarView(getAdvancedControl(), root, this, this, getShareButtonCustomTitle());
        return root;
    }

    public ShoppingCart getShoppingCart() {
        return (ShoppingCart) getAdvancedControl();
    }

    /**
     * The presenter must be a ShoppingCartPresenter, or this cast throws ClassCastException.
     */
    protected ShoppingCartPresenter getShoppingCartPresenter() {
        return (ShoppingCartPresenter) super.getPresenter();
    }

    @Override
    public void onPay() {
        getShoppingCartPresenter().makePayment();
    }

    @Override
    public void onClear() {
        getShoppingCartPresenter().deleteItems();
    }

    @Override
    public boolean isShowPay() {
        // Pay shows only when an adapter is set, it holds at least one item, and the cart
        // configuration enables the button; an empty cart gives false.
        return getAdapter() != null && getAdapter().getItemCount() > 0 && getShoppingCart().isShowPayButton();
    }

}
