/*
 * Reads a QR or Code 128 code from the back camera and opens a tool screen for it. onCreate builds
 * the layout, then either binds the scanner at once or asks for camera permission. The permission
 * answer arrives in onRequestPermissionsResult, which leads to the same bindScanner call.
 * bindScanner ties a preview and a frame analyzer to the activity lifecycle, and the analyzer
 * sends frames to ML Kit on one background thread. The first decoded value goes to onCode, which
 * sets the scanned flag so later frames are dropped, opens the detail screen or the form, and
 * finishes.
 */
package com.ralterel.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Toast

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

import java.util.concurrent.Executors

/**
 * Scans a QR code or Code 128 barcode with CameraX + ML Kit, then jumps to the tool with that code (or, if
 * it isn't a known tool, to the add screen pre-filled with the code).
 */
class ToolScanActivity : BaseActivity() {
    /**
     * One worker thread for the analyzer, so frames are analysed one at a time and off the main
     * thread.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Kept so the permission callback can bind the scanner to the same view created in onCreate.
     */
    private var previewView: PreviewView? = null
    /**
     * Set by onCode once a code has been handled. The analyzer and the success listener both check
     * it, so a code seen in a later or in-flight frame does not open a second screen.
     */
    private var scanned = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = ToolUi.column(this)
        root.addView(ToolUi.label(this, getString(R.string.tool_scan_hint), 16f))
        val pv = PreviewView(this).apply {
            // The height of 900 is in raw pixels, because LayoutParams take pixel sizes.
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 900)
        }
        previewView = pv
        root.addView(pv)
        root.addView(ToolUi.button(this, getString(R.string.tool_cancel)) { finish() })
        setContentView(root)

        // If the permission is already granted, scanning starts now; otherwise binding waits for
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            bindScanner(pv)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the answer to this activity's camera request is handled here. An empty
        // grantResults, as for a cancelled request, counts as a refusal: the message is shown and
        // the screen closes.
        if (requestCode == REQ_CAMERA && grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            previewView?.let { bindScanner(it) }
        } else if (requestCode == REQ_CAMERA) {
            Toast.makeText(this, getString(R.string.tool_camera_needed), Toast.LENGTH_LONG).show()
            finish()
        }
    }

    private fun bindScanner(previewView: PreviewView) {
        val options = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE, Barcode.FORMAT_CODE_128)
            .build()
        // The client reports only QR and Code 128, so other barcode formats in view are ignored.
        val barcodes = BarcodeScanning.getClient(options)

        val providerFuture = ProcessCameraProvider.getInstance(this)
        // The provider future completes asynchronously. The listener runs on the main executor, so
        // the toasts, finish and lifecycle binding all happen on the main thread.
        providerFuture.addListener({
            // If the provider cannot be obtained, the activity reports it and closes, and
            // return@addListener skips all binding below.
            val provider = runCatching { providerFuture.get() }
                .getOrElse {
                    Toast.makeText(this, "Could not start the camera", Toast.LENGTH_LONG).show()
                    finish()
                    return@addListener
                }
            val preview = Preview.Builder().build().apply {
                setSurfaceProvider(previewView.surfaceProvider)
            }
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            analysis.setAnalyzer(executor) { imageProxy ->
                if (scanned) {
                    // Every ImageProxy must be closed or CameraX stops delivering frames, so after
                    // a scan each frame is simply released.
                    imageProxy.close()
                    return@setAnalyzer
                }
                val mediaImage = imageProxy.image
                if (mediaImage == null) {
                    imageProxy.close()
                    return@setAnalyzer
                }
                // The camera's rotation is passed along so ML Kit reads the frame upright.
                val input = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
                // The proxy is closed only in the complete listener, after success or failure,
                // because its media image backs the InputImage until processing ends. Only the
                // first code in the result is used, and a null rawValue is ignored.
                barcodes.process(input)
                    .addOnSuccessListener { codes ->
                        if (!scanned) codes.firstOrNull()?.rawValue?.let { onCode(it) }
                    }
                    .addOnCompleteListener { imageProxy.close() }
            }
            val selector = CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build()
            runCatching {
                // Unbinding first clears any use cases from an earlier bind. Then preview and
                // analysis attach to this activity's lifecycle, which starts and stops the camera
                // with it.
                provider.unbindAll()
                provider.bindToLifecycle(this, selector, preview, analysis)
            }.onFailure {
                Toast.makeText(this, "Could not start the camera", Toast.LENGTH_LONG).show()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun onCode(raw: String) {
        // Set first so that frames already in flight are ignored.
        scanned = true
        // A code found in the store opens its detail screen under "code". An unknown code shows a
        // short notice and opens the form with the code as "preset_code". In both cases this
        // screen finishes, so Back does not return to the camera.
        val store = ToolStore(filesDir)
        val existing = store.findByCode(raw)
        if (existing != null) {
            startActivity(Intent(this, ToolDetailActivity::class.java).putExtra("code", raw))
        } else {
            Toast.makeText(this, getString(R.string.tool_code_not_found), Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, ToolFormActivity::class.java).putExtra("preset_code", raw))
        }
        finish()
    }

    companion object {
        /**
         * Request code matched in onRequestPermissionsResult to recognise the camera request.
         */
        private const val REQ_CAMERA = 41
    }
}
