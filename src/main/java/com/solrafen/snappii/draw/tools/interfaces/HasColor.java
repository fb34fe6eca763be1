package com.solrafen.snappii.draw.tools.interfaces;

public interface HasColor {

    void setColor(int color);

    int getColor();
}
