/*
 * Each call yields new GridLayout cell params; zero width plus weight 1 splits row width evenly.
 */
package com.ralterel.app

import android.widget.GridLayout

private object CalendarCellLp : () -> GridLayout.LayoutParams {
  override fun invoke() =
    GridLayout.LayoutParams(
      GridLayout.spec(GridLayout.UNDEFINED, 1f),
      GridLayout.spec(GridLayout.UNDEFINED, 1f),
    ).apply { width = 0 }
}
