/*
 * Shows a Documents home screen with two buttons, each of which starts its own editor activity,
 * after attaching the shared bottom navigation and edge bar. Each button's click listener is set
 * first, and makeDoor then resizes it to a fixed square and styles it as a circle.
 */
package com.ralterel.app

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout

/**
 * Home screen for the Documents section. Two big round "doors"; tap one to open that editor.
 */
class DocumentsHubActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_documents_hub)
        BottomNav.attach(this, 0)
        EdgeBar.attach(this)

        val pdfEditorDoor = findViewById<Button>(R.id.btnDocPdfEditor)
        val scanDoor = findViewById<Button>(R.id.btnDocScan)

        // Wire navigation first, then round the doors.
        pdfEditorDoor.setOnClickListener {
            startActivity(Intent(this, PdfEditorActivity::class.java))
        }
        scanDoor.setOnClickListener {
            startActivity(Intent(this, ScanActivity::class.java))
        }

        makeDoor(pdfEditorDoor)
        makeDoor(scanDoor)
    }

    private fun makeDoor(btn: Button) {
        // 140 dp converted to pixels, so 140 × 3.0 density gives 420 px, used for both width and
        // height.
        val sizePx = (140 * resources.displayMetrics.density).toInt()
        // This cast throws ClassCastException unless the button's parent is a LinearLayout.
        val lp = btn.layoutParams as LinearLayout.LayoutParams
        lp.width = sizePx
        lp.height = sizePx
        // A weight of zero stops the LinearLayout from stretching the button past the fixed size.
        lp.weight = 0f
        btn.layoutParams = lp
        btn.gravity = Gravity.CENTER
        btn.tag = "circle-door"
        CircleUi.styleButton(this, btn, circle = true)
    }

}
