package com.ralterel.app

/** A safety element of the register: one of [Vocab.ELEMENTS], kept as its name. */
typealias Element = String
