/*
 * A title and value pair for a field's choices; toString returns the title so list widgets display
 * it, and the copy constructor copies both fields.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import java.io.Serializable;

class Option implements Serializable {
    private static final long serialVersionUID = -3150921574013250042L;

    public Option(String title, String value) {
        this.title = title;
        this.value = value;
    }

    public Option(Option option) {
        this.title = option.title;
        this.value = option.value;
    }

    public String title;
    public String value;

    @Override
    public String toString() {
        return title;
    }
}
