/*
 * Serializable holder of a FormAction list that is created once and never replaced; callers add to
 * what getList returns, and serialising it needs every FormAction in it to be serializable too.
 */
package com.solrafen.snappii.database;

import com.solrafen.snappii.config.FormAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The form actions of a submit task.
 */
public class Actions implements Serializable {
    private static final long serialVersionUID = -3140296526356146185L;

    private final List<FormAction> list = new ArrayList<>();

    public List<FormAction> getList() {
        return list;
    }
}
