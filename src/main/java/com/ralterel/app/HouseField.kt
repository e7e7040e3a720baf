/*
 * Holds a field key, a string-resource label and its default value.
 */
package com.ralterel.app

import androidx.annotation.StringRes

class HouseField(
    val key: String,
    @StringRes val labelRes: Int,
    val def: HouseDefault = HouseDefault.EMPTY,
)
