/*
 * Matches knowledge file records whose id appears in the movedIds set.
 */
package com.ralterel.app

private class MigrateKnowledgeMatch(private val movedIds: HashSet<String>) : (KnowledgeFileRec) -> Boolean { override fun invoke(it: KnowledgeFileRec) = movedIds.contains(it.id) }
