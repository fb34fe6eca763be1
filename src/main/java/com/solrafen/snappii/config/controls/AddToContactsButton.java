/*
 * Button that holds which data fields supply a contact's name, address, phone, email, company and
 * home page, plus value strings for address, phone, email and company. Every string starts empty,
 * so getters return "" rather than null until a setter runs.
 */
package com.solrafen.snappii.config.controls;

public class AddToContactsButton extends SnappiiButton {

    /**
     * Each ...FieldId names a data field whose value fills the matching contact entry.
     */
    private String nameFieldId = "";

    private String address = "";
    private String addressFieldId = "";

    private String phone = "";
    private String phoneFieldId = "";

    private String email = "";
    private String emailFieldId = "";

    private String company = "";
    private String companyFieldId = "";

    private String homePage = "";
    private String homePageFieldId = "";

    public AddToContactsButton() {
    }

    /**
     * Copies the shared button settings from an existing button through the superclass
     * constructor.
     */
    public AddToContactsButton(SnappiiButton button) {
        super(button);
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getCompany() {
        return company;
    }

    public String getNameFieldId() {
        return nameFieldId;
    }

    public void setNameFieldId(String nameFieldId) {
        this.nameFieldId = nameFieldId;
    }

    public String getAddressFieldId() {
        return addressFieldId;
    }

    public void setAddressFieldId(String addressFieldId) {
        this.addressFieldId = addressFieldId;
    }

    public String getPhoneFieldId() {
        return phoneFieldId;
    }

    public void setPhoneFieldId(String phoneFieldId) {
        this.phoneFieldId = phoneFieldId;
    }

    public String getEmailFieldId() {
        return emailFieldId;
    }

    public void setEmailFieldId(String emailFieldId) {
        this.emailFieldId = emailFieldId;
    }

    public String getCompanyFieldId() {
        return companyFieldId;
    }

    public void setCompanyFieldId(String companyFieldId) {
        this.companyFieldId = companyFieldId;
    }

    public void setHomePageFieldId(String homePageFieldId) {
        this.homePageFieldId = homePageFieldId;
    }
}
