package com.ralterel.app

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

/**
 * OCR for any document photo: Google ML Kit Text Recognition (Latin script).
 *
 * The [Bitmap] is wrapped with [InputImage.fromBitmap] (in-memory, no rotation).
 * Delivers the recognized raw text, or null on a detector failure. The recognizer
 * is closed once the task completes.
 */
object DocScanOcr {

    fun recognize(bitmap: Bitmap, onDone: (String?) -> Unit) {
        var recognizer: TextRecognizer? = null
        try {
            recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
            // Rotation 0 means the bitmap is read as-is, so it must already be upright.
            val image = InputImage.fromBitmap(bitmap, 0)
            recognizer.process(image)
                .addOnSuccessListener { result -> onDone(result.text) }
                .addOnFailureListener { onDone(null) }
                .addOnCompleteListener { runCatching { recognizer?.close() } }
        } catch (e: Exception) {
            // Reached when setup throws before any listener is attached; close whatever was
            // created and still answer the caller with null.
            runCatching { recognizer?.close() }
            onDone(null)
        }
    }
}
