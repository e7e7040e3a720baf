package com.ralterel.app

import java.net.HttpURLConnection
import java.net.URL

/** Static map for the reports: a 3x3 mosaic of plain OpenStreetMap raster
 *  tiles around the project, with the project point given in mosaic pixel
 *  space so a red pin can be drawn there. Every fetch failure is a clean
 *  miss (null), never an exception. */
object StaticMap {
    const val TILE_SIZE = 256
    const val ZOOM = 15
    const val GRID = 3                                   // 3x3 tile mosaic

    /** Plain OpenStreetMap raster tile URL, no key. */
    fun tileUrl(zoom: Int, x: Int, y: Int): String =
        ApiHosts.url("https://tile.openstreetmap.org/$zoom/$x/$y.png")

    /** Continuous (fractional) tile coordinates of a lat/lng at [zoom].
     *  The fractions place the pin at the exact coordinate inside a tile. */
    fun tileXY(lat: Double, lng: Double, zoom: Int = ZOOM): Pair<Double, Double> {
        val n = (1 shl zoom).toDouble()
        val x = (lng + 180.0) / 360.0 * n
        val latRad = Math.toRadians(lat)
        // Web Mercator y grows southward, with 0 at the top edge. At latitude 0 it equals n/2,
        // which is 16384 at zoom 15.
        val y = (1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * n
        return Pair(x, y)
    }

    /** The fetch plan for a GRIDxGRID mosaic centered on [tileXY].
     *  [Grid.center] is the centre tile; [Grid.pinPx]/[Grid.pinPy] is the
     *  project point in mosaic pixel space. */
    fun grid(lat: Double, lng: Double, zoom: Int = ZOOM): Grid {
        val (fx, fy) = tileXY(lat, lng, zoom)
        // Valid lat/lng give non-negative fx/fy, so toInt acts as floor here.
        val cx = fx.toInt()
        val cy = fy.toInt()
        val half = GRID / 2
        // Rows are built top to bottom and dx varies fastest, so tiles and tileUrls are row-major
        // from the top-left tile.
        val tiles = (-half..half).flatMap { dy ->
            (-half..half).map { dx -> Tile(cx + dx, cy + dy) }
        }
        return Grid(
            center = Tile(cx, cy),
            tiles = tiles,
            tileUrls = tiles.map { tileUrl(zoom, it.x, it.y) },
            pinPx = (fx - (cx - half)) * TILE_SIZE,
            pinPy = (fy - (cy - half)) * TILE_SIZE,
        )
    }

    data class Grid(val center: Tile, val tiles: List<Tile>, val tileUrls: List<String>,
                    val pinPx: Double, val pinPy: Double)

    data class Tile(val x: Int, val y: Int)

    /** True when at least two non-empty tiles are all byte-identical, which
     *  marks a service answering every request with the same placeholder tile. */
    fun tilesAllIdentical(tiles: List<ByteArray>): Boolean =
        tiles.size >= 2 && tiles.first().isNotEmpty() &&
            tiles.all { it.contentEquals(tiles.first()) }

    /** Offline-safe fetch of one tile: connect/read timeouts and a single
     *  retry. Returns null on any miss rather than throwing; the caller decides
     *  whether a partial grid still paints. */
    fun fetchTile(url: String): ByteArray? {
        // Two attempts in total, with no pause between them.
        repeat(2) {
            val bytes = runCatching {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 6000
                    readTimeout = 6000
                    // OSM usage policy asks for an identifying user agent.
                    setRequestProperty("User-Agent", USER_AGENT)
                }
                // A non-200 response yields null, and any exception is swallowed by runCatching;
                // both lead to the retry.
                if (conn.responseCode != 200) null else conn.inputStream.use { it.readBytes() }
            }.getOrNull()
            // An empty body counts as a miss, so it is retried instead of returned.
            if (bytes != null && bytes.isNotEmpty()) return bytes
        }
        return null
    }

    const val USER_AGENT = "RalteRel/1.8"
}
