package com.ralterel.app

object PptxFill {

    private fun setFrame(shapeXml: String, target: Rect, groups: List<GroupSpan>, insertionPos: Int,): String {
        var x = target.x; var y = target.y; var cx = target.cx; var cy = target.cy
        // Convert the target frame into the child coordinates of every group enclosing the insertion point.
        for (g in groups.filter { insertionPos > it.start && insertionPos < it.end }
            .sortedBy { it.start }) {
            val t = g.xfrm
            if (t.chExtCx != 0L && t.extCx != 0L) {
                // Maps the parent frame into child space in integer Long arithmetic, multiplying
                // before dividing. For example, offX=1000, extCx=2000, chOffX=0, chExtCx=4000 and
                // x=1500 give x=1000. A zero extent leaves that axis unconverted rather than
                // dividing by zero.
                x = t.chOffX + (x - t.offX) * t.chExtCx / t.extCx
                cx = cx * t.chExtCx / t.extCx
            }
            if (t.chExtCy != 0L && t.extCy != 0L) {
                y = t.chOffY + (y - t.offY) * t.chExtCy / t.extCy
                cy = cy * t.chExtCy / t.extCy
            }
        }
        val xfrmRe = Regex("<a:xfrm>.*?</a:xfrm>", RegexOption.DOT_MATCHES_ALL)
        val existing = xfrmRe.find(shapeXml)?.value
        return if (existing != null) {
            val patched = existing
                .replaceFirst(Regex("x=\"[^\"]*\""), "x=\"$x\"")
                .replaceFirst(Regex("y=\"[^\"]*\""), "y=\"$y\"")
                .replaceFirst(Regex("cx=\"[^\"]*\""), "cx=\"$cx\"")
                .replaceFirst(Regex("cy=\"[^\"]*\""), "cy=\"$cy\"")
            shapeXml.replace(existing, patched)
        } else {
            // Without an spPr tag, the shape is returned untouched.
            val anchor = Regex("<p:spPr[^>]*>").find(shapeXml) ?: return shapeXml
            val frame = "<a:xfrm><a:off x=\"$x\" y=\"$y\"/><a:ext cx=\"$cx\" cy=\"$cy\"/></a:xfrm>"
            shapeXml.substring(0, anchor.range.last + 1) + frame + shapeXml.substring(anchor.range.last + 1)
        }
    }

    private val PARA_RE = Regex("<a:p>.*?</a:p>", RegexOption.DOT_MATCHES_ALL)
    private val TEXT_RE = Regex("<a:t>(.*?)</a:t>")

