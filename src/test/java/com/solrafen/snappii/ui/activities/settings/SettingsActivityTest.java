package com.solrafen.snappii.ui.activities.settings;

import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.SnappiiApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Settings, opened from the side menu: the distance units and the use of the device's location. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void sideMenuOpensSettingsWhichChangeTheAppsUnitsAndLocationUse() {
        SettingsActivity settings = AppRunner.openSettings(AppRunner.start());

        ((RadioButton) settings.findViewById(R.id.settings_miles)).setChecked(true);
        // Checking the radio button is enough to change the app's units; there is no save step.
        assertEquals("Miles", SnappiiApplication.getInstance().getDistanceUnits());
        ((RadioButton) settings.findViewById(R.id.settings_kilometers)).setChecked(true);
        assertEquals("Kilometers", SnappiiApplication.getInstance().getDistanceUnits());

        CompoundButton useLocation = (CompoundButton) settings.findViewById(R.id.settings_use_current_location);
        // The switch is flipped from its current state, so the preference changes whatever its
        // starting value.
        boolean wanted = !useLocation.isChecked();
        useLocation.setChecked(wanted);
        // Read back from the stored prefs, which shows the switch writes through at once.
        assertEquals(wanted, SnappiiApplication.getInstance().getAppModule().getAppPrefsProvider().getAppPrefs()
                .getUseCurrentLocation());
    }
}
