package com.solrafen.snappii.values;

import java.util.List;

/**
 * A value made of rows, each an {@link SFormValue}.
 */
public abstract class STableValueBase extends SValue {

    private static final long serialVersionUID = 7310935623785287513L;

    public STableValueBase() {
        super();
    }

    public STableValueBase(String controlId) {
        super(controlId);
    }

    protected final void copyTo(STableValueBase dst) {
        super.copyTo(dst);
    }

    public abstract List<SFormValue> getRows();

    public abstract void clear();

    public abstract void add(SFormValue row);

    public abstract void set(int idx, SFormValue row);

    public abstract void remove(int idx);

    public abstract int size();

    @Override
    public abstract boolean isEmpty();
}
