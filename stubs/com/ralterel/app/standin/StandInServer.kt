// Stand-in for the outside HTTP hosts the app calls (the AI draft endpoint, Replicate, Open-Meteo
// forecast and geocoding, archive.org, OpenStreetMap tiles): one small local server that answers
// each request with a reply computed from it, in the shape the app's parsers read. The app is
// pointed at it by the setting in ApiHosts: a request for https://<host>/<path> arrives here as
// /<host>/<path>. It holds no outside data: the AI replies come from StandInModel, the weather
// from StandInWeather, books and tiles are made on the spot.
//
// Start: mvn -B -q -o compile exec:java -Dexec.mainClass=com.ralterel.app.standin.StandInServer [-Dstandin.port=PORT]
package com.ralterel.app.standin

import com.ralterel.app.MiniJson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

object StandInServer {

    const val DEFAULT_PORT = 8787

    /** Pictures made for poster predictions, by id. */
    private val pictures = ConcurrentHashMap<String, ByteArray>()

    private class Reply(val code: Int, val body: ByteArray, val type: String) {
        constructor(code: Int, json: Map<String, Any?>) :
            this(code, MiniJson.write(json).toByteArray(), "application/json")
    }

    /** Starts the server on 127.0.0.1:[port] (0 picks a free port); its base URL is [baseOf]. */
    fun start(port: Int = DEFAULT_PORT): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { ex -> try { answer(ex) } finally { ex.close() } }
        server.start()
        return server
    }

    fun baseOf(server: HttpServer) = "http://127.0.0.1:${server.address.port}"

    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(args.firstOrNull()?.toIntOrNull() ?: System.getProperty("standin.port")?.toIntOrNull() ?: DEFAULT_PORT)
        println("Stand-in server on ${baseOf(server)} - point the app at it with RALTEREL_API_BASE=${baseOf(server)}")
    }

    private fun answer(ex: HttpExchange) {
        val reply = try {
            route(ex)
        } catch (e: Exception) {
            Reply(400, mapOf("error" to mapOf("message" to (e.message ?: "Bad request"), "status" to "INVALID_ARGUMENT")))
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, reply.body.size.toLong().takeIf { it > 0 } ?: -1)
        if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun route(ex: HttpExchange): Reply {
        val parts = ex.requestURI.rawPath.trimStart('/').split('/')
        val host = parts.first()
        val path = parts.drop(1).map { URLDecoder.decode(it, "UTF-8") }
        val self = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1")
        val body = if (ex.requestMethod == "POST") ex.requestBody.readBytes().toString(Charsets.UTF_8) else ""
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        return when {
            host == "ai-functions.example" && path == listOf("aiDraft") -> aiDraft(bearer, body)
            host == "api.replicate.com" && path.size == 5 && path[1] == "models" && path[4] == "predictions" ->
                replicate(bearer, "${path[2]}/${path[3]}", body, self)
            host == "replicate.delivery" && path.size == 2 ->
                pictures[path[1].substringBefore('.')]?.let { Reply(200, it, "image/png") } ?: notFound()
            host == "api.open-meteo.com" && path == listOf("v1", "forecast") -> Reply(200, StandInWeather.forecast(query(ex)))
            host == "geocoding-api.open-meteo.com" && path == listOf("v1", "search") -> Reply(200, StandInWeather.geocode(query(ex)))
            host == "archive.org" -> archive(path, query(ex))
            host == "tile.openstreetmap.org" && path.size == 3 -> tile(path)
            else -> notFound()
        }
    }

    private fun notFound() = Reply(404, mapOf("detail" to "Not found."))

    private fun unauthenticated() = Reply(401, mapOf("detail" to "You did not pass a valid authentication token."))

    // ---- AI draft endpoint (callable format) ----

    private fun callableError(code: Int, status: String, message: String) =
        Reply(code, mapOf("error" to mapOf("message" to message, "status" to status)))

    /** The signed-in account an ID token names, or null when it is malformed or expired. */
    private fun tokenUid(token: String): String? = runCatching {
        // A token here is "standin." followed by the base64url of a JSON claims object, and only
        // its sub and exp are read. No signature is checked, unlike the signed Firebase ID tokens
        // a callable function verifies.
        val claims = MiniJson.obj(MiniJson.parse(String(Base64.getUrlDecoder().decode(token.removePrefix("standin.")))))
        val exp = MiniJson.num(claims["exp"]).toLong()
        MiniJson.str(claims["sub"])?.takeIf { it.isNotBlank() && exp * 1000 > System.currentTimeMillis() }
    }.getOrNull()

    private fun aiDraft(bearer: String, body: String): Reply {
        tokenUid(bearer) ?: return callableError(401, "UNAUTHENTICATED", "Sign in to use the server AI.")
        val data = MiniJson.obj(MiniJson.obj(MiniJson.parse(body))["data"])
        val prompt = MiniJson.str(data["prompt"]).orEmpty()
        val images = MiniJson.arr(data["images"]).mapNotNull { MiniJson.str(it) }
        if (prompt.isBlank()) return callableError(400, "INVALID_ARGUMENT", "The request has no prompt.")
        val text = StandInModel.reply(prompt, images, MiniJson.str(data["system"]).orEmpty())
        return Reply(200, mapOf("result" to mapOf("text" to text)))
    }

    // ---- Replicate ----

    private fun replicate(bearer: String, model: String, body: String, self: String): Reply {
        // Any non-empty bearer token passes, where Replicate rejects a request whose token is not
        // a valid API token.
        if (bearer.isEmpty()) return unauthenticated()
        val input = MiniJson.obj(MiniJson.obj(MiniJson.parse(body))["input"])
        val id = StandInModel.idOf(body)
        var error: String? = null
        val output: Any? = when (model) {
            "google/gemini-2.5-flash" -> StandInModel.reply(
                MiniJson.str(input["prompt"]).orEmpty(),
                MiniJson.arr(input["images"]).mapNotNull { MiniJson.str(it) },
                MiniJson.str(input["system_instruction"]).orEmpty(),
            ).chunked(200)
            // This host has no speech model: the prediction fails.
            "openai/whisper" -> { error = "No speech model runs on this host."; null }
            "black-forest-labs/flux-schnell" -> {
                pictures[id] = StandInModel.picture(MiniJson.str(input["prompt"]).orEmpty(), input["aspect_ratio"] as? String)
                listOf("$self/replicate.delivery/$id.png")
            }
            else -> return Reply(404, mapOf("detail" to "The requested model does not exist here."))
        }
        // The prediction is already succeeded or failed when it is created. Replicate usually
        // answers a create with a prediction that is still starting, which the caller polls until
        // it ends.
        return Reply(201, linkedMapOf(
            "id" to id, "model" to model, "status" to if (error == null) "succeeded" else "failed", "output" to output, "error" to error,
        ))
    }

    // ---- archive.org ----

    private fun slug(s: String) = s.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "untitled" }

    private fun titleOf(id: String) = id.split('-').joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } }

    private fun archive(path: List<String>, q: Map<String, String>): Reply = when {
        path == listOf("advancedsearch.php") -> {
            val title = q["q"].orEmpty().replace(Regex("\\s+AND\\s+mediatype:texts\\s*$"), "").trim()
            // Archive.org runs a real search, but here any non-empty title yields exactly one
            // item, named from the slug of that text, whether or not such a book exists.
            val docs = if (title.isEmpty()) emptyList() else listOf(mapOf("identifier" to slug(title), "title" to titleOf(slug(title))))
            Reply(200, mapOf("response" to mapOf("numFound" to docs.size, "start" to 0, "docs" to docs)))
        }
        path.size == 2 && path[0] == "metadata" -> {
            val id = path[1]
            Reply(200, mapOf(
                "metadata" to mapOf("identifier" to id, "title" to titleOf(id), "mediatype" to "texts"),
                "files" to listOf(
                    mapOf("name" to "$id.pdf", "format" to "Text PDF", "size" to StandInModel.book(titleOf(id)).size.toString()),
                    mapOf("name" to "${id}_meta.xml", "format" to "Metadata", "size" to "0"),
                ),
            ))
        }
        path.size == 3 && path[0] == "download" && path[2] == "${path[1]}.pdf" ->
            Reply(200, StandInModel.book(titleOf(path[1])), "application/pdf")
        else -> notFound()
    }

    // ---- map tiles ----

    /** A 256-pixel tile drawn from its own z/x/y: a land colour of its place and a grid with its x and y. */
    private fun tile(path: List<String>): Reply {
        val z = path[0].toInt()
        val x = path[1].toInt()
        val y = path[2].removeSuffix(".png").toInt()
        val n = 1 shl z
        if (x !in 0 until n || y !in 0 until n) return notFound()
        // The tile shows a tinted grid and its own z/x/y instead of map data; only the range check
        // on x and y matches real tiles.
        val img = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(200 + (x % 5) * 8, 220 + (y % 3) * 10, 190)
        g.fillRect(0, 0, 256, 256)
        g.color = Color(255, 255, 255)
        for (i in 0..256 step 64) { g.fillRect(i - 2, 0, 4, 256); g.fillRect(0, i - 2, 256, 4) }
        g.color = Color(90, 90, 90)
        g.drawString("$z/$x/$y", 8, 20)
        g.dispose()
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        return Reply(200, out.toByteArray(), "image/png")
    }
}
