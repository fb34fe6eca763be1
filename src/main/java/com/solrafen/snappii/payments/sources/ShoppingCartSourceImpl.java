/*
 * Builds a checkout summary from a user's shopping cart rows stored in a data source.
 * getPaymentDetails first runs a synchronous select for every row whose snappii_userid matches the
 * stored user id and drops rows flagged as deleted. It then turns each remaining row into a
 * PaymentItem through the inherited getPaymentItem helper. The items, the optional shipping
 * address and the currency settings from PaymentSettings are packed into one PaymentDetails whose
 * total is computed last. A failed or empty query yields details with no items rather than an
 * error.
 */
package com.solrafen.snappii.payments.sources;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.PaymentSettings;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.payments.PaymentDetails;
import com.solrafen.snappii.payments.PaymentItem;
import com.solrafen.snappii.values.SAddressInputValue;
import com.solrafen.snappii.values.SValue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ShoppingCartSourceImpl extends PaymentSourceImpl {

    private final String TAG = ShoppingCartSourceImpl.class.getSimpleName();

    /**
     * Data source holding the cart rows; together with userId it decides which rows getQuery
     * selects.
     */
    private int dataSourceId;
    private int userId;

    public ShoppingCartSourceImpl(PaymentSettings paymentSettings, int dataSourceId, int userId) {
        super(paymentSettings);
        this.dataSourceId = dataSourceId;
        this.userId = userId;
    }

    @Override
    public PaymentDetails getPaymentDetails(SAddressInputValue.Address shippingAddress) throws IOException, PaymentDetails.InsufficientPaymentInfoException, PaymentDetails.WrongAddressException {
        Iterable<DatasourceItem> shoppingCartItems = selectProductsInShoppingCart();
        return makePaymentDetails(shoppingCartItems, shippingAddress);
    }

    private Iterable<DatasourceItem> selectProductsInShoppingCart() {
        SelectDataQuery query = getQuery();
        // Stays null when selectSync throws, since the exception is only logged at debug level;
        // the null then flows on as an empty cart.
        DataSourceSelectResult result = null;
        try {
            result = DataSourceManager.getInstance().selectSync(query);
        } catch (Exception e) {
            Timber.d(e.getMessage());
        }

        if (result != null && result.isSuccess() && result.getItems() != null && !result.getItems().isEmpty()) {
            Iterable<DatasourceItem> iterable = result.getItems();
            if (iterable != null) {
                // skip items marked as deleted
                iterable = FluentIterable.from(iterable).filter(new Predicate<DatasourceItem>() {
                    @Override
                    public boolean apply(DatasourceItem input) {
                        return input != null && !input.isSnappiiIsDeleted();
                    }
                });
            }
            return iterable;
        }
        // Returned for a failed, null or empty result; makePaymentDetails substitutes an empty
        // list.
        return null;
    }

    private SelectDataQuery getQuery() {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dataSourceId);

        List<WhereItem> items = new ArrayList<>();
        DataField dataField = new DataField();
        dataField.setId("snappii_userid");
        items.add(new WhereItem(dataField, AdvancedSearchCondition.EQUALS, String.valueOf(userId), "AND"));
        query.setWhereItems(items);

        // An Integer.MAX_VALUE page size asks for the whole cart in one page rather than only the
        // first page.
        query.setPageSize(Integer.MAX_VALUE);
        return query;
    }

    private PaymentDetails makePaymentDetails(Iterable<DatasourceItem> shoppingCartItems, SAddressInputValue.Address shippingAddress) throws IOException, PaymentDetails.InsufficientPaymentInfoException, PaymentDetails.WrongAddressException {
        PaymentDetails paymentDetails = new PaymentDetails(paymentSettings.getCurrency(), paymentSettings.getCurrencySymbol(), paymentSettings.isLiveMode());

        // shippingAddress must be non-null here; an empty address is left unset on the details
        // instead of being stored.
        if (!shippingAddress.isEmpty()) {
            paymentDetails.setShippingAddress(shippingAddress);
        }
        List<PaymentItem> paymentItems = new ArrayList<>();
        for (DatasourceItem item : shoppingCartItems != null ? shoppingCartItems : new ArrayList<DatasourceItem>()) {
            if (item != null) {
                PaymentItem paymentItem = makePaymentItem(item);
                paymentItems.add(paymentItem);
            }
        }

        paymentDetails.setPaymentItems(paymentItems);
        // Runs after setPaymentItems so that the total covers the full item list.
        paymentDetails.calculatePaymentAmount();
        return paymentDetails;
    }

    private PaymentItem makePaymentItem(DatasourceItem item) {
        SValue idValue = DataSourceUtils.getValueFromDSByFiledId(item, "itemId");
        SValue quantity = DataSourceUtils.getValueFromDSByFiledId(item, "quantity");
        SValue price = DataSourceUtils.getValueFromDSByFiledId(item, "price");

        // Missing fields fall back to an empty id, quantity "0" and an empty price before being
        // handed to getPaymentItem.
        String itemId = idValue != null ? idValue.getTextValue() : "";
        String itemQuantity = quantity != null ? quantity.getTextValue() : "0";
        String priceValue = price != null ? price.getTextValue() : "";

        PaymentItem pi = super.getPaymentItem(itemId, priceValue, itemQuantity);
        // The line total is the item's price times its quantity. For example, a price of 2.50 and
        // a quantity of 3 give 7.50, so with the symbol "$" the description reads "ab12 (3 -
        // $7.50)". The description shows the raw quantity text.
        BigDecimal priceMultiple = pi.getPrice().multiply(new BigDecimal(pi.getQuantity()));
        return pi.setDescription(itemId + " (" + itemQuantity + " - " + paymentSettings.getCurrencySymbol() + priceMultiple + ")");
    }
}
