/*
 * Pairs an optional text color with a size that defaults to 0.
 */
package com.solrafen.snappii.config.themes.common

data class Font(
        var color: Color? = null,
        val size: Int = 0
)
