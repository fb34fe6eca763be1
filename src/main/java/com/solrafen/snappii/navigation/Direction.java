package com.solrafen.snappii.navigation;

public enum Direction {
    FORWARD,
    BACKWARD
}
