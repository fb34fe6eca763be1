// Stand-in for Google Maps' GoogleMapOptions: the options a MapView may be made with (none are read here).
package com.google.android.gms.maps;

public final class GoogleMapOptions {
}
