package com.solrafen.snappii.draw.tools.interfaces;

public interface Revertable {

    void undo();

    void redo();

    boolean reverted();
}
