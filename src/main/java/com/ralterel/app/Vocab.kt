package com.ralterel.app

/** The fixed pick-lists of the observation register. The first entry of each list leads. */
object Vocab {

    /** The 31 safety elements of the register; [0] is the default of a new observation. */
    val ELEMENTS = listOf(
        "Aerial Lifts/Elevating Work Platforms/Suspended Work Basket",
        "Barricades/Signage",
        "Confined Space Entry",
        "Crane Safety",
        "Earthwork, Concrete, Rebar and Masonry",
        "Electrical Safety",
        "Emergency Preparedness",
        "Falling Object Protection",
        "Excavation, Trenching and Shoring",
        "Fall Protection",
        "Fire Prevention and Protection",
        "Hand and Portable Power Tools",
        "Hazard Communication/Hazardous Chemicals Management",
        "Hazardous Energy Control",
        "Heavy Equipment & Vehicle Safe Operations/Certifications",
        "Hot Work (Welding, Cutting, Burning)/Compressed Gas Cylinders",
        "Housekeeping",
        "Human-Machine Interface Safety",
        "Manual/Material Handling",
        "Material Loading/Unloading",
        "Personal Protective Equipment",
        "Pre-Task Planning (JSA/STA)",
        "Rigging Safety",
        "Scaffolds",
        "Portable Ladders",
        "Shop Equipment/Machine Guarding",
        "Steel Erection",
        "Tool & Equipment Inspections (Color Code)",
        "Construction Site Traffic Management",
        "Marine Operations",
        "Welfare Provisions (Sanitary Eating Areas/Drinking Water/Mosque)",
    )

    /** Risk levels; [1] is the default. */
    val RISKS = listOf("Low Risk", "Medium Risk", "High Risk")

    /** Finding types; [1] is the default. */
    val FINDING_TYPES = listOf(
        "Positive Observation", "Opportunity for Improvement",
        "Minor Non-conformance", "Major Non-conformance",
    )

    /** Whether the finding needs further action. */
    val FURTHER_ACTION = listOf("Yes", "No")
}
