/*
 * Tests MainActivity under Robolectric by building it with chosen runtime permissions already
 * granted, then checking the dialogs it shows, the WebView's settings, clients and URL, and the
 * toasts and permission requests that follow. Helpers carry the shared steps: start grants
 * permissions before building, izinkan answers a prompt, pageAsks sends a fake page permission
 * request to the chrome client, and press sends a key. Dialog indexes rely on the order the
 * prompts are shown, with the camera prompt first and the mic prompt second.
 */
package com.sytero.smgkreatif

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.PermissionRequest
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val startUrl = "https://app.example/apps/smgkreatif/"

    /**
     * Permissions must be granted before setup(), because setup runs the lifecycle in which the
     * activity picks which prompts to show; with no arguments, both prompts appear.
     */
    private fun start(vararg granted: String): MainActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*granted)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Every shown dialog is cast to AlertDialog, so any other dialog type would throw
     * ClassCastException here.
     */
    private fun dialogs() = ShadowDialog.getShownDialogs().map { it as AlertDialog }

    /**
     * Idling the main looper lets work posted by the click run before the last permission request
     * is read; null means no request was recorded.
     */
    private fun izinkan(activity: MainActivity, dialog: AlertDialog): List<String>? {
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals("izinkan", dialog.getButton(BUTTON_POSITIVE).text)
        dialog.getButton(BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList()
    }

    @Test
    fun startShowsTheWebAppInTheWebView() {
        val activity = start(CAMERA, RECORD_AUDIO)
        val settings = activity.webView.settings
        assertTrue(settings.userAgentString.endsWith("Firefox/61.0"))
        assertTrue(settings.loadWithOverviewMode && settings.useWideViewPort && settings.javaScriptEnabled)
        assertTrue(shadowOf(activity.webView).webViewClient is MainActivity.WebViewClient)
        assertEquals(startUrl, activity.webView.url)
        assertTrue(dialogs().isEmpty())
    }

    @Test
    fun cameraPromptRequestsCamera() {
        val activity = start()
        // The first prompt shown is the camera prompt.
        assertEquals("Izinkan Akses Kamera", shadowOf(dialogs()[0]).title)
        assertEquals(listOf(CAMERA), izinkan(activity, dialogs()[0]))
        assertEquals("requesting camera permission", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun micPromptStacksOverCameraAndRequestsMic() {
        val activity = start()
        // Index 1 is the mic prompt; its being the latest alert dialog shows it was shown after
        // the camera prompt and sits on top of it.
        val mic = dialogs()[1]
        assertEquals(mic, ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(shadowOf(mic).message.contains("akses mic"))
        assertEquals(listOf(RECORD_AUDIO), izinkan(activity, mic))
        assertEquals("requesting mic permission", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun grantedCameraShowsOnlyTheMicPrompt() {
        start(CAMERA)
        assertEquals(1, dialogs().size)
        assertTrue(shadowOf(dialogs()[0]).message.contains("akses mic"))
    }

    @Test
    fun deniedOnceStillRequestsOnIzinkan() {
        val activity = start()
        // A true rationale flag stands for an earlier denial; clicking izinkan must still request
        // each permission.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true)
        assertEquals(listOf(CAMERA), izinkan(activity, dialogs()[0]))
        assertEquals(listOf(RECORD_AUDIO), izinkan(activity, dialogs()[1]))
    }

    /**
     * The answer stays "none" if the client neither grants nor denies during the call; a grant
     * records its single resource.
     */
    private fun pageAsks(activity: MainActivity, origin: String?): String {
        var answer = "none"
        shadowOf(activity.webView).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = origin?.let(Uri::parse)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { answer = resources.single() }
            override fun deny() { answer = "deny" }
        })
        return answer
    }

    @Test
    fun pagePermissionRequestFromAppOriginIsGranted() {
        val activity = start(CAMERA, RECORD_AUDIO)
        // An upper-case scheme and host still match the app origin, so the comparison ignores case
        // for these parts.
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, pageAsks(activity, "HTTPS://App.Example/"))
    }

    @Test
    fun pagePermissionRequestFromOtherOrNoOriginIsDenied() {
        val activity = start(CAMERA, RECORD_AUDIO)
        // Another host, plain http, a non-default port and a missing origin must each be denied.
        for (origin in listOf("https://evil.example/", "http://app.example/", "https://app.example:8443/", null)) {
            assertEquals("deny", pageAsks(activity, origin))
        }
    }

    @Test
    fun finishedPageHidesProgressBarAndLinkLoadsInsideShowingIt() {
        val activity = start(CAMERA, RECORD_AUDIO)
        val client = shadowOf(activity.webView).webViewClient
        client.onPageFinished(activity.webView, startUrl)
        assertEquals(View.GONE, activity.progressBar.visibility)
        // False means the WebView loads the link itself, and the progress bar shows again for the
        // new load.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, startUrl + "karya"))
        assertEquals(startUrl + "karya", activity.webView.url)
        assertEquals(View.VISIBLE, activity.progressBar.visibility)
    }

    private fun press(activity: MainActivity, keyCode: Int) =
        activity.onKeyDown(keyCode, KeyEvent(KeyEvent.ACTION_DOWN, keyCode))

    @Test
    fun backWalksHistoryThenFinishes() {
        val activity = start(CAMERA, RECORD_AUDIO)
        val web = shadowOf(activity.webView)
        web.pushEntryToHistory(startUrl)
        web.pushEntryToHistory(startUrl + "karya")
        // With two history entries, back goes back one page and reports the key as handled; a
        // non-back key is not handled, and the second back press finishes the activity.
        assertTrue(press(activity, KeyEvent.KEYCODE_BACK))
        assertEquals(1, web.goBackInvocations)
        assertFalse(press(activity, KeyEvent.KEYCODE_A))
        assertFalse(activity.isFinishing)
        assertTrue(press(activity, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
    }
}
