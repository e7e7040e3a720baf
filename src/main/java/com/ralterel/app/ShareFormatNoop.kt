package com.ralterel.app

/** A no-op callback. */
private object ShareFormatNoop : () -> Unit {
  /**
   * Does nothing, so it fits any slot needing a () -> Unit.
   */
  override fun invoke() {
    /* no-op */
  }
}
