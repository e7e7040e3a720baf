package com.ralterel.app

    // applies repairPurposeClaims to each line against the given headings
    internal class RepairPurposeLine(private val headings: List<String>) : Function1<String, CharSequence> {
        /**
         * headings is fixed at construction and shared by every line processed.
         */
        override fun invoke(line: String): CharSequence = UniversalFill.repairPurposeClaims(line, headings)
    }
