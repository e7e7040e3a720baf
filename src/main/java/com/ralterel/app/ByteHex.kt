/*
 * Formats one byte as two lowercase hex digits; a negative byte gives its unsigned form, so -1
 * becomes "ff".
 */
package com.ralterel.app

internal val ByteHex = { b: Byte -> "%02x".format(b) }
