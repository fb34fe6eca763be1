// Stand-in for Google Maps' OnMapReadyCallback: handed the map once its view is there.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
