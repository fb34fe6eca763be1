/*
 * Extends the two-state value with a loadingInProgress flag, which copyTo carries into clones
 * along with the inherited state.
 */
package com.solrafen.snappii.values;

public class SOfflineDataPreloadValue extends STwoStateValue {

    private static final long serialVersionUID = -5998007264497282090L;

    private boolean loadingInProgress;

    public SOfflineDataPreloadValue() {
    }

    public SOfflineDataPreloadValue(String controlId) {
        super(controlId);
    }

    /**
     * Not final, unlike most copyTo methods in these values, so a subclass can extend it. It
     * copies the superclass state first and then the flag.
     */
    protected void copyTo(SOfflineDataPreloadValue value) {
        super.copyTo(value);
        value.loadingInProgress = loadingInProgress;
    }

    @Override
    public SOfflineDataPreloadValue clone(String controlId) {
        SOfflineDataPreloadValue tRecValue = new SOfflineDataPreloadValue();
        copyTo(tRecValue);
        tRecValue.setControlId(controlId);
        return tRecValue;
    }

    public boolean isLoadingInProgress() {
        return loadingInProgress;
    }

    public void setLoadingInProgress(boolean loadingInProgress) {
        this.loadingInProgress = loadingInProgress;
    }


}
