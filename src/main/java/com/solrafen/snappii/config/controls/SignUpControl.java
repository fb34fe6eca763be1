/*
 * Sign-up variant of the login control that adds string constants naming sign-up fields; both
 * constructors just hand off to the parent.
 */
package com.solrafen.snappii.config.controls;

public class SignUpControl extends LoginControl {
    public static final String COMPANY_ID = "companyId";
    public static final String JOB_TITLE = "jobTitle";
    public static final String COMPANY_SIZE = "companySize";
    public static final String COMPANY = "company";
    public static final String PHONE_NUMBER = "phoneNumber";
    public static final String CUSTOM = "custom";
    public static final String USER_NAME = "name";
    public static final String MEMBER_ID = "memberId";
    public static final String CONFIRM_PASSWORD_ID = "confirmPassword";

    public SignUpControl() {
    }

    public SignUpControl(SnappiiButton snappiiButton) {
        super(snappiiButton);
    }
}
