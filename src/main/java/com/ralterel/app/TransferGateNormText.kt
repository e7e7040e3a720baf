/*
 * Wraps normGateValue as a plain String-to-String function value for passing to other calls.
 */
package com.ralterel.app

val TransferGateNormText = { s: String -> UniversalFill.normGateValue(s) }
