package com.ralterel.app

/**
 * The one setting that points the outside hosts the app calls (AI draft endpoint, Replicate,
 * Open-Meteo, archive.org, map tiles) at another server, such as the local stand-in server of
 * stubs/: the system property `ralterel.api.base`, else the environment variable
 * `RALTEREL_API_BASE`, e.g. `http://127.0.0.1:8787`. Unset, every URL stays the code's own.
 */
object ApiHosts {

    const val PROPERTY = "ralterel.api.base"
    const val ENV = "RALTEREL_API_BASE"

    /** The base URL that stands in for every host, or null. */
    fun base(): String? = (System.getProperty(PROPERTY) ?: System.getenv(ENV))
        ?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }

    /** [url] as the app calls it: `https://host/path` becomes `<base>/host/path` when a base is set. */
    fun url(url: String): String {
        val b = base() ?: return url
        return b + "/" + url.substringAfter("://")
    }
}
