package com.ralterel.app

/** A tile on the home menu; optional flags default to off. */
data class Tile(
  val icon: Int,
  val name: String,
  val sub: String,
  val wide: Boolean = false,
  val ask: Boolean = false,
  val obsSub: Boolean = false,
  val incDot: Boolean = false,
  val onClick: () -> Unit,
)
