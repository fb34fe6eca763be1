package com.solrafen.snappii.ui.view.MultilineEntry;

import android.view.View;

/**
 * The view that lists the rows of a multiline entry.
 */
interface SubViewImpl {

    void setAdapter(ItemAdapter adapter);

    void setVisibility(int visibility);

    View getView();
}
