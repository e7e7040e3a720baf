package com.ralterel.app

/** Pure logic for the enterprise profile screen/header — split out so it is unit-testable
 *  without Android (anything touching Context/View/BitmapFactory cannot be covered by a
 *  plain JVM test). */
object ProfileBits {

    /** Splits one-item-per-line profile text (qualifications/certifications/skills) into
     *  individual list items. Blank lines and surrounding whitespace are dropped. */
    fun lines(text: String): List<String> =
        text.lines().map { it.trim() }.filter { it.isNotEmpty() }

    /** Display name for the header band: trimmed profile full name, or — with no name set —
     *  just the email account's local part (everything before the first '@'), never the whole
     *  address. "" when neither is available. */
    fun headerName(profileName: String, accountEmail: String?): String {
        // Trimmed first, so a whitespace-only name falls through to the email.
        val name = profileName.trim()
        if (name.isNotBlank()) return name
        return accountEmail?.substringBefore('@')?.trim() ?: ""
    }

    /** Display company for the header band: trimmed. Blank when not set. */
    fun headerCompany(company: String): String = company.trim()

    /** What slot the header band's company section takes, in priority order: the company logo
     *  image (when a logo is available), else the company name text (when one is set), else
     *  nothing at all. */
    enum class HeaderCompanySlot { LOGO, NAME, HIDDEN }

    /**
     * The logo wins even when the company name is blank, so check order matters.
     */
    fun headerCompanySlot(logoAvailable: Boolean, company: String): HeaderCompanySlot = when {
        logoAvailable -> HeaderCompanySlot.LOGO
        company.isNotBlank() -> HeaderCompanySlot.NAME
        else -> HeaderCompanySlot.HIDDEN
    }

    /** Up-to-two-letter initials for the avatar placeholder: first letter of the first and last
     *  word, uppercased; a single word gives its first two letters. "" for blank/whitespace-only. */
    fun initials(fullName: String): String {
        // The filter drops the single empty piece that split returns for an empty string. "  ann
        // marie lee " gives [ann, marie, lee], then "AL".
        val parts = fullName.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        return when {
            parts.isEmpty() -> ""
            // "ann" gives "AN"; a one-letter word gives just one letter.
            parts.size == 1 -> parts[0].take(2).uppercase()
            else -> ("" + parts.first().first() + parts.last().first()).uppercase()
        }
    }
}
