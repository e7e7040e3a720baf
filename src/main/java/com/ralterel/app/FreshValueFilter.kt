package com.ralterel.app

// Drops matches whose w:val is 5000 or more
internal object FreshValueFilter : (MatchResult) -> CharSequence {
  override fun invoke(m: MatchResult): CharSequence {
    // A match without a numeric w:val counts as 0 and is kept.
    val v = Regex("w:val=\"(\\d+)\"")
      .find(m.value)
      ?.groupValues?.get(1)
      ?.toIntOrNull()
      ?: 0
    return if (v >= 5000) "" else m.value
  }
}
