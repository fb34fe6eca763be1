/*
 * Shows a single-choice dialog of the four map types with the current one preselected. It then
 * stores the picked type and applies it both to the live map and to the listener. The mapType
 * field is the shared state: it seeds the preselection and is updated on each pick, so the next
 * dialog opens on the last choice.
 */
package com.solrafen.snappii.ui.listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.solrafen.snappii.interfaces.GoogleMapListener;
import com.solrafen.snappii.utils.Utils;

/**
 * Lets the user pick the map type (normal, satellite, hybrid, terrain) and applies it to the map.
 */
public class MapViewChangeListener implements View.OnClickListener {
    /**
     * The order must match the titles array in onClick, because the dialog's index picks the type
     * from this array.
     */
    private static final int[] MAP_TYPES = {
            GoogleMap.MAP_TYPE_NORMAL,
            GoogleMap.MAP_TYPE_SATELLITE,
            GoogleMap.MAP_TYPE_HYBRID,
            GoogleMap.MAP_TYPE_TERRAIN
    };

    private int mapType;
    private final GoogleMapListener mapListener;

    public MapViewChangeListener(int mapType, GoogleMapListener mapListener) {
        this.mapType = mapType;
        this.mapListener = mapListener;
    }

    @Override
    public void onClick(View v) {
        String[] titles = {
                Utils.getLocalString("mapTypeNormal", "Normal"),
                Utils.getLocalString("mapTypeSatellite", "Satellite"),
                Utils.getLocalString("mapTypeHybrid", "Hybrid"),
                Utils.getLocalString("mapTypeTerrain", "Terrain")
        };
        // Stays 0 when mapType matches no entry, so Normal is preselected; for MAP_TYPE_HYBRID the
        // loop gives 2.
        int checked = 0;
        for (int i = 0; i < MAP_TYPES.length; i++) {
            if (MAP_TYPES[i] == mapType) {
                checked = i;
            }
        }
        new AlertDialog.Builder(v.getContext())
                .setSingleChoiceItems(titles, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        applyMapType(MAP_TYPES[which]);
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .show();
    }

    /**
     * When the listener has no map yet, only the listener is told the new type.
     */
    private void applyMapType(int type) {
        mapType = type;
        GoogleMap googleMap = mapListener.getGoogleMap();
        if (googleMap != null) {
            googleMap.setMapType(type);
        }
        mapListener.setGoogleMapType(type);
    }
}
