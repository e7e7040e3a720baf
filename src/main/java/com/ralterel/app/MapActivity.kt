package com.ralterel.app

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView

/**
 * Map view of the observation location:
 *   - Fetches the static map tiles around the point.
 *   - Shows a pin at the exact coords.
 *   - Shows coordinates in the title/footer.
 *   - "Open in Google Maps" hands off to the Google Maps app, falling back to any app that
 *     handles the map URL.
 */
class MapActivity : BaseActivity() {

    private var place = ""
    private var lat = 0.0
    private var lng = 0.0
    private var grid: StaticMap.Grid? = null
    private lateinit var mapFrame: FrameLayout   // clip window
    private lateinit var mapBox: FrameLayout     // square canvas sized to mapFrame's width
    private lateinit var gridLayout: GridLayout
    private lateinit var pinView: TextView
    private lateinit var loadingView: TextView
    private lateinit var errorView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)

        place = intent.getStringExtra(EXTRA_PLACE).orEmpty()
        // Missing coordinate extras default to 0.0, so the map and the coordinate text then show
        // the point 0,0.
        lat = intent.getDoubleExtra(EXTRA_LAT, 0.0)
        lng = intent.getDoubleExtra(EXTRA_LNG, 0.0)

        // A blank place name falls back to the formatted coordinates, so the title is never empty.
        findViewById<TextView>(R.id.mapTitle)?.text =
            place.ifBlank { SiteLocation.formatCoords(lat, lng) }
        findViewById<TextView>(R.id.mapClose)?.setOnClickListener { finish() }
        val coords = SiteLocation.formatCoords(lat, lng)
        findViewById<TextView>(R.id.mapFooter)?.text =
            if (place.isBlank()) coords else "$place · $coords"

        mapFrame = findViewById(R.id.mapFrame)
        mapBox = findViewById(R.id.mapBox)
        gridLayout = findViewById(R.id.mapGrid)
        pinView = findViewById(R.id.mapPin)
        loadingView = findViewById(R.id.mapLoading)
        errorView = findViewById(R.id.mapError)
        errorView.setOnClickListener { loadTiles() }   // tap retries

        findViewById<Button>(R.id.btnOpenGoogleMaps)?.setOnClickListener { openInGoogleMaps() }

        grid = StaticMap.grid(lat, lng)
        loadTiles()
    }

    /** Fetches the grid's tiles off the main thread. If any tile is missing or fails to decode,
     *  or all tiles are identical, it shows the error/retry notice; otherwise it lays out the
     *  tiles, sizes the map from the actual view width and pins the exact point. */
    private fun loadTiles() {
        // Without a grid there is nothing to fetch, and the loading notice stays hidden.
        val grid = this.grid ?: return
        // Resets to the loading state on every call, so a retry hides the error notice and any
        // earlier tiles.
        loadingView.visibility = View.VISIBLE
        errorView.visibility = View.GONE
        gridLayout.visibility = View.GONE
        pinView.visibility = View.GONE
        Thread {
            val layers = grid.tileUrls
            val tiles = layers.map { url -> StaticMap.fetchTile(url) }
            // The images list stays aligned with the tiles by index: a missing tile or a failed
            // decode becomes null.
            val images = tiles.map { it?.let { b -> runCatching { BitmapFactory.decodeByteArray(b, 0, b.size) }.getOrNull() } }
            // The all-identical check runs only when every tile was fetched, and it counts as a
            // failure like a missing tile.
            val failed = images.any { it == null }
                || (tiles.all { it != null } && StaticMap.tilesAllIdentical(tiles.filterNotNull()))
            runOnUiThread {
                if (failed) {
                    loadingView.visibility = View.GONE
                    gridLayout.visibility = View.GONE
                    pinView.visibility = View.GONE
                    errorView.visibility = View.VISIBLE
                } else {
                    // Clears earlier tiles so a successful retry does not add a second set of
                    // cells.
                    gridLayout.removeAllViews()
                    for (bmp in images) {
                        gridLayout.addView(ImageView(this).apply {
                            scaleType = ImageView.ScaleType.FIT_XY   // one tile per cell
                            setImageBitmap(bmp)
                            layoutParams = GridLayout.LayoutParams().apply {
                                // Zero size with weight 1 on both specs makes every cell take an
                                // equal share of the grid.
                                width = 0; height = 0
                                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                                rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                            }
                        })
                    }
                    loadingView.visibility = View.GONE
                    errorView.visibility = View.GONE
                    gridLayout.visibility = View.VISIBLE
                    pinView.visibility = View.VISIBLE
                    // Size the square map canvas to the frame width so the grid fills it exactly,
                    // then drop the pin on the exact point and keep it anchored by its tip.
                    mapFrame.post {
                        val w = mapFrame.width
                        // While the frame has no width, the canvas keeps its layout height and the
                        // pin stays at its layout position.
                        if (w > 0) {
                            mapBox.layoutParams.height = w
                            mapBox.requestLayout()
                            // For example, with w = 1080 the scale is 1.40625, so a pin at pinPx
                            // 384 lands at cx 540.
                            val scale = w.toDouble() / 768.0        // tile canvas is 768px across
                            val cx = (grid.pinPx * scale).toFloat()
                            val cy = (grid.pinPy * scale).toFloat()
                            // Posted again because the pin's own size is known only after its
                            // layout pass.
                            pinView.post {
                                val lp = pinView.layoutParams as FrameLayout.LayoutParams
                                lp.leftMargin = (cx - pinView.width / 2f).toInt()
                                // Puts the pin's bottom edge on the point: a 48px-tall pin at cy
                                // 540 gets topMargin 492.
                                lp.topMargin = (cy - pinView.height).toInt()   // tip at the pin point
                                pinView.layoutParams = lp
                            }
                        }
                    }
                }
            }
        }.start()
    }

    /** Opens the point in the Google Maps app, or in any app that handles the URL. */
    private fun openInGoogleMaps() {
        val url = HomeDetails.googleMapsUrl(lat, lng)
        // Any failure to start an activity, such as no app handling the URL, is swallowed and
        // nothing is shown.
        runCatching {
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
            intent.setPackage("com.google.android.apps.maps")
            // The fallback intent has no package set, so any app that handles the URL may open it.
            if (intent.resolveActivity(packageManager) != null) startActivity(intent)
            else startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)))
        }
    }

    companion object {
        const val EXTRA_PLACE = "place"
        const val EXTRA_LAT = "lat"
        const val EXTRA_LNG = "lng"
        /**
         * Builds the launch intent with the same extra keys that onCreate reads.
         */
        fun intent(ctx: Context, place: String, lat: Double, lng: Double): Intent =
            Intent(ctx, MapActivity::class.java)
                .putExtra(EXTRA_PLACE, place).putExtra(EXTRA_LAT, lat).putExtra(EXTRA_LNG, lng)
    }
}
