/*
 * Mapping entry that adds to DataMapping a submit flag and a submit-side field ID. They start as
 * false and null and are filled by TableSelectionControl from "needSubmit" and
 * "submitDataSourceField".
 */
package com.solrafen.snappii.config.controls;

public class TableSelectionDataMapping extends DataMapping {

    private static final long serialVersionUID = -5520855175583682675L;
    private boolean isSubmit;
    private String submitFieldId;


    public boolean isSubmit() {
        return isSubmit;
    }

    public void setSubmit(boolean isSubmit) {
        this.isSubmit = isSubmit;
    }

    public String getSubmitFieldId() {
        return submitFieldId;
    }

    public void setSubmitFieldId(String submitFieldId) {
        this.submitFieldId = submitFieldId;
    }



}
