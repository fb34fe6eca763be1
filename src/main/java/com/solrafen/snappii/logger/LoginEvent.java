/*
 * Event named login, with no attributes unless callers add them.
 */
package com.solrafen.snappii.logger;

public class LoginEvent extends KitEvent {

    public LoginEvent() {
        super("login");
    }

}
