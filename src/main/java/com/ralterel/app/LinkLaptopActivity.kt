/*
 * Links a laptop by scanning its QR code. CameraX frames go to an ML Kit QR scanner on a single
 * background thread, and the first decoded value is passed to onCode. onCode parses the JSON
 * payload and checks that the Firestore session document is still pending and not past expiresAt.
 * It then shows a confirmation dialog, and decide writes the outcome back to that document. The
 * scanned flag is shared between the analyzer thread and the main thread and stops further frames
 * while a code is in hand. Every rejection or failure path resets scanned to false so that
 * scanning resumes.
 */
package com.ralterel.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Scans the QR code shown by the laptop to authorise it: reads the session id,
 * checks the linkSessions/<sid> doc is still pending, shows a confirmation, then
 * flips that doc to "approved" (or "denied").
 */
class LinkLaptopActivity : BaseActivity() {

    /**
     * Runs the image analyzer off the main thread and is shut down in onDestroy.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private lateinit var scanner: BarcodeScanner
    private lateinit var tvStatus: TextView
    /**
     * Set to true as soon as a code is handed to onCode. It is reset to false on an invalid
     * payload, a session that is not pending or has expired, a read or write failure, or a
     * cancelled dialog.
     */
    private var scanned = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_link_laptop)
        tvStatus = findViewById(R.id.tvLinkStatus)
        tvStatus.setText(R.string.link_laptop_scan_hint)
        findViewById<Button>(R.id.btnLinkCancel).setOnClickListener {
            setResult(Activity.RESULT_CANCELED); finish()
        }
        scanner = BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
        )
        // The camera is bound only once permission is held; otherwise binding waits for
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) {
            bindScanner()
        } else ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only one permission is requested, so only the first result is checked. An empty result
        // array, as from an interrupted request, is treated as a denial and closes the screen.
        if (requestCode == REQ_CAMERA &&
            grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) bindScanner()
        else if (requestCode == REQ_CAMERA) {
            Toast.makeText(this, R.string.link_camera_needed, Toast.LENGTH_LONG).show(); finish()
        }
    }

    private fun bindScanner() {
        // The provider arrives as a future, and the listener runs on the main executor, so the
        // Toasts, finish and bindToLifecycle below all run on the main thread.
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            val provider = try { providerFuture.get() } catch (e: Throwable) {
                Toast.makeText(this, "Could not start the camera", Toast.LENGTH_LONG).show(); finish(); return@addListener
            }
            val preview = Preview.Builder().build().apply {
                setSurfaceProvider(findViewById<PreviewView>(R.id.previewView).surfaceProvider)
            }
            // KEEP_ONLY_LATEST discards frames that arrive while the previous one is still open,
            // so at most one frame is being decoded at a time.
            val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
            analysis.setAnalyzer(executor) { proxy ->
                if (scanned) { proxy.close(); return@setAnalyzer }
                val media = proxy.image
                if (media == null) { proxy.close(); return@setAnalyzer }
                // The proxy is closed in the complete listener rather than here because its media
                // image must stay valid until ML Kit finishes, whether decoding succeeds or fails.
                scanner.process(InputImage.fromMediaImage(media, proxy.imageInfo.rotationDegrees))
                    .addOnSuccessListener { codes ->
                        if (!scanned) codes.firstOrNull()?.rawValue?.let { onCode(it) }
                    }
                    .addOnCompleteListener { proxy.close() }
            }
            try {
                provider.unbindAll()
                provider.bindToLifecycle(this, CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build(), preview, analysis)
            } catch (e: Throwable) {
                Toast.makeText(this, "Could not start the camera", Toast.LENGTH_LONG).show()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun onCode(raw: String) {
        scanned = true
        // Accepts only a JSON object whose "v" is 1 and whose "sid" and "secret" are both
        // non-blank; anything else yields null. For example, {"v":1,"sid":"a","secret":"b"} gives
        // the pair ("a","b"). A missing "v" reads as -1 and is rejected, and malformed JSON is
        // caught as null.
        val parsed = try {
            val o = JSONObject(raw)
            if (o.optInt("v", -1) != 1) null
            else o.optString("sid").takeIf { it.isNotBlank() }?.let { sid ->
                sid to (o.optString("secret").takeIf { s -> s.isNotBlank() } ?: return@let null)
            }
        } catch (e: Throwable) { null }
        if (parsed == null) {
            Toast.makeText(this, R.string.link_invalid, Toast.LENGTH_LONG).show(); scanned = false; return
        }
        // Only the session id is used from here on; the secret is checked for presence but not
        // read again.
        val (sid, _) = parsed
        val user = FirebaseAuth.getInstance().currentUser
        // Without a signed-in user, the screen closes instead of resuming scanning.
        if (user == null) { Toast.makeText(this, "Not signed in", Toast.LENGTH_LONG).show(); finish(); return }
        // Check the session is still pending before asking the user to approve.
        FirebaseFirestore.getInstance().collection("linkSessions").document(sid).get()
            .addOnSuccessListener { snap ->
                if (!snap.exists() || snap.getString("status") != "pending") {
                    Toast.makeText(this, R.string.link_expired, Toast.LENGTH_LONG).show(); scanned = false; return@addOnSuccessListener
                }
                // A document without expiresAt skips the time check; one whose expiresAt is in the
                // past is rejected in the same way as a non-pending one.
                val expires = snap.getTimestamp("expiresAt")
                if (expires != null && expires.toDate().time < System.currentTimeMillis()) {
                    Toast.makeText(this, R.string.link_expired, Toast.LENGTH_LONG).show(); scanned = false; return@addOnSuccessListener
                }
                // The uid captured here is the one written as approvedBy if the user approves.
                showApproveDialog(sid, user.uid)
            }
            .addOnFailureListener {
                Toast.makeText(this, "Could not read the link code.", Toast.LENGTH_LONG).show(); scanned = false
            }
    }

    /**
     * Dismissing the dialog with back or an outside tap resets scanned. Pressing either button
     * leaves scanned true unless the write in decide fails.
     */
    private fun showApproveDialog(sid: String, uid: String) {
        AlertDialog.Builder(this)
            .setTitle(R.string.link_approve_title)
            .setMessage(R.string.link_approve_msg)
            .setPositiveButton(R.string.link_approve) { _, _ -> decide(sid, uid, true) }
            .setNegativeButton(R.string.link_deny) { _, _ -> decide(sid, uid, false) }
            .setOnCancelListener { scanned = false }
            .show()
    }

    private fun decide(sid: String, uid: String, approve: Boolean) {
        // status is always written. Approval adds approvedBy and approvedAt, and denial adds
        // deniedAt; both times are server timestamps filled in by Firestore.
        val updates = hashMapOf<String, Any>("status" to if (approve) "approved" else "denied")
        if (approve) { updates["approvedBy"] = uid; updates["approvedAt"] = FieldValue.serverTimestamp() }
        else updates["deniedAt"] = FieldValue.serverTimestamp()
        FirebaseFirestore.getInstance().collection("linkSessions").document(sid).update(updates)
            .addOnSuccessListener {
                Toast.makeText(this, if (approve) R.string.link_approved else R.string.link_denied, Toast.LENGTH_LONG).show()
                // The screen closes only after the write succeeds, whether the choice was approve
                // or deny.
                finish()
            }
            .addOnFailureListener {
                Toast.makeText(this, "Could not save. Try again.", Toast.LENGTH_LONG).show(); scanned = false
            }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Errors while closing the scanner are ignored so that the executor below is still shut
        // down.
        try { scanner.close() } catch (e: Throwable) { }
        executor.shutdown()
    }

    override fun getNavParentClass(): Class<*>? = SettingsActivity::class.java

    /**
     * REQ_CAMERA only ties the permission callback to this request.
     */
    companion object { private const val REQ_CAMERA = 42 }
}
