/*
 * Hosts one web app inside a WebView and gives it camera and microphone access. On create, the
 * activity asks for each runtime permission that is not yet granted, using a dialog for each. It
 * then sets up the WebView with a desktop user agent, a wide viewport and JavaScript, and loads
 * the start URL. A chrome client grants page permission requests only to pages with the start
 * URL's scheme, host and port. An inner client keeps links inside the WebView and toggles the
 * progress bar, and the back key walks the WebView history before it closes the activity.
 */
package com.sytero.smgkreatif

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

class MainActivity : AppCompatActivity() {

    /**
     * The camera and microphone requests share this code, so a result that carries 34 does not say
     * which permission was asked for.
     */
    private val REQUEST_PERMISSIONS_REQUEST_CODE = 34
    /**
     * True only when the camera permission is already granted; checkMicPermission does the same
     * for RECORD_AUDIO.
     */
    private fun checkCameraPermission(): Boolean {
        val state = ActivityCompat.checkSelfPermission(
            this, Manifest.permission.CAMERA)
        return state == PackageManager.PERMISSION_GRANTED
    }
    private fun checkMicPermission(): Boolean {
        val state = ActivityCompat.checkSelfPermission(
            this, Manifest.permission.RECORD_AUDIO)
        return state == PackageManager.PERMISSION_GRANTED
    }
    private fun requestCameraPermission(){
        val shouldProvideRationale: Boolean = ActivityCompat.
            shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
        // The request follows even when a rationale is due.
        if (shouldProvideRationale){
            Log.d("d",
                "Displaying permission rationale to provide additional context.")
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA),
                REQUEST_PERMISSIONS_REQUEST_CODE)
        } else{
            Log.d("d", "Requesting permission")
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA),
                REQUEST_PERMISSIONS_REQUEST_CODE)
        }
    }
    /**
     * Same flow as requestCameraPermission, but for RECORD_AUDIO; both branches send the same
     * request and differ only in the log text.
     */
    private fun requestMicPermission(){
        val shouldProvideRationale: Boolean = ActivityCompat.
            shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)
        if (shouldProvideRationale){
            Log.d("d",
                "Displaying permission rationale to provide additional context.")
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO),
                REQUEST_PERMISSIONS_REQUEST_CODE)
        } else{
            Log.d("d", "Requesting permission")
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO),
                REQUEST_PERMISSIONS_REQUEST_CODE)
        }
    }

    // Declare Variables
    lateinit var webView: WebView
    /**
     * Assigned in onCreate and used by the back handler and the inner client, so neither may run
     * before those lookups.
     */
    lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        //check camera permission
        if(!checkCameraPermission()){
            //prompting request
            val alertDialogBuilder = AlertDialog.Builder(this)
            // The dialog cannot be cancelled, so it closes only through its single button, which
            // always leads to the system permission request.
            alertDialogBuilder.setCancelable(false)
            alertDialogBuilder.setTitle("Izinkan Akses Kamera")
            alertDialogBuilder.setMessage("Aplikasi ini membutuhkan akses kamera untuk dapat bekerja, klik \"izinkan\" untuk memberikan akses kamera.")
            alertDialogBuilder.setPositiveButton("izinkan",
                DialogInterface.OnClickListener { dialog, which ->
                    Toast.makeText(applicationContext, "requesting camera permission", Toast.LENGTH_SHORT).show()
                    requestCameraPermission()
                })
            alertDialogBuilder.show()
        }

        //check mic permission
        if(!checkMicPermission()){
            //prompting request
            val alertDialogBuilder = AlertDialog.Builder(this)
            // This dialog is built apart from the camera dialog, so when both permissions are
            // missing, both dialogs are shown.
            alertDialogBuilder.setCancelable(false)
            alertDialogBuilder.setTitle("Izinkan Akses Kamera")
            alertDialogBuilder.setMessage("Aplikasi ini membutuhkan akses mic untuk dapat bekerja, klik \"izinkan\" untuk memberikan akses mic.")
            alertDialogBuilder.setPositiveButton("izinkan",
                DialogInterface.OnClickListener { dialog, which ->
                    Toast.makeText(applicationContext, "requesting mic permission", Toast.LENGTH_SHORT).show()
                    requestMicPermission()
                })
            alertDialogBuilder.show()
        }

        //init view
        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)

        //widen viewport
        webView.settings.userAgentString = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.13; rv:61.0) Gecko/20100101 Firefox/61.0"
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true

        //view options
        webView.settings.javaScriptEnabled = true
        // This resolves to the nested WebViewClient class below, not to the platform class of the
        // same name.
        webView.webViewClient = WebViewClient()
        val startUrl = "https://app.example/apps/smgkreatif/"
        webView.loadUrl(startUrl)
        // Parsed once and captured by the chrome client as the only origin that may receive
        // permissions.
        val appOrigin = Uri.parse(startUrl)

        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // PermissionRequest exists only from API 21; on older devices the request is
                // neither granted nor denied.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val origin = request.origin
                    if (origin != null &&
                        appOrigin.scheme.equals(origin.scheme, ignoreCase = true) &&
                        appOrigin.host.equals(origin.host, ignoreCase = true) &&
                        appOrigin.port == origin.port) {
                        // Grants every resource the page asked for, not only camera and
                        // microphone.
                        request.grant(request.resources)
                    } else {
                        request.deny()
                    }
                }
            }
        }
    }

    // manage back press
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only the key-down action is handled here; every other action goes to the default
        // handling.
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        finish()
                    }
                    // Returning true consumes the back key, so the default back handling, which
                    // would close the activity, does not also run.
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }


    // handle link inside app, page refresh
    inner class WebViewClient : android.webkit.WebViewClient() {
        /**
         * Loads the URL in this WebView and shows the progress bar, so tapped links stay in the
         * app; the bar stays visible until onPageFinished hides it.
         */
        override fun shouldOverrideUrlLoading(wv: WebView, url: String): Boolean {
            wv.loadUrl(url)
            progressBar.visibility = View.VISIBLE
            return false
        }

        /**
         * Runs for every finished page, including the first load, which this code never marks as
         * visible.
         */
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            progressBar.visibility = View.GONE
        }
    }
}
