package com.ralterel.app

/**
 * Groups paragraphs by heading key value and kind, with an optional heading paragraph.
 */
class Run(val headingKeyVal: String, val kind: String, val paras: List<BPara>, val headingPara: BPara?)
