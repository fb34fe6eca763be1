/*
 * Puts an address list behind a plain button that opens it. getControl builds that button on the
 * first call and caches it; building it also registers the list with the Config under the list's
 * own id.
 */
package com.solrafen.snappii.config.controls.dynamic;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiButton;

public class AdvancedAddressListWrapper implements DynamicControl {

    /**
     * Lock for the double-checked build in getControl; the second null check stops two threads
     * from each building a button.
     */
    private final Object controlLocker = new Object();
    private AdvancedAddressList addressList;

    /**
     * Null until the first getControl; after that, the same button is returned and later Config
     * arguments are ignored.
     */
    private Control control;

    public AdvancedAddressListWrapper(AdvancedAddressList addressList) {
        this.addressList = addressList;
    }

    /**
     * The list's id plus "_container", e.g. "home_address_list_container"; the button takes this
     * id.
     */
    public String getControlId() {
        return addressList.getControlId() + "_container";
    }

    @Override
    public Control getControl(Config config) {
        if (control == null) {
            synchronized (controlLocker) {
                if (control == null) {
                    control = generateControls(config);
                }
            }
        }
        return control;
    }

    private Control generateControls(Config config) {
        // Registration happens only here, so the Config learns of the list only once getControl
        // has run.
        config.addDynamicControl(addressList.getControlId(), addressList);

        SnappiiButton button = new SnappiiButton();
        button.setControl(addressList);
        button.setTitle(addressList.getTitle());
        button.setControlId(getControlId());
        return button;
    }
}
