package com.solrafen.snappii.interfaces;

public interface HasDistance {
    double getDistance();
}
