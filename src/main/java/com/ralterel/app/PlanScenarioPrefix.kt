/*
 * Predicate that matches lines beginning exactly with the plan-scenario label.
 */
package com.ralterel.app

private val PLAN_SCENARIO = { line: String -> line.startsWith("Plan Scenario:") }
