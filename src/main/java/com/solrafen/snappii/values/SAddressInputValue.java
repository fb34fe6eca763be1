/*
 * Holds an address input's value as an optional six-field Address and shows it as one comma-joined
 * line. Cloning deep-copies the address, so the clone and its source can be edited independently.
 * A value counts as empty when it has no address or every field is blank.
 */
package com.solrafen.snappii.values;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * A postal address entered in (or picked for) an address input.
 */
public class SAddressInputValue extends SValue {

    private static final long serialVersionUID = -1969071302453811407L;

    private Address address;

    public SAddressInputValue() {
        super();
    }

    public SAddressInputValue(String controlId) {
        super(controlId);
    }

    protected final void copyTo(SAddressInputValue dst) {
        super.copyTo(dst);
        // A new Address is made so the clone does not share the mutable fields object with the
        // source.
        dst.address = address != null ? new Address(address) : null;
    }

    @Override
    public SAddressInputValue clone(String controlId) {
        SAddressInputValue dst = new SAddressInputValue();
        copyTo(dst);
        // The id is set after copyTo so it overrides the one copied from the source.
        dst.setControlId(controlId);
        return dst;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    @Override
    public boolean isEmpty() {
        return address == null || address.isEmpty();
    }

    @Override
    public String getTextValue() {
        return address != null ? address.toString() : "";
    }

    public static class Address implements Serializable {

        private static final long serialVersionUID = 3862216208431624917L;

        private String line1;
        private String line2;
        private String city;
        private String state;
        private String country;
        private String zip;

        public Address() {
        }

        Address(Address src) {
            line1 = src.line1;
            line2 = src.line2;
            city = src.city;
            state = src.state;
            country = src.country;
            zip = src.zip;
        }

        /**
         * Setters return the Address itself so calls can be chained.
         */
        public Address setline1(String line1) {
            this.line1 = line1;
            return this;
        }

        public Address setline2(String line2) {
            this.line2 = line2;
            return this;
        }

        public Address setCity(String city) {
            this.city = city;
            return this;
        }

        public Address setState(String state) {
            this.state = state;
            return this;
        }

        public Address setCountry(String country) {
            this.country = country;
            return this;
        }

        public Address setZip(String zip) {
            this.zip = zip;
            return this;
        }

        public String getLine1() {
            return line1;
        }

        public String getLine2() {
            return line2;
        }

        public String getCity() {
            return city;
        }

        public String getState() {
            return state;
        }

        public String getCountry() {
            return country;
        }

        public String getZip() {
            return zip;
        }

        public boolean isEmpty() {
            // Null, empty and whitespace-only fields all count as blank.
            return StringUtils.isAllBlank(line1, line2, city, state, country, zip);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Zip comes before country here, unlike the field order; blank parts are skipped and
            // the rest trimmed, e.g. line1 " A ", city B, zip C give "A, B, C".
            for (String part : new String[]{line1, line2, city, state, zip, country}) {
                if (StringUtils.isNotBlank(part)) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(part.trim());
                }
            }
            return sb.toString();
        }
    }
}
