package com.ralterel.app

// Body-part / injury-source / injury-nature option lists for the FRM0011 injury report form.

val FRM0011_BODY_PARTS = listOf(
    "Abdomen", "Chest", "Genitalia", "Knee", "Pelvis", "Ankle", "Ear(s)", "Hand", "Leg/Foot",
    "Shoulder", "Arm", "Elbow", "Head", "Mouth", "Teeth", "Back – Lower", "Eye(s)", "Hip",
    "Multiple Parts", "Toe", "Back - Upper", "Face", "Internal Organs", "Neck", "Wrist",
    "Buttocks", "Finger(s)", "Jaw", "Nose", "Other",
)

/**
 * Options stay in the listed order, with "Other" last.
 */
val FRM0011_INJURY_SOURCES = listOf(
    "Bite/Sting", "Caught In/Between Machine or Machinery", "Fall/Slip on Stairs", "Motor Vehicle Accident",
    "Repetitive Motions or Actions", "Burn – Chemical", "Caught In/Between Object Being Handled",
    "Fall/Slip Same Level", "Overexertion", "Rubbed/Abraded by Pressure", "Burn – Steam/Hot Fluids",
    "Contact with", "Fall from Height", "Stepped On/In", "Struck By", "Burn – Welding Operations",
    "Environmental", "Fire/Explosion", "Strain/Stress", "Workplace Violence", "Caught Between/On",
    "Exposure To", "Foreign Matter", "Struck Against", "Other",
)

/**
 * Unlike the body-part and source lists, this list has no "Other" entry.
 */
val FRM0011_INJURY_NATURES = listOf(
    "Abrasion", "Contusion", "Fracture(s)", "Irritation", "Skin Disorder", "Allergic Reaction",
    "Cut/Laceration", "Hearing Loss", "Poisoning", "Amputation", "Dislocation", "Heat Stress",
    "Puncture", "Avulsion", "Electric Shock", "Hernia Rupture", "Sprains", "Burns", "Loss of Eye",
    "Infection", "Musculoskeletal Disorder", "Concussion", "Foreign Body", "Inflammation",
    "Respiratory Condition",
)
