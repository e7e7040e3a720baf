package com.ralterel.app

// Approval-role-like heading: a generic approval role or any "X by" label.
internal val RoleLike: (String) -> Boolean = { n: String ->
    n in UniversalFill.GENERIC_APPROVAL_ROLES || n.endsWith(" by")
}
