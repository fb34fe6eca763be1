/*
 * Holds one radius value per corner, each defaulting to 0 when omitted.
 */
package com.solrafen.snappii.config.themes.common

data class CornerRadius(
        var bottomLeft: Int = 0,
        var topLeft: Int = 0,
        var bottomRight: Int = 0,
        var topRight: Int = 0
)
