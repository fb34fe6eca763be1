/*
 * Builds the fallback input theme from the app's color resources and fixed sizes, creating a new
 * InputTheme object on each call. The inputs are a border whose first two colors share the normal
 * border resource, a third color for required inputs and a width of 1. The theme also gets corner
 * radii of 3 on every corner, padding alternating 3 and 5, and text size 13.
 */
package com.solrafen.snappii.config.themes

import android.content.res.Resources

import com.snappii_corp.task_manager.R
import com.solrafen.snappii.config.themes.common.Color
import com.solrafen.snappii.config.themes.common.CornerRadius
import com.solrafen.snappii.config.themes.common.Font
import com.solrafen.snappii.config.themes.common.Outline
import com.solrafen.snappii.config.themes.common.Padding

fun create(resources: Resources): InputTheme {
    val inputTheme = InputTheme()
    inputTheme.name = "defaultInputTheme"
    val inputBackground = resources.getColor(R.color.normal_input_background_color)
    inputTheme.backgroundColor = Color(inputBackground)
    val inputBorder = Color(resources.getColor(R.color.normal_input_border_color))
    val requiredBorder = Color(resources.getColor(R.color.required_input_border_color))
    // The normal border color fills both of the first two color slots, so only the third slot
    // differs, using the required-input color.
    val outline = Outline("border", inputBorder, inputBorder, requiredBorder, 1)
    inputTheme.outline = outline
    val CORNER_RADIUS = 3
    inputTheme.cornerRadius = CornerRadius(CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS)
    val PADDING_VALUE = 3
    val PADDING_PX = 5

    // Arguments alternate, giving 3, 5, 3, 5.
    inputTheme.padding = Padding(PADDING_VALUE, PADDING_PX, PADDING_VALUE, PADDING_PX)
    val inputText = Color(resources.getColor(R.color.normal_input_text_color))
    inputTheme.font = Font(inputText, 13)
    return inputTheme
}
