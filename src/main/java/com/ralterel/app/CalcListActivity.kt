/*
 * Builds one list from every calculator definition and every conversion, styles each row by its
 * id, and on tap opens CalcActivity with the id that row carries. Calculator rows come first, then
 * conversion rows, each in the order of CalcDefs.ALL and CalcDefs.CONVERSIONS. The list position
 * indexes straight into the same rows list for both drawing and clicks.
 */
package com.ralterel.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

/** Calculators & Conversions directory — opens CalcActivity for the chosen entry. */
class CalcListActivity : BaseActivity() {

    /**
     * As built here, each row sets exactly one of defId or convId and leaves the other null.
     */
    data class Row(
        val title: String,
        val sub: String,
        val defId: String? = null,
        val convId: String? = null
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calc_list)

        BottomNav.attach(this, 0)
        EdgeBar.attach(this)
        ThemeManager.applyHeader(this, findViewById<View>(R.id.calcListHeader))

        val rows = CalcDefs.ALL.map { Row(it.title, it.subtitle, defId = it.id) } +
            CalcDefs.CONVERSIONS.map {
                // The conversion with id "wind" gets a fixed subtitle naming three units instead
                // of its from/to pair.
                val sub = if (it.id == "wind") "km/h · m/s · mph — one converter"
                          else "${it.fromUnit} ⇄ ${it.toUnit}"
                Row("Convert — ${it.title}", sub, convId = it.id)
            }
        val lv = findViewById<ListView>(R.id.listCalcs)
        lv.adapter = object : BaseAdapter() {
            override fun getCount() = rows.size
            override fun getItem(i: Int) = rows[i]
            override fun getItemId(i: Int) = i.toLong()
            override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
                // A recycled row view is reused when given, so every field below must be set again
                // on each call to avoid showing stale content.
                val v = convertView
                    ?: layoutInflater.inflate(R.layout.item_calc_row, parent, false)
                val tvName = v.findViewById<TextView>(R.id.tvCalcName)
                val tvSub = v.findViewById<TextView>(R.id.tvCalcSub)
                tvName.text = rows[pos].title
                tvSub.text = rows[pos].sub
                // The style key falls back to "calc" only if a row has neither id; for example,
                // conversion "wind" gives "calc:wind".
                val key = "calc:${rows[pos].defId ?: rows[pos].convId ?: "calc"}"
                val c = CircleUi.styleSurface(this@CalcListActivity, v, key, tvName, tvSub)
                CircleUi.styleSign(
                    this@CalcListActivity, v.findViewById<TextView>(R.id.tvCalcSign), c,
                    if (rows[pos].convId != null) "🔄" else "🧮"
                )
                v.findViewById<ImageView>(R.id.ivCalcChev).setColorFilter(Color.WHITE)
                return v
            }
        }
        lv.setOnItemClickListener { _, _, i, _ ->
            val row = rows[i]
            startActivity(Intent(this, CalcActivity::class.java).apply {
                row.defId?.let { putExtra(CalcActivity.EXTRA_DEF, it) }
                row.convId?.let { putExtra(CalcActivity.EXTRA_CONV, it) }
            })
        }
    }
}
