package com.solrafen.snappii.interfaces;

public interface HasDefaultValueByFormula {
    String getDefaultValue();
}
