package com.ralterel.app

/** A tile in the site tool grid. */
data class ToolTile(val art: Int, val name: String, val sub: String, val onClick: () -> Unit)
