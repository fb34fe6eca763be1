/*
 * Holds a payment card entered in a form control as a value object wrapping a nested CreditCard.
 * setTextValue parses a string of four "&"-separated fields (number, expiry year, expiry month,
 * CVC) into a fresh CreditCard. getTextValue returns only the card number, so text read out cannot
 * be fed back in. Emptiness, equality and hashing all defer to the card, combined with the base
 * value's own state.
 */
package com.solrafen.snappii.values;

import com.solrafen.snappii.payments.CreditCardImpl;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SCardInputValue extends SValue {

    /**
     * Null until a card is set or parsed; isEmpty treats null as empty, which keeps getTextValue
     * from dereferencing it.
     */
    private CreditCard creditCard;

    public SCardInputValue() {
        super();
    }

    public SCardInputValue(String controlId) {
        super(controlId);
    }

    @Override
    public String getTextValue() {
        // This also returns "" for a present but incomplete card, for example one with no expiry
        // month.
        if (isEmpty()) {
            return "";
        } else {
            return creditCard.getNumber();
        }
    }

    @Override
    public SCardInputValue clone(String controlId) {
        SCardInputValue newValue = new SCardInputValue();
        // The card reference is carried over by copyTo, and the control id is set afterwards so
        // the new id is the one that remains.
        copyTo(newValue);
        newValue.setControlId(controlId);
        return newValue;
    }

    public CreditCard getCreditCard() {
        return creditCard;
    }

    public void setCreditCard(CreditCard creditCard) {
        this.creditCard = creditCard;
    }

    /**
     * This assigns the reference rather than copying the card, so a clone and its source share one
     * mutable CreditCard, and a setter called through either is seen by both.
     */
    protected final void copyTo(SCardInputValue newValue){
        super.copyTo(newValue);
        newValue.creditCard = this.creditCard;
    }

    @Override
    public void setTextValue(String textValue) {
        // parseTextValue calls isEmpty on the text, so null input throws a NullPointerException.
        // Malformed text yields a blank card rather than null, so the value then reports empty.
        setCreditCard(CreditCard.parseTextValue(textValue));
    }

    @Override
    public boolean isEmpty() {
        return creditCard == null || creditCard.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SCardInputValue that = (SCardInputValue) o;

        // This is a null-safe comparison: the cards match when both are null or when
        // CreditCard.equals holds.
        return !(creditCard != null ? !creditCard.equals(that.creditCard) : that.creditCard != null);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (creditCard != null ? creditCard.hashCode() : 0);
        return result;
    }

    public static class CreditCard implements CreditCardImpl, Serializable {

        private static final long serialVersionUID = 5740405921432576034L;

        /**
         * String.split takes a regular expression, but "&" has no special meaning there, so it
         * splits literally.
         */
        public static final String dividerSign = "&";

        private String brand = "";
        private String cardId = "";
        /**
         * number and cvc start as null, unlike the other strings, but StringUtils.isEmpty treats
         * null and "" alike in isEmpty.
         */
        private String number;
        private int expMonth = 0;
        private int expYear = 0;
        private String cvc;
        private String addressLine1 = "";
        private String addressLine2 = "";
        private String addressCity = "";
        private String addressState = "";
        private String addressCountry = "";
        private String addressZip = "";
        private String cardholderName = "";

        public CreditCard setBrand(String brand) {
            this.brand = brand;
            return this;
        }

        public CreditCard setCardId(String cardId) {
            this.cardId = cardId;
            return this;
        }

        public CreditCard setNumber(String number) {
            this.number = number;
            return this;
        }

        public CreditCard setExpMonth(int expMonth) {
            this.expMonth = expMonth;
            return this;
        }

        /**
         * Integer.parseInt throws NumberFormatException for null as well as for non-digits, so
         * "12" gives 12 while null or "ab" gives 0. A value of 0 makes isEmpty true, and no range
         * is checked, so "13" is stored as it is.
         */
        public CreditCard setExpMonth(String expMonth) {
            int expMonthInt;
            try {
                expMonthInt = Integer.parseInt(expMonth);
            } catch (NumberFormatException e) {
                expMonthInt = 0;
            }
            return setExpMonth(expMonthInt);
        }

        public CreditCard setExpYear(int expYear) {
            this.expYear = expYear;
            return this;
        }

        /**
         * Works like the month overload: "2030" gives 2030, while unparsable text gives 0 and
         * marks the card empty.
         */
        public CreditCard setExpYear(String expYear) {
            int expYearInt;
            try {
                expYearInt = Integer.parseInt(expYear);
            } catch (NumberFormatException e) {
                expYearInt = 0;
            }
            return setExpYear(expYearInt);
        }

        public CreditCard setCvc(String cvc) {
            this.cvc = cvc;
            return this;
        }

        public CreditCard setAddressLine1(String addressLine1) {
            this.addressLine1 = addressLine1;
            return this;
        }

        public CreditCard setAddressLine2(String addressLine2) {
            this.addressLine2 = addressLine2;
            return this;
        }

        public CreditCard setAddressCity(String addressCity) {
            this.addressCity = addressCity;
            return this;
        }

        public CreditCard setAddressState(String addressState) {
            this.addressState = addressState;
            return this;
        }

        public CreditCard setAddressCountry(String addressCountry) {
            this.addressCountry = addressCountry;
            return this;
        }

        public CreditCard setAddressZip(String addressZip) {
            this.addressZip = addressZip;
            return this;
        }

        public CreditCard setCardholderName(String cardholderName) {
            this.cardholderName = cardholderName;
            return this;
        }

        public String getBrand() {
            return brand;
        }

        @Override
        public String getNumber() {
            return number;
        }

        @Override
        public int getExpMonth() {
            return expMonth;
        }

        @Override
        public int getExpYear() {
            return expYear;
        }

        @Override
        public String getCVC() {
            return cvc;
        }

        @Override
        public String getCardholderName() {
            return cardholderName;
        }

        @Override
        public String getAddressLine1() {
            return addressLine1;
        }

        @Override
        public String getAddressLine2() {
            return addressLine2;
        }

        @Override
        public String getAddressCity() {
            return addressCity;
        }

        @Override
        public String getAddressState() {
            return addressState;
        }

        @Override
        public String getAddressZip() {
            return addressZip;
        }

        @Override
        public String getAddressCountry() {
            return addressCountry;
        }

        @Override
        public String getCardId() {
            return cardId;
        }

        /**
         * For example, number "4242", cvc "", cardId "card_x", month 12 and year 2030 is not
         * empty; the same card with cardId "" is empty.
         */
        public boolean isEmpty() {
            // a card saved at Stripe is paid with by its id, without its security code
            return StringUtils.isEmpty(number) || (StringUtils.isEmpty(cvc) && StringUtils.isEmpty(cardId))
                    || expMonth == 0 || expYear == 0;
        }

        /**
         * Only number, CVC and expiry are compared, so cards differing only in brand, card id,
         * cardholder or address are equal; hashCode uses the same four fields to stay consistent.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CreditCard creditCard = (CreditCard) o;

            if (expMonth != creditCard.expMonth) return false;
            if (expYear != creditCard.expYear) return false;
            if (number != null ? !number.equals(creditCard.number) : creditCard.number != null) return false;
            return cvc != null ? cvc.equals(creditCard.cvc) : creditCard.cvc == null;
        }

        @Override
        public int hashCode() {
            int result = number != null ? number.hashCode() : 0;
            result = 31 * result + (cvc != null ? cvc.hashCode() : 0);
            result = 31 * result + expMonth;
            result = 31 * result + expYear;
            return result;
        }

        /**
         * For example, "4242424242424242&2030&12&123" gives year 2030 and month 12, because year
         * comes before month. An empty string returns an all-default card, which isEmpty reports
         * as empty.
         */
        public static CreditCard parseTextValue(String textValue) {
            CreditCard creditCard = new CreditCard();
            if (!textValue.isEmpty()) {
                String[] params = textValue.split(dividerSign);
                // split drops trailing empty strings, so "4242&2030&12&" yields three parts and is
                // rejected, as is any string with five or more parts.
                if (params.length == 4) {
                    creditCard.setNumber(params[0]);
                    creditCard.setExpYear(params[1]);
                    creditCard.setExpMonth(params[2]);
                    creditCard.setCvc(params[3]);
                } else {
                    // The raw string may hold card number and CVC, so it is not logged
                    Timber.d("Can not parse credit card from string");
                }
            }
            return creditCard;
        }
    }
}
