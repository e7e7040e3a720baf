/*
 * Merges a repaired prose model with the tables model held here, passing the prose model first to
 * mergeAgnosticModels.
 */
package com.ralterel.app

internal class MergeWithTables(
    private val tablesModel: AgnosticFill.AgnosticModel
) : (AgnosticFill.AgnosticModel) -> AgnosticFill.AgnosticModel {
    override fun invoke(repairedProse: AgnosticFill.AgnosticModel): AgnosticFill.AgnosticModel {
        return UniversalFill.mergeAgnosticModels(repairedProse, tablesModel)
    }
}
