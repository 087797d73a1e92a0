/*
 * A small HTTP client. Builder sets a URL and an optional POST body, and execute sends the request
 * synchronously over HttpURLConnection and returns the answer's text.
 */
package games.my.mrgs.internal.api

import java.net.HttpURLConnection
import java.net.URL

enum class MediaType(val value: String) {
    APPLICATION_JSON("application/json; charset=utf-8")
}

/**
 * The constructor is private, so Builder is the only way to make a request.
 */
class HttpRequest private constructor(val url: String, val body: Body?) {

    class Body private constructor(val mediaType: MediaType, val content: String) {
        companion object {
            @JvmStatic
            fun create(mediaType: MediaType, content: String): Body = Body(mediaType, content)
        }
    }

    class Builder {
        /**
         * Empty until url is called; building without it makes execute throw
         * MalformedURLException.
         */
        private var url = ""
        private var body: Body? = null

        fun url(url: String): Builder = apply { this.url = url }

        fun post(body: Body): Builder = apply { this.body = body }

        fun build(): HttpRequest = HttpRequest(url, body)
    }

    /**
     * Sends the request and returns the text of the answer, an error answer's too.
     */
    fun execute(): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // A body turns the request into a POST; without one it stays a GET, the connection's
            // default.
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", body.mediaType.value)
                // Encodes the body as UTF-8, Kotlin's default, which matches the charset in the
                // JSON media type.
                connection.outputStream.use { it.write(body.content.toByteArray()) }
            }
            // Reading responseCode sends the request. Codes of 400 and above keep their text in
            // the error stream, so e.g. a 404's body still comes back.
            val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
            // A missing stream gives empty text.
            return stream?.bufferedReader()?.use { it.readText() } ?: ""
        } finally {
            // Disconnects after the text is read, or on any exception.
            connection.disconnect()
        }
    }
}
