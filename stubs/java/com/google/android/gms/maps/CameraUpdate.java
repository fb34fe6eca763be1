// Stand-in for Google Maps' CameraUpdate: a camera move, worked out against the map's current camera and size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition apply(CameraPosition current, int width, int height, float tileSize);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
