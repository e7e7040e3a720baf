@file:JvmName("ModelsKt")

package com.ralterel.app

/** Name of the Knowledge Vault file folder. */
const val KNOWLEDGE_VAULT_FOLDER = "Knowledge Books & Files"
