package com.ralterel.app

/** Render each Observation as a bulleted line. */
private object ItemLine : (Observation) -> CharSequence {
  /**
   * Example: itemNo 3, element "Guardrail" gives "• #3 Guardrail".
   */
  override fun invoke(o: Observation): CharSequence = "\u2022 #${o.itemNo} ${o.element}"
}
