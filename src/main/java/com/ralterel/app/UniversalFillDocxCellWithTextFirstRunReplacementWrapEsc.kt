package com.ralterel.app

private class UniversalFillDocxCellWithTextFirstRunReplacementWrapEsc(private val receiver: UniversalFill) : (String) -> String {
    /**
     * This is bound to one UniversalFill instance, and every call forwards to its esc.
     */
    override fun invoke(p1: String): String {
        return receiver.esc(p1)
    }
}
