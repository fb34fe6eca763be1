/*
 * Builds the settings screen from a layout, labels each widget with localized strings and applies
 * each change at once. The location switch writes to the app preferences and restarts the location
 * provider. The distance-units radio group writes to the location provider's current strategy.
 * Nothing is saved on exit, and the result is set up front.
 */
package com.solrafen.snappii.ui.activities.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.location.LocationProvider;
import com.solrafen.snappii.preferences.AppPrefs;
import com.solrafen.snappii.utils.Utils;

/**
 * The app's settings: whether the app follows the device's location and the units of distances. A caller's extras
 * (the callbacks of the JavaScript API) come back in the result.
 */
public class SettingsActivity extends AppCompatActivity {
    private static final String KILOMETERS = "Kilometers";
    private static final String MILES = "Miles";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this check returns true, the activity sets up nothing further.
        if (Utils.checkConfigAndGoodbye(this)) {
            return;
        }
        setContentView(R.layout.settings_layout);
        setTitle(Utils.getLocalString("settingsButton", "Settings"));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The result is set once at creation, so the caller gets RESULT_OK with its own extras
        // back however the screen is closed.
        setResult(RESULT_OK, new Intent().putExtras(getIntent()));

        final AppPrefs appPrefs = SnappiiApplication.getInstance().getAppModule().getAppPrefsProvider().getAppPrefs();

        CompoundButton useCurrentLocation = (CompoundButton) findViewById(R.id.settings_use_current_location);
        useCurrentLocation.setText(Utils.getLocalString("useCurrentLocationSetting", "Use current location"));
        useCurrentLocation.setChecked(appPrefs.getUseCurrentLocation());
        useCurrentLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appPrefs.setUseCurrentLocation(isChecked);
                // The provider is re-initialised with the updated preference so that it follows
                // the switch at once; the application context outlives this activity.
                LocationProvider.init(getApplicationContext(), appPrefs);
            }
        });

        ((TextView) findViewById(R.id.settings_distance_units_label))
                .setText(Utils.getLocalString("distanceUnitsSetting", "Distance units"));
        ((RadioButton) findViewById(R.id.settings_kilometers)).setText(Utils.getLocalString("kilometersOption", "Kilometers"));
        ((RadioButton) findViewById(R.id.settings_miles)).setText(Utils.getLocalString("milesOption", "Miles"));
        RadioGroup distanceUnits = (RadioGroup) findViewById(R.id.settings_distance_units);
        // Any stored value other than "Miles", null included, shows Kilometers as checked.
        distanceUnits.check(MILES.equals(LocationProvider.getStrategy().getDistanceUnits())
                ? R.id.settings_miles : R.id.settings_kilometers);
        distanceUnits.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The group holds only the two buttons, so any id but the miles button stores
                // Kilometers.
                LocationProvider.getStrategy().setDistanceUnits(checkedId == R.id.settings_miles ? MILES : KILOMETERS);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes the screen as back does.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
