/*
 * Immutable value holding a text, two integer positions and a style string.
 */
package com.ralterel.app

data class GatePara(val text: String, val start: Int, val end: Int, val style: String)
