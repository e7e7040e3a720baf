package com.ralterel.app

/** The PPE forms the app distinguishes. */
enum class PpeType { FOAM, PREMOULDED, BANDED, MUFFS, HELMET }
