/*
 * Sets up a payment form on top of UniversalFormControl. From JSON it reads whether to submit the
 * parent form, the payment source type and, when the source is not the shopping cart, the ids of
 * the controls that supply the item id, total amount and description. The defaultForm flag is set
 * separately after construction. When it is true, the overrides force fixed payment behaviour:
 * submit and clear buttons and messages are shown, payment labels are localized, and the form
 * closes after submit. clearUserCards removes the data of the source with id -6, except on the
 * default form.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.utils.Utils;

public class PaymentControl extends UniversalFormControl {
    /**
     * JSON keys read by parseFromJson. A missing key leaves its field at the default set below.
     */
    private final String SUBMIT_PARENT_FORM = "submitParentForm";
    private final String ITEM_ID_CONTROL = "itemIdCtrlId";
    private final String TOTAL_AMOUNT_CONTROL = "totalAmountCtrlId";
    private final String ITEM_DESC_CONTROL = "descriptionControlId";
    private boolean submitParentForm = false;
    private String itemIdControl = "";
    private String totalAmountControl = "";
    private String descriptionControl = "";
    private String paymentSourceType;
    private boolean defaultForm = false;

    public PaymentControl() {
    }

    public PaymentControl(JsonObject obj) {
        parseFromJson(obj);
    }

    /**
     * Passes the button to the superclass constructor first, then applies the JSON settings.
     */
    public PaymentControl(SnappiiButton button, JsonObject obj) {
        super(button);
        parseFromJson(obj);
    }

    /**
     * submitParentForm becomes true only when the key holds 1, and any other number makes it
     * false. The source type is always set, falling back to "shoppingCart" through PaymentSource.
     * For that type the three control ids are not read and stay empty strings.
     */
    private void parseFromJson(JsonObject obj) {
        if (obj.has(SUBMIT_PARENT_FORM)) {
            this.submitParentForm = obj.get(SUBMIT_PARENT_FORM).getAsInt() == 1;
        }
        this.paymentSourceType = PaymentSource.parseFromJson(obj);
        if (!paymentSourceType.equals("shoppingCart")) {
            if (obj.has(ITEM_ID_CONTROL)) {
                this.itemIdControl = obj.get(ITEM_ID_CONTROL).getAsString();
            }
            if (obj.has(TOTAL_AMOUNT_CONTROL)) {
                this.totalAmountControl = obj.get(TOTAL_AMOUNT_CONTROL).getAsString();
            }
            if (obj.has(ITEM_DESC_CONTROL)) {
                this.descriptionControl = obj.get(ITEM_DESC_CONTROL).getAsString();
            }
        }
    }

    public String getPaymentSourceType() {
        return paymentSourceType;
    }

    public String getItemIdField() {
        return itemIdControl;
    }

    public String getTotalAmountField() {
        return totalAmountControl;
    }

    public String getDescriptionField() {
        return descriptionControl;
    }

    public boolean isSubmitParentForm() {
        return submitParentForm;
    }

    /**
     * Returns early on the default form. Otherwise it builds a remove query with only the data
     * source id set and hands it to the manager with null as the second argument. Nothing happens
     * if the config has no source with id -6.
     */
    public void clearUserCards() {
        if (isDefaultForm()) {
            return;
        }
        int dataSourceId = -6;
        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(dataSourceId);
        if (dataSource != null) {
            RemoveDataQuery query = new RemoveDataQuery();
            query.setDataSourceId(dataSource.getId());
            DataSourceManager.getInstance().remove(query, null);
        }
    }

    public boolean isDefaultForm() {
        return defaultForm;
    }

    public void setDefaultForm(boolean defaultForm) {
        this.defaultForm = defaultForm;
    }

    @Override
    public boolean isShowSubmitButton() {
        // Each override below returns the default-form value when defaultForm is true and
        // otherwise defers to the superclass, so a non-default form behaves like its parent.
        return isDefaultForm() || super.isShowSubmitButton();
    }

    @Override
    public boolean isShowClearButton() {
        return isDefaultForm() || super.isShowClearButton();
    }

    @Override
    public String getSubmitButtonLabel() {
        return isDefaultForm() ? Utils.getLocalString(SnappiiApplication.getContext(), "paymentButtonLabel", R.string.paymentButtonLabel) : super.getSubmitButtonLabel();
    }

    @Override
    public String getSuccessfulSubmitMessage() {
        return isDefaultForm() ? Utils.getLocalString(SnappiiApplication.getContext(), "paymentSuccessful", R.string.paymentSuccessful) :
                super.getSuccessfulSubmitMessage();
    }

    @Override
    public UniversalForm.ActionAfterSubmit getActionAfterSubmit() {
        return isDefaultForm() ? UniversalForm.ActionAfterSubmit.CLOSE : super.getActionAfterSubmit();
    }

    @Override
    public boolean isShowMessages() {
        return isDefaultForm() || super.isShowMessages();
    }

    @Override
    public String getSubmitStartedMessage() {
        // Unlike the labels above, this lookup takes no context and supplies a literal fallback
        // text.
        return isDefaultForm() ?
                Utils.getLocalString("paymentProcessingMessage", "Payment processing...") :
                super.getSubmitStartedMessage();
    }
}
