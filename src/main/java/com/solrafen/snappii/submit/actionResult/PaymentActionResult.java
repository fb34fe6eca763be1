/*
 * Payment action result whose fixed answers say later actions fail on error and errors are never
 * recoverable.
 */
package com.solrafen.snappii.submit.actionResult;

public class PaymentActionResult extends ActionResult {

    @Override
    public boolean failNextOnError() {
        return true;
    }

    /**
     * Any non-null payment result makes SyncFormSubmit.submit mark the record finished without
     * trimming its actions.
     */
    @Override
    public boolean isRecoverableAfterError() {
        // payment action errors are never recoverable
        return false;
    }
}
