/*
 * Declares one flag saying whether something is restricted to subscribers only.
 */
package com.solrafen.snappii.config.controls;

public interface AvailableForSubscribers {

    boolean isAvailableForSubscribersOnly();

}
