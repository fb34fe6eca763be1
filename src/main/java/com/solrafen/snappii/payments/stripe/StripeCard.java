/*
 * Mutable card model used for Stripe payments. Fields are filled one by one through setters or
 * copied from any CreditCardImpl, and the expiry setters also accept text, which parseInt turns
 * into a number. StripePayment reads the card to build a token request. StripeChargeService checks
 * the card id to choose between tokenizing and charging a saved card.
 */
package com.solrafen.snappii.payments.stripe;

import com.solrafen.snappii.payments.CreditCardImpl;

public class StripeCard implements CreditCardImpl {

    /**
     * Empty for a card that has not been saved; StripeChargeService then tokenizes the card
     * details instead of sending this id.
     */
    private String cardId = "";
    private String number = "";
    /**
     * 0 until set; 0 also results from expiry text that failed to parse.
     */
    private int expMonth;
    private int expYear;
    private String cvc = "";
    private String cardholderName = "";
    private String addressLine1 = "";
    private String addressLine2 = "";
    private String addressCity = "";
    private String addressState = "";
    private String addressZip = "";
    private String addressCountry = "";
    /**
     * Not part of CreditCardImpl, so the copy constructor leaves it false.
     */
    private boolean rememberCard;

    public StripeCard() {
    }

    /**
     * Copies every CreditCardImpl value as returned, so a source that returns null leaves a null
     * field here instead of the empty-string default.
     */
    public StripeCard(CreditCardImpl card) {
        cardId = card.getCardId();
        number = card.getNumber();
        expMonth = card.getExpMonth();
        expYear = card.getExpYear();
        cvc = card.getCVC();
        cardholderName = card.getCardholderName();
        addressLine1 = card.getAddressLine1();
        addressLine2 = card.getAddressLine2();
        addressCity = card.getAddressCity();
        addressState = card.getAddressState();
        addressZip = card.getAddressZip();
        addressCountry = card.getAddressCountry();
    }

    @Override
    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public int getExpMonth() {
        return expMonth;
    }

    public void setExpMonth(int expMonth) {
        this.expMonth = expMonth;
    }

    /**
     * Text input: for example " 7 " becomes 7, while null or non-numeric text such as "ab" stores
     * 0.
     */
    public void setExpMonth(String expMonth) {
        this.expMonth = parseInt(expMonth);
    }

    @Override
    public int getExpYear() {
        return expYear;
    }

    public void setExpYear(int expYear) {
        this.expYear = expYear;
    }

    public void setExpYear(String expYear) {
        this.expYear = parseInt(expYear);
    }

    @Override
    public String getCVC() {
        return cvc;
    }

    public void setCVC(String cvc) {
        this.cvc = cvc;
    }

    @Override
    public String getCardholderName() {
        return cardholderName;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    @Override
    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    @Override
    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    @Override
    public String getAddressCity() {
        return addressCity;
    }

    public void setAddressCity(String addressCity) {
        this.addressCity = addressCity;
    }

    @Override
    public String getAddressState() {
        return addressState;
    }

    public void setAddressState(String addressState) {
        this.addressState = addressState;
    }

    @Override
    public String getAddressZip() {
        return addressZip;
    }

    public void setAddressZip(String addressZip) {
        this.addressZip = addressZip;
    }

    @Override
    public String getAddressCountry() {
        return addressCountry;
    }

    public void setAddressCountry(String addressCountry) {
        this.addressCountry = addressCountry;
    }

    public boolean isRememberCard() {
        return rememberCard;
    }

    public void setRememberCard(boolean rememberCard) {
        this.rememberCard = rememberCard;
    }

    /**
     * Trims before parsing. A NullPointerException from a null value and a NumberFormatException
     * from non-digits both yield 0, so callers never see an exception.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }
}
