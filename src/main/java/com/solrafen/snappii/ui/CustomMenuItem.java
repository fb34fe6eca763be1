package com.solrafen.snappii.ui;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class CustomMenuItem {
    public String title;
    public Drawable icon;
    public Runnable action;
    public List<CustomMenuItem> subMenu = new ArrayList<>();

    public CustomMenuItem() {
    }

    public CustomMenuItem(String title, Runnable action) {
        this.title = title;
        this.action = action;
    }
}
