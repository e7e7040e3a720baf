package com.ralterel.app

// Band for a lifting (sling) angle: <45° danger, 45–60° caution, >60° safe.
enum class SlingBand { DANGER, CAUTION, OK }
