/*
 * Names one group and lists its styles as integers.
 */
package com.ralterel.app

data class CatalogGroup(
    val name: String,
    val styles: List<Int>
)
