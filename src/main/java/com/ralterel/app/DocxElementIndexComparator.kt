/*
 * Orders DocxElement values by ascending index, so an element with index 2 sorts before one with
 * index 5.
 */
package com.ralterel.app

internal val DocxElementIndexComparator: Comparator<DocxElement> =
    compareBy<DocxElement> { it.index }
