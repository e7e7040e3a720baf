package com.ralterel.app

/** A name counts as a role when it is a generic approval role or ends with " by". */
object FurnitureRoleLike : (String) -> Boolean {
    /**
     * Case-sensitive and untrimmed, so "Approved By" fails the suffix test.
     */
    override fun invoke(n: String): Boolean = n in AgnosticFill.GENERIC_APPROVAL_ROLES || n.endsWith(" by")
}
