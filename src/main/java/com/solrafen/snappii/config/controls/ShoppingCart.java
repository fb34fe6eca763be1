/*
 * List control for a cart: after the parent parse it pins the data source ID, and every select
 * query it filters gets a leading condition limiting rows to the current user's ID. Sorting is
 * always off and delete permission is always granted. The pay-button flag and payment form control
 * ID are only stored and returned here.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.query.SelectDataQuery;

import java.util.ArrayList;
import java.util.List;

public class ShoppingCart extends AdvancedListControl {
    private boolean showPayButton = false;
    private String paymentFormCtrlId = "";

    public ShoppingCart() {
    }

    public ShoppingCart(Control control) {
        super(control);
    }

    @Override
    public void fromJson(JsonObject jsonObject, Config config, Gson gson) {
        super.fromJson(jsonObject, config, gson);
        // the cart always reads from the cart data source
        setDataSourceId(-2);
    }

    public boolean isShowPayButton() {
        return showPayButton;
    }

    public void setShowPayButton(Boolean showPayButton) {
        this.showPayButton = showPayButton;
    }

    public String getPaymentFormCtrlId() {
        return paymentFormCtrlId;
    }

    public void setPaymentFormCtrlId(String paymentFormCtrlId) {
        this.paymentFormCtrlId = paymentFormCtrlId;
    }

    @Override
    public void assignSearchFilter(SelectDataQuery dataQuery) {
        super.assignSearchFilter(dataQuery);
        DataSource ds = SnappiiApplication.getConfig().getDataSourceById(dataQuery.getDataSourceId());
        // If no data source matches the query's ID, the query keeps only the filter the parent
        // applied.
        if (ds == null) {
            return;
        }
        // A new list puts the user-ID condition first and then appends the query's existing
        // conditions in their original order, joined with "AND".
        List<WhereItem> searchItems = new ArrayList<WhereItem>();
        DataField dataField = ds.getFieldById("snappii_userid");
        searchItems.add(new WhereItem(dataField, AdvancedSearchCondition.EQUALS, String.valueOf(SnappiiApplication.getInstance().getUserInfo().getID()), "AND"));
        searchItems.addAll(dataQuery.getWhereItems());
        dataQuery.setWhereItems(searchItems);
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    public boolean isUserHasDeletePermission() {
        return true;
    }
}
