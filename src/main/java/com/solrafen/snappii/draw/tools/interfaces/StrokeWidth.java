package com.solrafen.snappii.draw.tools.interfaces;

public interface StrokeWidth {

    void setStrokeWidth(float strokeWidth);

    float getStrokeWidth();
}
