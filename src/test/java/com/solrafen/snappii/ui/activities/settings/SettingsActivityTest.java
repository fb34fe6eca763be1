package com.solrafen.snappii.ui.activities.settings;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Settings, opened from the side menu: the distance units and the use of the device's location. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void sideMenuOpensSettingsWhichChangeTheAppsUnitsAndLocationUse() {
        TabBottomAppActivity main = AppRunner.start();
        AppRunner.views(main.getWindow().getDecorView(), NavigationView.class).get(0)
                .getMenu().performIdentifierAction(R.id.menu_settings, 0);
        Intent open = AppRunner.waitFor(() -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            return next != null && next.getComponent() != null
                    && SettingsActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
        });
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();

        ((RadioButton) settings.findViewById(R.id.settings_miles)).setChecked(true);
        assertEquals("Miles", SnappiiApplication.getInstance().getDistanceUnits());
        ((RadioButton) settings.findViewById(R.id.settings_kilometers)).setChecked(true);
        assertEquals("Kilometers", SnappiiApplication.getInstance().getDistanceUnits());

        CompoundButton useLocation = (CompoundButton) settings.findViewById(R.id.settings_use_current_location);
        boolean wanted = !useLocation.isChecked();
        useLocation.setChecked(wanted);
        assertEquals(wanted, SnappiiApplication.getInstance().getAppModule().getAppPrefsProvider().getAppPrefs()
                .getUseCurrentLocation());
    }
}
