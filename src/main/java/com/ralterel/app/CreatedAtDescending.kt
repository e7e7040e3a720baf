package com.ralterel.app

/** Put the most recently created Observation at the head of the list. */
private class CreatedAtDescending : Comparator<Observation> {
  /**
   * Arguments are swapped, so larger createdAt values sort first.
   */
  override fun compare(a: Observation, b: Observation): Int =
    compareValues(b.createdAt, a.createdAt)
}
