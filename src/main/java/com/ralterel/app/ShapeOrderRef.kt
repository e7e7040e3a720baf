package com.ralterel.app

/** Reference to the `shapeOrder` helper of `deriveFaceShapeGuide`, bound to the
 * list of shapes seen so far. */
internal class ShapeOrderRef(private val seen: ArrayList<String>) : (String, String) -> Int {
    /**
     * The same seen list is passed on every call and is not copied here.
     */
    override fun invoke(a: String, b: String) = PhotoCatalog.`deriveFaceShapeGuide$shapeOrder`(seen, a, b)
}
