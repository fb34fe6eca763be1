/*
 * Looks up the config control bound to a view's control id through the application singleton,
 * returning null whenever the app module or its config is absent.
 */
package com.solrafen.snappii

import com.solrafen.snappii.application.SnappiiAppModule
import com.solrafen.snappii.config.Config
import com.solrafen.snappii.config.controls.Control
import com.solrafen.snappii.ui.view.SView
import com.solrafen.snappii.values.SValue

fun <T : Control?> getControlById(view: SView<out SValue?>): T? {
    val appModule = SnappiiApplication.getInstance().appModule
    if (appModule != null) {
        val config = appModule.config
        if (config != null) {
            return config.getControlById(view.controlId)
        }
    }
    return null
}
