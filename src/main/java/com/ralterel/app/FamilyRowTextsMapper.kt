/*
 * Splits a row match into cells with cellRe and maps each to text, keeping cell order.
 */
package com.ralterel.app

class FamilyRowTextsMapper(
    private val cellRe: Regex,
    private val shared: ArrayList<String>
) : (MatchResult) -> List<String> {
    override fun invoke(rm: MatchResult): List<String> =
        cellRe.findAll(rm.value).map(FamilyCellTextMapper(shared)).toList()
}
