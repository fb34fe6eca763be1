/*
 * Describes a border by style, width and separate colors for normal, focused and required states.
 */
package com.solrafen.snappii.config.themes.common

data class Outline(
        var style: String? = null,
        var color: Color? = null,
        var focusedColor: Color? = null,
        var requiredColor: Color? = null,
        var width: Int = 0
) {
    companion object
}
