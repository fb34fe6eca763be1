/*
 * Adds icon, background color, formula and page id to a SnappiiPage, passing title, controls and
 * settings to the base constructor.
 */
package com.solrafen.snappii.config.controls

import com.solrafen.snappii.config.CanvasSettings
import com.solrafen.snappii.config.themes.common.Color

/**
 * The four added properties are JVM transient fields, so field-based serialization skips them.
 */
class ExpandedSnappiiPage(
        @Transient var icon: String? = null,
        @Transient var backgroundColor: Color? = null,
        @Transient var showingFormula: Formula? = null,
        @Transient var pageId: String? = null,
        title: String? = null,
        controls: List<Control> = mutableListOf(),
        settings: CanvasSettings? = null
) : SnappiiPage(title, controls, settings)
