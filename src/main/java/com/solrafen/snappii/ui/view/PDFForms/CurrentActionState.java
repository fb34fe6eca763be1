package com.solrafen.snappii.ui.view.PDFForms;

import com.solrafen.snappii.ui.view.PDFForms.actions.MenuAction;

import java.io.Serializable;

/**
 * The field action being run, kept across a restart by its indexes: the action itself is found again
 * from them ({@code currentActionIndex} -2 means an action picked from the default actions chooser,
 * at {@code currentActionSubIndex}).
 */
class CurrentActionState implements Serializable {

    private static final long serialVersionUID = 4188316546126785104L;

    transient MenuAction currentAction;
    int currentActionIndex;
    int currentActionSubIndex;
    int pageNumber;
}
