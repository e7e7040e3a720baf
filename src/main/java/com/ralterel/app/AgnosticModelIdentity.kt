/*
 * Identity function on agnostic models, used as repairMissingNumbers' default merge step.
 */
package com.ralterel.app

internal object AgnosticModelIdentity : (AgnosticFill.AgnosticModel) -> AgnosticFill.AgnosticModel {
    override fun invoke(readBack: AgnosticFill.AgnosticModel) = readBack
}
