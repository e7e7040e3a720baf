/*
 * Raises the page margins in a matched XML fragment so each side clears a border drawn from the
 * page edge. Each w:pgMar side becomes the larger of its current twips and that side's border
 * w:space times 20 plus 240. If the fragment has no w:pgBorders with w:offsetFrom="page", or no
 * self-closing w:pgMar, the match is returned unchanged.
 */
package com.ralterel.app

internal object BorderPassReplacement : (MatchResult) -> CharSequence {

  override fun invoke(m: MatchResult): CharSequence {

    val bordersXml = m.value

    val bordersBlock =
      Regex(
        "<w:pgBorders[^>]*w:offsetFrom=\"page\"[^>]*>(.*?)</w:pgBorders>",
        RegexOption.DOT_MATCHES_ALL
      ).find(bordersXml) ?: return m.value

    val pgMar =
      Regex("<w:pgMar[^>]*/>")
        .find(bordersXml)
        ?: return m.value

    // A side missing from pgMar counts as 0.
    fun attr(side: String): Int {
      return Regex("w:$side=\"(\\d+)\"")
        .find(pgMar.value)
        ?.groupValues?.get(1)
        ?.toIntOrNull()
        ?: 0
    }

    // Border spacing is given in points; margins are in twips
    fun space(side: String): Int {
      return Regex("<w:$side[^>]*w:space=\"(\\d+)\"")
        .find(bordersBlock.groupValues[1])
        ?.groupValues?.get(1)
        ?.toInt()
        ?.times(20)
        ?: 0
    }

    // The margin must clear the page-offset border plus a fixed gap
    fun need(side: String): Int {
      // For w:space="24": 24*20+240 = 720, so a margin of 500 becomes 720 while 1440 stays.
      return maxOf(
        attr(side),
        space(side) + 240
      )
    }

    // Only sides already present in pgMar are rewritten; a missing side is not added.
    val newPgMar =
      pgMar.value
        .replace("w:top=\"\\d+\"".toRegex(), "w:top=\"${need("top")}\"")
        .replace("w:right=\"\\d+\"".toRegex(), "w:right=\"${need("right")}\"")
        .replace("w:bottom=\"\\d+\"".toRegex(), "w:bottom=\"${need("bottom")}\"")
        .replace("w:left=\"\\d+\"".toRegex(), "w:left=\"${need("left")}\"")

    return bordersXml.replace(pgMar.value, newPgMar)
  }
}
