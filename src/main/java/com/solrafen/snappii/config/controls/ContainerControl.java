/*
 * Marker subtype of Control that declares no members of its own.
 */
package com.solrafen.snappii.config.controls;

public interface ContainerControl extends Control {
}
