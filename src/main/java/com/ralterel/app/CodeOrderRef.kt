package com.ralterel.app

/** As [ShapeOrderRef] — reference to [PhotoCatalog.codeOrder]. */
internal class CodeOrderRef(private val receiver: PhotoCatalog) : (String, String) -> Int {
    /**
     * Ordering follows the codeOrder of the bound catalog instance.
     */
    override fun invoke(a: String, b: String) = receiver.codeOrder(a, b)
}
