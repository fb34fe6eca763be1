/*
 * Holds a page's title, its controls and optional canvas settings, all mutable and defaulted.
 */
package com.solrafen.snappii.config.controls

import com.solrafen.snappii.config.CanvasSettings

open class SnappiiPage constructor(var title: String? = null,
                                   var controls: List<Control> = mutableListOf(),
                                   var canvas: CanvasSettings? = null) {

    /**
     * Leaves canvas null.
     */
    constructor(title: String?, controls: List<Control>) : this(title, controls, null)
}
