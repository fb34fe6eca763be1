package com.solrafen.snappii.values;

/**
 * A counter's number and, when it was read from a data source row, that row's primary key.
 */
public class SCountValue extends SNumericValue {

    private static final long serialVersionUID = 5418409251127356018L;

    private String dsItemPrimaryKey;

    public SCountValue() {
        super();
    }

    protected final void copyTo(SCountValue dst) {
        super.copyTo(dst);
        dst.dsItemPrimaryKey = dsItemPrimaryKey;
    }

    @Override
    public SCountValue clone(String controlId) {
        SCountValue dst = new SCountValue();
        copyTo(dst);
        dst.setControlId(controlId);
        return dst;
    }

    public String getDsItemPrimaryKey() {
        return dsItemPrimaryKey;
    }

    public void setDSItemPrimaryKey(String dsItemPrimaryKey) {
        this.dsItemPrimaryKey = dsItemPrimaryKey;
    }
}
