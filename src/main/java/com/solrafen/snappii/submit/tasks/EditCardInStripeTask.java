/*
 * Updates an existing card record after syncing the card with Stripe. sendCardToStripe leads to
 * editCardInStripe, which picks an edit or add command from the card id and remember flag. If no
 * result has been recorded yet, or the recorded one succeeded, the form's datasource record is
 * updated in place. The outcome goes into acResult and setSuccessfullyFinished.
 */
package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.values.SFormValue;

import java.util.Map;

public class EditCardInStripeTask extends SendToStripeTask {
    private ActionResult acResult = new ActionResult();

    public EditCardInStripeTask(Config config, FormAction formAction, SFormValue formValue) {
        super(config, formAction, formValue);
    }

    @Override
    void sendCardToStripe() {
        editCardInStripe();
    }

    private void editCardInStripe() {
        boolean isLiveMode = config.getPaymentSettings().isLiveMode();

        // A card with an id is edited in Stripe. One without an id is added only when marked to be
        // remembered, and otherwise no Stripe call is made.
        if (!stripeCard.getCardId().isEmpty()) {
            performEditCardCommand(isLiveMode);
        } else {
            if (stripeCard.isRememberCard()) {
                performAddCardCommand(isLiveMode);
            }
        }

        if (getResult() == null || getResult().isSuccess()) {
            editCardInDatasource();
        }
    }

    private void editCardInDatasource() {
        DatasourceItem datasourceItem = formValue.getDatasourceItem();
        Map<String, String> datasourceValues = getDatasourceValues();

        try {
            // The record is located by the data source id and primary key on the form value's
            // datasource item. If that item is null, the resulting exception is caught below and
            // reported as a failure.
            boolean result = DataSourceManager.getInstance().update(datasourceItem.getDataSourceId(), datasourceItem.getPrimaryKey(), datasourceValues).isSuccess();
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
