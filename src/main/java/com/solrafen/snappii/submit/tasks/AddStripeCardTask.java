/*
 * Adds a payment card to the form's datasource. sendCardToStripe goes to addCardToStripe, which
 * may first register the card with Stripe through the base class command. The datasource write
 * then runs unless that step recorded a failed result. The outcome goes into acResult, is passed
 * to setActionResult, and is mirrored by setSuccessfullyFinished.
 */
package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.values.SFormValue;

import java.util.Map;

public class AddStripeCardTask extends SendToStripeTask {
    private ActionResult acResult = new ActionResult();

    public AddStripeCardTask(Config config, FormAction formAction, SFormValue formValue) {
        super(config, formAction, formValue);
    }

    @Override
    void sendCardToStripe() {
        addCardToStripe();
    }

    private void addCardToStripe() {
        boolean isLiveMode = config.getPaymentSettings().isLiveMode();

        // Stripe is called only for a card that has no id yet and is marked to be remembered; in
        // every other case the flow goes straight to the datasource write.
        if (stripeCard.getCardId().isEmpty() && stripeCard.isRememberCard()) {
            performAddCardCommand(isLiveMode);
        }
        if (getResult() == null || getResult().isSuccess()) {
            addCardToDatasource();
        }
    }

    private void addCardToDatasource() {
        Map<String, String> datasourceValues = getDatasourceValues();

        try {
            // A false result and a thrown exception both end as a failure with the same message.
            boolean result = DataSourceManager.getInstance().add(-6, datasourceValues).isSuccess();
            if (!result) {
                acResult.setResult("Add card error");
            }
            acResult.setSuccess(result);
            setSuccessfullyFinished(result);
        } catch (Exception e) {
            acResult.setResult("Add card error");
            acResult.setSuccess(false);
            setSuccessfullyFinished(false);
        }

        setActionResult(acResult);
    }
}