    /**
     * Set a carrier's body text size (`sz` on `a:rPr` and `a:endParaRPr`, or a new
     * `a:defRPr` when no size is present) to the largest size from 32 down to 14 pt
     * whose estimated wrapped height fits the box, and stretch the line spacing to
     * use the remaining height. Returns the shape unchanged when it has no text,
     * starts with "This slide presents ", or no size fits.
     */
    private fun fitCarrierText(shape: String, widthIn: Double, heightIn: Double): String {
        val paragraphs = PARA_RE.findAll(shape).toList()
        if (paragraphs.isEmpty()) return shape
        val textPerPara = paragraphs.map { TEXT_RE.findAll(it.value).joinToString("") { m -> m.groupValues[1] } }
        if (textPerPara.all { it.isBlank() }) return shape

        val contentText = textPerPara.joinToString("\n")
        if (contentText.trimStart().startsWith("This slide presents ")) return shape


        val wrapW = (widthIn - 0.2).coerceAtLeast(0.5)
        val availH = (heightIn - 0.1).coerceAtLeast(0.5)

        // Rough count of wrapped lines for all paragraphs at the given point size.
        fun linesAt(pt: Int): Int {
            // For example, a 4.0 in wrap width at 20 pt allows 27 characters per line, never fewer
            // than 1.
            val charsPerLine = maxOf(1, (wrapW * 139.4 / pt).toInt())
            var lines = 0
            for (text in textPerPara) {
                val words = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
                // A paragraph with no words still counts as one line.
                if (words.isEmpty()) { lines += 1; continue }
                var pl = 0; var cur = 0
                for (word in words) {
                    // A word longer than a line ends any partial line, then takes ceil(length /
                    // charsPerLine) lines of its own.
                    if (word.length > charsPerLine) {
                        if (cur > 0) { pl += 1; cur = 0 }
                        pl += Math.ceil(word.length.toDouble() / charsPerLine).toInt()
                        continue
                    }
                    cur = if (cur == 0) word.length else cur + 1 + word.length
                    // When a word overflows the line, it starts the next line.
                    if (cur > charsPerLine) { pl += 1; cur = word.length }
                }
                if (cur > 0) pl += 1
                lines += maxOf(1, pl)
            }
            return lines
        }

        var best = 0
        var lineScale = 1.0
        for (pt in 32 downTo 14) {
            // Estimated height in inches is lines × pt / 60. For example, 10 lines at 18 pt give
            // 3.0, and sizes are tried from largest down.
            val h = linesAt(pt) * pt / 60.0
            if (h <= availH) {
                best = pt
                // Spare height stretches line spacing, capped at 2.2×. For example, availH 4.5 and
                // h 3.0 give 1.5, which is written as spcPct 150000.
                lineScale = minOf(2.2, availH / h)
                break
            }
        }
        if (best == 0) return shape

        val rPrSz = Regex("<a:rPr([^>]*?)(/?)>")
        val endParaSz = Regex("<a:endParaRPr([^>]*?)(/?)>")
        val lnSpc = Regex("<a:lnSpc>.*?</a:lnSpc>", RegexOption.DOT_MATCHES_ALL)
        val pPrMatch = Regex("<a:pPr[^>]*?/?>")

        fun fitPara(paragraph: String): String {
            val swappedRPr = rPrSz.replace(paragraph) {
                "<a:rPr${it.groupValues[1].replace(Regex("\\s*sz=\"\\d+\""), "")} sz=\"${best * 100}\"${it.groupValues[2]}>"
            }
            var curParagraph = endParaSz.replace(swappedRPr) {
                "<a:endParaRPr${it.groupValues[1].replace(Regex("\\s*sz=\"\\d+\""), "")} sz=\"${best * 100}\"${it.groupValues[2]}>"
            }
            // Only a paragraph without any sz gets a default run size inside its pPr.
            if (!curParagraph.contains("sz=\"")) {
                val defRPr = "<a:defRPr sz=\"${best * 100}\"/>"
                val pPr = pPrMatch.find(curParagraph)
                curParagraph = when {
                    pPr == null -> curParagraph.replaceFirst("<a:p>", "<a:p><a:pPr>$defRPr</a:pPr>")
                    pPr.value.endsWith("/>") -> curParagraph.substring(0, pPr.range.first) + pPr.value.dropLast(2) + ">" + defRPr + "</a:pPr>" + curParagraph.substring(pPr.range.last + 1)
                    else -> {
                        val insertAt = curParagraph.indexOf('>', pPr.range.first) + 1
                        curParagraph.substring(0, insertAt) + defRPr + curParagraph.substring(insertAt)
                    }
                }
            }
            val lnSpcElement = "<a:lnSpc><a:spcPct val=\"${(lineScale * 100000).toInt()}\"/></a:lnSpc>"
            val pPr = pPrMatch.find(curParagraph)
            curParagraph = when {
                pPr == null -> curParagraph.replaceFirst("<a:p>", "<a:p><a:pPr>$lnSpcElement</a:pPr>")
                // An existing lnSpc is replaced rather than a second one added.
                lnSpc.containsMatchIn(curParagraph) -> lnSpc.replace(curParagraph, lnSpcElement)
                pPr.value.endsWith("/>") -> curParagraph.substring(0, pPr.range.first) + pPr.value.dropLast(2) + ">" + lnSpcElement + "</a:pPr>" + curParagraph.substring(pPr.range.last + 1)
                else -> {
                    val insertAt = pPr.value.indexOf('>') + 1
                    curParagraph.substring(0, pPr.range.first) + pPr.value.substring(0, insertAt) + lnSpcElement + pPr.value.substring(insertAt) + curParagraph.substring(pPr.range.last + 1)
                }
            }
            
            return curParagraph
        }

        return PARA_RE.replace(shape) { fitPara(it.value) }
    }

    private fun shapeHasLineOrFill(spPr: String): Boolean {
        val hasLine = Regex("<a:ln[\\s/>]").containsMatchIn(spPr) || Regex("<a:lnRef[^>]*><a:(schemeClr|srgbClr|scrgbClr|sysClr)").containsMatchIn(spPr)
        // An explicit noFill means no fill, even if a fill element is also present.
        val hasFill = !spPr.contains("<a:noFill/>") &&
            (spPr.contains("<a:solidFill>") || spPr.contains("<a:gradFill>") || spPr.contains("<a:pattFill>") || Regex("<a:fillRef[^>]*><a:(schemeClr|srgbClr|scrgbClr|sysClr)").containsMatchIn(spPr))
        return hasLine || hasFill
    }

}
