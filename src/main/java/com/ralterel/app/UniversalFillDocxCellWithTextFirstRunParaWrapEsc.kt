package com.ralterel.app

internal class UniversalFillDocxCellWithTextFirstRunParaWrapEsc(private val receiver: UniversalFill) : (String) -> String {
    override fun invoke(p1: String): String {
        // This is bound to one UniversalFill instance, and every call forwards to its esc.
        return receiver.esc(p1)
    }
}
