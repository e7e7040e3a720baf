/*
 * Holds one paragraph's start and end positions, its XML, visible text and heading data.
 */
package com.ralterel.app

class BPara(val start: Int, val end: Int, val xml: String, val text: String, val heading: Boolean, val headingKeyVal: String)
