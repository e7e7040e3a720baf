package com.ralterel.app

/** What kind of input a report field needs. */
enum class FieldKind { NUMBER, BASE_TOGGLE, SELECT }
