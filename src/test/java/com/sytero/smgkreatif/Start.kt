/*
 * Builds MainActivity without granting any permission and prints each dialog it showed, then the
 * URL its WebView loaded; nothing is asserted.
 */
package com.sytero.smgkreatif

import android.app.AlertDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The README's start command: starts MainActivity and prints what it shows. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Dialogs are printed in the order they were shown.
        for (dialog in ShadowDialog.getShownDialogs()) {
            val shown = shadowOf(dialog as AlertDialog)
            println("Dialog: ${shown.title}\n  ${shown.message}")
        }
        println("WebView loaded: ${activity.webView.url}")
    }
}
