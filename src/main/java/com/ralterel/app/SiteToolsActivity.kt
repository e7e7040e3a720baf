/*
 * Builds the Tools & meters menu and routes each row to its screen. Each key in
 * SiteToolsSpec.ENTRIES becomes a Row of localized strings, in list order. An inline BaseAdapter
 * shows the rows in the ListView. A click opens an activity chosen by the row's tool key. That key
 * is the single link between a row's styling, its glyph and its click target.
 */
package com.ralterel.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

/**
 * Tools & meters menu: one row per SiteToolsSpec.ENTRIES entry, each opening
 * its tool screen.
 */
class SiteToolsActivity : BaseActivity() {

    /**
     * The title and sub fields are display text only, while tool is the key that drives the
     * "tool:<key>" surface style, the glyph lookup and the click dispatch.
     */
    data class Row(val title: String, val sub: String, val tool: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * The layout must be set before any findViewById below, or those lookups would find
         * nothing.
         */
        setContentView(R.layout.activity_site_tools)
        BottomNav.attach(this, 0)
        EdgeBar.attach(this)

        ThemeManager.applyHeader(this, findViewById(R.id.toolsHeader))
        /**
         * An unmatched key still gets a row, using the noise meter's texts, but it keeps its own
         * key k. So signFor returns "•" for it, and a click reaches the else branch and opens
         * NoiseActivity.
         */
        val rows = SiteToolsSpec.ENTRIES.map { k -> when (k) {
            "wind" -> Row(getString(R.string.menu_live_wind), getString(R.string.wind_row_sub), "wind")
            "lux" -> Row(getString(R.string.menu_lux_meter), getString(R.string.lux_row_sub), "lux")
            "height" -> Row(getString(R.string.menu_scaffold_height), getString(R.string.measure_height_sub), "height")
            "depth" -> Row(getString(R.string.menu_excavation_depth), getString(R.string.measure_depth_sub), "depth")
            "check" -> Row(getString(R.string.menu_scaffold_check), getString(R.string.measure_check_sub), "check")
            "lifting" -> Row(getString(R.string.menu_lifting_calculator), getString(R.string.tile_lifting_sub), "lifting")
            "noise" -> Row(getString(R.string.menu_noise_meter), getString(R.string.noise_row_sub), "noise")
            "slogans" -> Row(getString(R.string.slogans_title), getString(R.string.slogans_sub), "slogans")
            "tools" -> Row(getString(R.string.tool_title), getString(R.string.tool_row_sub), "tools")
            else -> Row(getString(R.string.menu_noise_meter), getString(R.string.noise_row_sub), k)
        } }

        findViewById<ListView>(R.id.listTools).apply {
            adapter = object : BaseAdapter() {
                override fun getCount() = rows.size
                override fun getItem(pos: Int) = rows[pos]
                // The row id is just its position, because rows is a fixed list built once in
                // onCreate.
                override fun getItemId(pos: Int) = pos.toLong()
                override fun getView(pos: Int, convert: View?, parent: ViewGroup?): View {
                    // A recycled row from the ListView is reused when offered. Every visible part
                    // is reassigned below, so a reused view shows this row's data.
                    val v = convert ?: layoutInflater.inflate(R.layout.item_calc_row, parent, false)
                    val tvName = v.findViewById<TextView>(R.id.tvCalcName)
                    val tvSub = v.findViewById<TextView>(R.id.tvCalcSub)
                    tvName.text = rows[pos].title
                    tvSub.text = rows[pos].sub
                    // Row surface is styled by its tool key; the returned ink colours the sign.
                    val ink = CircleUi.styleSurface(this@SiteToolsActivity, v, "tool:${rows[pos].tool}", tvName, tvSub)
                // The sign is tinted with the ink returned by styleSurface, so the surface must be
                // styled first.
                CircleUi.styleSign(this@SiteToolsActivity, v.findViewById(R.id.tvCalcSign), ink, SiteToolsSpec.signFor(rows[pos].tool))
                    // The chevron is tinted white on every row, whatever ink the surface produced.
                    v.findViewById<ImageView>(R.id.ivCalcChev).setColorFilter(Color.WHITE)
                    return v
                }
            }
            // Dispatch goes by the tool key rather than by position. For example, "depth" opens
            // SiteMeasureActivity with measure_mode "excavation_depth".
            onItemClickListener = AdapterView.OnItemClickListener { _, _, pos, _ ->
                when (rows[pos].tool) {
                    // Lifting calculator = CalcListActivity.
                    "lifting" -> startActivity(Intent(this@SiteToolsActivity, CalcListActivity::class.java))
                    // The three checks live in the SAME screen, chosen by measure_mode.
                    "height", "depth", "check" -> startActivity(
                        Intent(this@SiteToolsActivity, SiteMeasureActivity::class.java).putExtra(
                            "measure_mode",
                            when (rows[pos].tool) {
                                "height" -> "scaffold_height"
                                "depth" -> "excavation_depth"
                                else -> "scaffold_check"
                            }
                        )
                    )
                    "tools" -> startActivity(Intent(this@SiteToolsActivity, ToolListActivity::class.java))
                    "wind" -> startActivity(Intent(this@SiteToolsActivity, WindActivity::class.java))
                    "lux" -> startActivity(Intent(this@SiteToolsActivity, LuxActivity::class.java))
                    "slogans" -> startActivity(Intent(this@SiteToolsActivity, SlogansActivity::class.java))
                    else -> startActivity(Intent(this@SiteToolsActivity, NoiseActivity::class.java))
                }
            }
        }
    }
}
