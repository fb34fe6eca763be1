/*
 * Adds the product row behind a button to a shopping-cart data source, but only when the signed-in
 * user does not already have that row in the cart. execute() first checks for a data source item,
 * then either shows a login prompt or starts an asynchronous select. A new cart row is written
 * only when that select returns zero matches. userId, productDSId and productPK are captured once
 * in the constructor and shared by the duplicate-check query and the inserted values, so both
 * always describe the same user and product.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.AddToCartButton;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.ui.fragments.LoginFragment;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SAddToCartClickListener implements Executor {
	private Context context;
	private AddToCartButton control;
    private DatasourceItem datasourceItem;
	
	private String userId;
	private String productDSId;
	private String productPK;


	public SAddToCartClickListener(Context context, AddToCartButton control, DatasourceItem datasourceItem) {
		this.context = context;
		this.control = control;
        this.datasourceItem = datasourceItem;
		// Captured once here and read later by both the cart query and the inserted row.
		userId = String.valueOf(SnappiiApplication.getInstance().getUserInfo().getID());
		// execute() ignores a missing item, so the constructor must tolerate it too
		if (datasourceItem != null) {
			productDSId = String.valueOf(datasourceItem.getDataSourceId());
			productPK = datasourceItem.getPrimaryKey();
		}
	}
	
    @Override
    public void execute() {
        if(datasourceItem == null) 
            return;
        
		if (!userIsAuthorized()) {
			showNeedToLoginDialog();
		} else {
            checkItemsInCart();
		}
        
	}
	
	private boolean userIsAuthorized() {
		// Compares by reference against the EMPTY_USER sentinel, so any other user object counts
		// as logged in.
		return SnappiiApplication.getInstance().getUserInfo() != UserLoginInfo.EMPTY_USER;
	}
	
	private void showNeedToLoginDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(Utils.getLocalString("warning", "Warning"));
		builder.setMessage(Utils.getLocalString("loginAlertText", "Log in to your account to complete this action"));
		builder.setPositiveButton(Utils.getLocalString("loginButton", "Login"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showLoginForm();
			}
		}).setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).setCancelable(false).show();
	}
	
	private void showLoginForm() {
		// The cast requires the listener to be built with an Activity context; the transaction is
		// only used by the LoginFragment fallback.
		FragmentTransaction ft = ((Activity) context).getFragmentManager().beginTransaction();
		Config config = SnappiiApplication.getConfig();
		// A configured login form is pushed through the form manager; with a blank id the built-in
		// login dialog is shown instead.
		if (StringUtils.isNotBlank(config.getDefaultLoginFormId())) {
			SFormValue fv = new SFormValue(config.getDefaultLoginFormId());
			SnappiiApplication.getFormManager().pushForm(fv);
		} else {
            new LoginFragment().show(ft, "user_info_fragment");
		}
	}
	
    private void checkItemsInCart() {
        final SelectDataQuery query = composeItemInCartQuery();

        DataSourceManager.getInstance().select(query, new AsyncHandler<DataSourceSelectResult>() {

            @Override
            public void onSuccess(DataSourceSelectResult result) {
                // An existing matching row means the item is already in the cart, so nothing is
                // added and no message is shown; select errors are only logged.
                if(result.getTotal() == 0) {
                    addToShoppingCart();
                }
            }

            @Override
            public void onError(Exception e) {
                Timber.e(e);
            }
        });

    }

    private SelectDataQuery composeItemInCartQuery() {
        SelectDataQuery query = new SelectDataQuery();
        // The same data source id -2 is passed to add() in addToShoppingCart, so both must be
        // changed together.
        query.setDataSourceId(-2);

        DataSource ds = SnappiiApplication.getConfig().getDataSourceById(query.getDataSourceId());

        // Every condition is joined with AND, so a row matches only when user id, product data
        // source id and primary key all agree.
        if(ds != null) {
            List<WhereItem> whereItems = new ArrayList<>();

            DataField userField = ds.getFieldById("snappii_userid");
            whereItems.add(new WhereItem(userField, AdvancedSearchCondition.EQUALS, userId, "AND"));

            DataField refDSField = ds.getFieldById("referenceDataSource");
            whereItems.add(new WhereItem(refDSField, AdvancedSearchCondition.EQUALS, productDSId, "AND"));

            DataField refPKField = ds.getFieldById("referenceRowPrimaryKey");
            whereItems.add(new WhereItem(refPKField, AdvancedSearchCondition.EQUALS, productPK, "AND"));


            query.setWhereItems(whereItems);

        }

        return query;
    }

    private void addToShoppingCart() {
        try {
            Map<String, String> values = composeShoppingCartValues();
            // add() is called directly on this thread and its result is checked synchronously; the
            // toast appears only on success, and any exception is logged.
            if(DataSourceManager.getInstance().add(-2, values).isSuccess()) {
                Toast.makeText(context, Utils.getLocalString("addToCartMessage", "This item will be added to your shopping cart."), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Timber.e(e, "on addToShoppingCart");
        }
    }

	private Map<String, String> composeShoppingCartValues() {
        Map<String, String> values = new HashMap<>();

        values.put("snappii_userid", userId);
        values.put("referenceDataSource", productDSId);
        values.put("referenceRowPrimaryKey", productPK);
        // A new cart row always starts with quantity 1.
        values.put("quantity", "1");

        Map<String, SValue> productValues = datasourceItem.getValues();

        // Mapped values are put after the fixed keys, so a mapping that targets one of them, such
        // as quantity, overwrites it. A product field that is absent writes an empty string rather
        // than leaving the cart column out.
        for(AddToCartButton.ShoppingCartMappingItem item : this.control.getShoppingCartMapping()) {
            String fieldId = item.productsFieldId;
            if(productValues.containsKey(fieldId)) {
                values.put(item.shoppingCartFieldId, productValues.get(fieldId).toString());
            } else {
                values.put(item.shoppingCartFieldId, "");
            }
        }

        return values;
	}

}
