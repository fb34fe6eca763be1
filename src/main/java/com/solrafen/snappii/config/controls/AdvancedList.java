package com.solrafen.snappii.config.controls;

/**
 * Marks the advanced controls that show their data source rows as a vertical list.
 */
public interface AdvancedList {
}
