/*
 * Turns a tap on a list row into an address answer for the form that opened the list. It first
 * runs the base tap handling, which loads the item's detail. It then copies the row's Line1,
 * Line2, City, State, Country and Zip raw values into an address value keyed by the control's id.
 * It hands that value to the form manager's popForm.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.advanced.list.view.AdvancedControlView;
import com.solrafen.snappii.values.SAddressInputValue;
import com.solrafen.snappii.values.SFormValue;

public class AddressListPresenter extends AdvancedListPresenterImpl {

    public AddressListPresenter(final AdvancedControl control, DatasourceItem parentDatasourceItem, DataSourceDataProvider dataProvider, DataLoader loader, NewSnappiiRequestor requestor, DataSourceInteractor dataSourceInteractor, AdvancedControlView view) {
        super(control, parentDatasourceItem, dataProvider, loader, requestor, dataSourceInteractor, view);
    }

    @Override
    public void onItemClick(int position) {
        // Runs the base click first, so the detail-loading request is still started before the
        // form is popped.
        super.onItemClick(position);
        DatasourceItem item = getDataProvider().getItem(position);
        String controlId = getControl().getControlId();
        final SAddressInputValue value = new SAddressInputValue(controlId);
        SAddressInputValue.Address addressObj = new SAddressInputValue.Address();
        // Raw values are read by fixed column names. A column the row lacks gives whatever the
        // raw-value map returns for a missing key.
        addressObj
                .setline1(item.getRawValues().get("Line1"))
                .setline2(item.getRawValues().get("Line2"))
                .setCity(item.getRawValues().get("City"))
                .setState(item.getRawValues().get("State"))
                .setCountry(item.getRawValues().get("Country"))
                .setZip(item.getRawValues().get("Zip"));
        value.setAddress(addressObj);
        // The form value and the address value share the control id, so the receiving form can
        // match the answer to this control.
        SFormValue formValue = new SFormValue(controlId);
        formValue.addControlValue(value);
        SnappiiApplication.getFormManager().popForm(formValue, true);
    }
}
