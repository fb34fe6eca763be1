/*
 * A payment button that stays disabled while the current user's shopping cart has nothing to buy.
 * On init it registers for invalidation of the cart data source and runs a count query, and each
 * invalidation reruns that query. The query result sets a cart-empty flag. setEnabled and
 * setDisabled combine that flag with the requested enabled state, so either one can turn the
 * button off.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.PaymentControl;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceInvalidateListener;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SImageValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class SPaymentControlView extends SCustomButtonView<SImageValue, PaymentControl>
        implements DataSourceInvalidateListener {

    private final String TAG = SPaymentControlView.class.getSimpleName();

    private boolean shoppingCartEmpty;
    private boolean enabled;

    public SPaymentControlView(Context context, PaymentControl control) {
        super(context, control);
    }

    @Override
    protected void init() {
        super.init();
        // Captures the current enabled state before the first query, so the combined rule starts
        // from the view's existing setting.
        enabled = isEnabled();

        // -2 is the user purchases (shopping cart) data source
        DataSourceManager.getInstance().registerInvalidateListener(this, -2);
        refreshShoppingCartEmpty();
    }

    private void refreshShoppingCartEmpty() {
        PaymentControl control = getControl();
        // Only controls whose payment source type is shoppingCart run the check. For any other
        // type the cart-empty flag stays false, and only the enabled flag decides.
        if (control != null && control.getPaymentSourceType().equals("shoppingCart")) {
            DataSourceManager.getInstance().select(composeCartHasItemsToBuyQuery(),
                    new AsyncHandler<DataSourceSelectResult>() {
                        @Override
                        public void onSuccess(DataSourceSelectResult result) {
                            // A total of 0 means there are no qualifying cart rows, which disables
                            // the button. Errors are only logged and leave the previous state in
                            // place.
                            setDisabled(result.getTotal() == 0);
                        }

                        @Override
                        public void onError(Exception e) {
                            Timber.e(e);
                        }
                    }
            );
        }
    }

    /**
     * Filters the cart data source for rows owned by the current user whose quantity and price are
     * both above zero, with the conditions joined by AND. If the data source is missing from the
     * config, a bare query with no source id is returned.
     */
    private SelectDataQuery composeCartHasItemsToBuyQuery() {
        SelectDataQuery query = new SelectDataQuery();

        DataSource dataSource = SnappiiApplication.getConfig()
                .getDataSourceById(-2);
        if (dataSource == null) {
            return query;
        }
        query.setDataSourceId(-2);

        List<WhereItem> whereItems = new ArrayList<>();
        DataField userIdField = dataSource.getFieldById("snappii_userid");
        whereItems.add(new WhereItem(userIdField, AdvancedSearchCondition.EQUALS,
                String.valueOf(SnappiiApplication.getInstance().getUserInfo().getID()),
                "AND")
        );

        DataField itemQuantityField = dataSource.getFieldById("quantity");
        whereItems.add(new WhereItem(itemQuantityField, AdvancedSearchCondition.GREATER,
                "0.0", "AND"));

        DataField itemPriceField = dataSource.getFieldById("price");
        whereItems.add(new WhereItem(itemPriceField, AdvancedSearchCondition.GREATER,
                "0.0", "AND"));

        query.setWhereItems(whereItems);
        return query;
    }

    @Override
    public void onDataSourceInvalidated(int dataSourceId, Reason reason, List<String> itemsId, Map<String, String> constantsWhere) {
        // Invalidation may arrive off the UI thread, so the refresh is then posted to this view
        // and starts from the UI thread. The refresh runs whatever data source id was invalidated.
        if (ViewUtils.isInUIThread()) {
            refreshShoppingCartEmpty();
        } else {
            this.post(new Runnable() {
                @Override
                public void run() {
                    refreshShoppingCartEmpty();
                }
            });
        }
    }

    /**
     * The effective state is requested-enabled AND NOT cart-empty. For example, with enabled true
     * and an empty cart the button stays disabled, and it is enabled again once a refresh finds
     * items.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        super.setEnabled(!shoppingCartEmpty && enabled);
    }

    public void setDisabled(boolean disabled) {
        this.shoppingCartEmpty = disabled;
        super.setEnabled(!shoppingCartEmpty && enabled);
    }
}
