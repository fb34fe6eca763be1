/*
 * Holds the styling applied to input controls as a data class whose properties are all nullable
 * and mutable, so a theme can start empty and be filled in step by step.
 */
package com.solrafen.snappii.config.themes

import com.solrafen.snappii.config.themes.common.Color
import com.solrafen.snappii.config.themes.common.CornerRadius
import com.solrafen.snappii.config.themes.common.Font
import com.solrafen.snappii.config.themes.common.Outline
import com.solrafen.snappii.config.themes.common.Padding

/**
 * Two themes are equal when all six properties match, and copy() yields a shallow duplicate.
 */
data class InputTheme constructor(var name: String? = null,
                                  var outline: Outline? = null,
                                  var backgroundColor: Color? = null,
                                  var cornerRadius: CornerRadius? = null,
                                  var padding: Padding? = null,
                                  var font: Font? = null
)
