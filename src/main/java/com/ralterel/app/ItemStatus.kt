package com.ralterel.app

/** Bewertung eines Kontrollpunkts: Ok / Fehlt / Kann ich nicht beurteilen. */
enum class ItemStatus { OK, MISSING, CANT_TELL }
