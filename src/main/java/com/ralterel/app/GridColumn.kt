/*
 * Builds one grid column element, e.g. 120 gives <a:gridCol w="120"/>.
 */
package com.ralterel.app

val gridColumn = { w: Long -> """<a:gridCol w="$w"/>""" }
