/*
 * Lazily turns an AdvancedMapControl into a button that opens its location list; the first
 * getControl call builds the button, creates and registers the list, and later calls return that
 * same button.
 */
package com.solrafen.snappii.config.controls.dynamic;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiButton;

public class AdvancedMapToListWrapper implements DynamicControl {
    private Control control;
    private final Object controlLocker = new Object();
    private AdvancedMapControl mapControl;

    public AdvancedMapToListWrapper(AdvancedMapControl mapControl) {
        this.mapControl = mapControl;

    }

    public String getControlId() {
        return "map-to-list-wrapper" + mapControl.getControlId();
    }

    @Override
    public Control getControl(Config config) {
        if (control == null) {
            synchronized (controlLocker) {
                // Checked again inside the lock so racing threads build and register the list
                // once; later Config arguments are ignored.
                if (control == null) {
                    control = initializeControl(config);
                }
            }
        }
        return control;
    }

    private Control initializeControl(Config config) {
        SnappiiButton button = new SnappiiButton();
        AdvancedMapLocationList mapLocationList = new AdvancedMapLocationList(mapControl);

        // Registered under "map-to-list" plus the map control id, so the list can be found in the
        // Config.
        config.addDynamicControl(mapLocationList.getControlId(), mapLocationList);
        button.setControl(mapLocationList);
        button.setTitle(mapControl.getListTitle());
        // Matches getControlId, e.g. "map-to-list-wrapper42" for map control id "42".
        button.setControlId("map-to-list-wrapper" + mapControl.getControlId());
        return button;
    }
}
