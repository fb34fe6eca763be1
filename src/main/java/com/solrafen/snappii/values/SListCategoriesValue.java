package com.solrafen.snappii.values;

public class SListCategoriesValue extends SValue {

    private static final long serialVersionUID = 2125431954379611385L;

    public SListCategoriesValue() {
        super();
    }

    public SListCategoriesValue(String controlId) {
        super(controlId);
    }

    @Override
    public SListCategoriesValue clone(String controlId) {
        SListCategoriesValue dst = new SListCategoriesValue();
        copyTo(dst);
        dst.setControlId(controlId);
        return dst;
    }
}
