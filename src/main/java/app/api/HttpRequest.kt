/*
 * Blocking HTTP client whose get, post and map-based variants all build a URL or body and pass it
 * to request. request rewrites the URL through route, applies the headers gathered by addHeader,
 * asks for gzip, sets 10-second timeouts and returns the body text, or null for an error status or
 * exception. Each instance keeps state across calls: headers apply to every later request, and
 * responseCode holds the status of the last request that reached a response.
 */
package app.api

import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream

class HttpRequest {
    var headers: HashMap<String, String>? = null
    var responseCode = 0

    @JvmOverloads
    fun getWithParams(
        urlString: String,
        params: Map<String, *>? = null,
        followRedirects: Boolean = true
    ): String? {
        // Pairs are joined as key=value with "&", and entries with null values are skipped: {a=1,
        // b=null, c=x} gives "a=1&c=x". Values are not URL-encoded here, so callers pass them
        // encoded. A map of only nulls gives null, leaving the URL unchanged.
        val query = params?.let { p ->
            val sb = StringBuilder()
            p.forEach { (key, value) ->
                value?.let {
                    sb.append(key + "=" + it + "&")
                }
            }
            if (sb.isNotEmpty()) sb.substring(0, sb.length - 1) else null
        }
        val url = if (query == null) urlString else "$urlString?$query"
        return request(url, "GET", null, followRedirects)
    }

    @JvmOverloads
    fun get(urlString: String, followRedirects: Boolean = true): String? {
        return request(urlString, "GET", null, followRedirects)
    }

    @JvmOverloads
    fun post(
        url: String,
        body: String? = null,
        followRedirects: Boolean = true
    ): String? {
        return request(url, "POST", body, followRedirects)
    }

    @JvmOverloads
    fun postWithParams(
        url: String,
        params: Map<String, *>? = null,
        followRedirects: Boolean = true
    ): String? {
        // Same key=value& format as the query string, sent as the POST body; null values are
        // skipped.
        val body = params?.let { p ->
            val sb = StringBuilder()
            p.forEach { (key, value) ->
                value?.let {
                    sb.append(key + "=" + it + "&")
                }
            }
            if (sb.isNotEmpty()) sb.substring(0, sb.length - 1) else null
        }
        return request(url, "POST", body, followRedirects)
    }

    fun addHeader(key: String, value: String): HttpRequest {
        // The first call creates the map; a repeated key replaces its value, and returning this
        // allows chaining.
        headers = headers ?: HashMap<String, String>().apply { headers = this }
        headers!![key] = value
        return this
    }

    fun request(
        urlString: String,
        method: String,
        body: String?,
        followRedirects: Boolean
    ): String? {
        var response: String? = null
        var connection: HttpURLConnection? = null
        try {
            val url = URL(route(urlString))
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = method

            if (method == "POST") {
                connection.doInput = true
                connection.doOutput = true
            }

            connection.setRequestProperty("User-Agent", "gzip")
            // Caller headers are applied after the default User-Agent, so one set through
            // addHeader replaces it.
            headers?.forEach { (key, value) ->
                connection.setRequestProperty(key, value)
            }
            // Because Accept-Encoding is set by hand, the response body arrives compressed, and
            // request unzips it itself when Content-Encoding says gzip.
            if (headers?.containsKey("Accept-Encoding") != true) {
                connection.setRequestProperty("Accept-Encoding", "gzip")
            }

            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            // With false, 3xx responses come back as they are; being below 400, their body is read
            // and returned.
            if (followRedirects == false) {
                connection.instanceFollowRedirects = false
            }

            // Getting the output stream already opens the connection, so the body is written
            // before connect, which then does nothing more.
            body?.let {
                DataOutputStream(connection.outputStream).use { wr ->
                    wr.write(it.toByteArray(Charsets.UTF_8))
                }
            }

            connection.connect()
            responseCode = connection.responseCode
            val contentEncoding = connection.contentEncoding

            // Only statuses below 400 produce a returned body. For 4xx and 5xx the error stream is
            // read but response stays null, while responseCode still holds the status.
            if (responseCode < 400) {
                var inputStream = connection.inputStream
                if ("gzip".equals(contentEncoding, ignoreCase = true)) {
                    inputStream = GZIPInputStream(inputStream)
                }
                response = inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                    reader.readText()
                }
            } else {
                connection.errorStream.bufferedReader(Charsets.UTF_8).use { reader ->
                    reader.readText()
                }
            }
        } catch (e: Exception) {
            // Any exception, such as a malformed URL, a timeout or an I/O error, leads to null; if
            // it happens before the status is read, responseCode keeps its previous value.
            e.printStackTrace()
        } finally {
            connection?.disconnect()
        }
        return response
    }

    companion object {
        /**
         * With the system property spick.api set to a base URL (the API server on this machine),
         * requests for the app's *.example hosts and the Naver profile call go there, path and
         * query kept; without it every URL stands.
         */
        @JvmStatic
        fun route(urlString: String): String {
            val base = System.getProperty("spick.api") ?: return urlString
            val m = Regex("^https?://([^/:]+)(:\\d+)?(.*)$").find(urlString) ?: return urlString
            val host = m.groupValues[1]
            return if (host.endsWith(".example") || host == "openapi.naver.com") base + m.groupValues[3] else urlString
        }
    }
}
