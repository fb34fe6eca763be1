package com.solrafen.snappii.interfaces;

public interface InvalidateListener {
    void invalidated(Object reason);
}
