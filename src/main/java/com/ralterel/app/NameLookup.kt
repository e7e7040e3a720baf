/*
 * Maps an id to its name, returning an empty string for unknown ids.
 */
package com.ralterel.app

private class NameLookup(private val names: Map<String, String>) : (String) -> String {
  override fun invoke(id: String): String = names[id].orEmpty()
}
