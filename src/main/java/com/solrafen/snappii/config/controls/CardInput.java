/*
 * Card payment input made of child controls. parseFromJson lets the list-input base class read the
 * shared JSON, then reads the display texts and the control id of each card part. Last, it walks
 * the children and binds them to fixed datasource field names. That binding matches children
 * against the ids, so it must run after they are read. The payment field type is fixed to
 * cardNumber.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;

public class CardInput extends AbstractListInput implements HasPaymentField {

    public CardInput() {
    }

    public CardInput(Control proto) {
        super(proto);
    }

    /**
     * These strings default to empty and keep that value when the JSON lacks the key, for example
     * codeCtrlId for the CVC control.
     */
    private String placeholder = "";
    private String header = "";

    private String cardNumberCtrlId = "";
    private String expMonthCtrlId = "";
    private String expYearCtrlId = "";
    private String cvcCtrlId = "";
    private String cardholderNameCtrlId = "";
    private String rememberCardCtrlId = "";
    private String billingAddressCtrlId = "";

    @Override
    public void parseFromJson(JsonObject jsonObject, Config config, Gson gson) {
        // Runs first so that inherited state, including whatever getControls returns, is in place
        // before the binding step below.
        super.parseFromJson(jsonObject, config, gson);

        if (jsonObject.has("placeHolder")) {
            setPlaceholder(jsonObject.get("placeHolder").getAsString());
        }
        if (jsonObject.has("title")) {
            setHeader(jsonObject.get("title").getAsString());
        }
        if (jsonObject.has("cardNumberCtrlId")) {
            setCardNumberCtrlId(jsonObject.get("cardNumberCtrlId").getAsString());
        }
        if (jsonObject.has("expirationMonthCtrlId")) {
            setExpMonthCtrlId(jsonObject.get("expirationMonthCtrlId").getAsString());
        }
        if (jsonObject.has("expirationYearCtrlId")) {
            setExpYearCtrlId(jsonObject.get("expirationYearCtrlId").getAsString());
        }
        if (jsonObject.has("codeCtrlId")) {
            setCvcCtrlId(jsonObject.get("codeCtrlId").getAsString());
        }
        if (jsonObject.has("cardholderNameCtrlId")) {
            setCardholderNameCtrlId(jsonObject.get("cardholderNameCtrlId").getAsString());
        }
        if (jsonObject.has("rememberCardCtrlId")) {
            setRememberCardCtrlId(jsonObject.get("rememberCardCtrlId").getAsString());
        }

        // Called after every id has been read, because each child is matched against those ids.
        setControlsDatasourceFields();
    }

    /**
     * Binds the child card controls to their datasource fields; number, CVC and
     * remember-card controls are enabled only while no stored card id exists.
     */
    private void setControlsDatasourceFields() {
        // One Formula instance is shared by the number, CVC and remember-card controls, so all
        // three are enabled by the same condition.
        Formula formula = new Formula("IS_EMPTY(<current.StripeId>)", false);
        for (Control control : getControls()) {
            String ctrlId = control.getControlId();
            // The first match in this chain wins. The casts assume each named control has the
            // expected type: a matching child that is not a TextInput, or not a BooleanInput for
            // remember-card, throws ClassCastException.
            if (ctrlId.equals(getCardNumberCtrlId())) {
                ((TextInput) control).setFieldId(FieldId.fromString("Number"));
                ((TextInput) control).setEnablingFormula(formula);
            } else if (ctrlId.equals(getExpMonthCtrlId())) {
                ((TextInput) control).setFieldId(FieldId.fromString("ExpMonth"));
            } else if (ctrlId.equals(getExpYearCtrlId())) {
                ((TextInput) control).setFieldId(FieldId.fromString("ExpYear"));
            } else if (ctrlId.equals(getCvcCtrlId())) {
                ((TextInput) control).setFieldId(FieldId.fromString("CvcCode"));
                ((TextInput) control).setEnablingFormula(formula);
            } else if (ctrlId.equals(getCardholderNameCtrlId())) {
                ((TextInput) control).setFieldId(FieldId.fromString("CardholderName"));
            } else if (ctrlId.equals(getRememberCardCtrlId())) {
                ((BooleanInput) control).setEnablingFormula(formula);
            } else if (control instanceof AddressInput) {
                ((AddressInput) control).setFieldId(FieldId.fromString("AddressLine1"));
                // Any AddressInput not matched by an earlier id is bound here; with several of
                // them, the billing id ends up as the last one in getControls order.
                setBillingAddressCtrlId(control.getControlId());
            }
        }

    }

    public String getPlaceholder() {
        return placeholder;
    }

    /**
     * Setters return this so calls can be chained, for example new
     * CardInput().setHeader("Pay").setPlaceholder("Card").
     */
    public CardInput setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public String getHeader() {
        return header;
    }

    public CardInput setHeader(String header) {
        this.header = header;
        return this;
    }

    public String getCardNumberCtrlId() {
        return cardNumberCtrlId;
    }

    public CardInput setCardNumberCtrlId(String cardNumberCtrlId) {
        this.cardNumberCtrlId = cardNumberCtrlId;
        return this;
    }

    public String getExpMonthCtrlId() {
        return expMonthCtrlId;
    }

    public CardInput setExpMonthCtrlId(String expMonthCtrlId) {
        this.expMonthCtrlId = expMonthCtrlId;
        return this;
    }

    public String getExpYearCtrlId() {
        return expYearCtrlId;
    }

    public CardInput setExpYearCtrlId(String expYearCtrlId) {
        this.expYearCtrlId = expYearCtrlId;
        return this;
    }

    public String getCvcCtrlId() {
        return cvcCtrlId;
    }

    public CardInput setCvcCtrlId(String cvcCtrlId) {
        this.cvcCtrlId = cvcCtrlId;
        return this;
    }

    public String getCardholderNameCtrlId() {
        return cardholderNameCtrlId;
    }

    public CardInput setCardholderNameCtrlId(String cardholderNameCtrlId) {
        this.cardholderNameCtrlId = cardholderNameCtrlId;
        return this;
    }

    public String getRememberCardCtrlId() {
        return rememberCardCtrlId;
    }

    public CardInput setRememberCardCtrlId(String rememberCardCtrlId) {
        this.rememberCardCtrlId = rememberCardCtrlId;
        return this;
    }

    /**
     * Filled by the binding step rather than read from JSON; stays empty when no AddressInput
     * child exists.
     */
    public String getBillingAddressCtrlId() {
        return billingAddressCtrlId;
    }

    public CardInput setBillingAddressCtrlId(String billingAddressCtrlId) {
        this.billingAddressCtrlId = billingAddressCtrlId;
        return this;
    }

    @Override
    protected String getFormViewKey() {
        // The same form view key is returned whatever the JSON holds.
        return "detailTemplateView";
    }

    @Override
    public String getPaymentFieldType() {
        // Constant for every card input, unlike CalculatedField, which reads its payment type from
        // JSON.
        return "cardNumber";
    }
}
