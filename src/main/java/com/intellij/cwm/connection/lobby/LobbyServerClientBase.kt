/*
 * Gives lobby clients one HTTP round trip. sendJsonRequest opens a connection, writes the JSON
 * body with its content type and any extra headers, and returns the status with the body text.
 * jsonPostRequest then checks the status and parses the body into the reified type T with the
 * given Gson. The result pairs the parsed object with the status, so a caller can tell an allowed
 * error answer from a 2xx one.
 */
package com.intellij.cwm.connection.lobby

import com.google.gson.Gson
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.net.HttpURLConnection
import java.net.URI

internal abstract class LobbyServerClientBase(configuration: LobbyServerSessionClientConfigurations) {
  /**
   * javaClass is the runtime subclass, so log lines carry the concrete client's name.
   */
  protected val logger: Logger = LoggerFactory.getLogger(javaClass)

  protected inline fun <reified T : Any> jsonPostRequest(description: String,
                                                         url: URI,
                                                         method: String,
                                                         requestString: String,
                                                         allowedHttpErrorCodes: Set<Int>,
                                                         jsonFormat: Gson,
                                                         additionalHeaders: Map<String, String>): Pair<T, Int> {
    val (responseCode, responseString) = sendJsonRequest(url, method, requestString, additionalHeaders)
    // A status passes only if it is 2xx or listed in allowedHttpErrorCodes; for example,
    // description "Session info" with a 404 and an empty set throws "Session info failed: HTTP
    // 404".
    if (responseCode !in 200..299 && responseCode !in allowedHttpErrorCodes) {
      throw ErrorHttpResponseException(responseCode, "$description failed: HTTP $responseCode")
    }
    return Pair(jsonFormat.fromJson(responseString, T::class.java), responseCode)
  }

  // Sends the JSON body and returns the response code and body; a failed connection throws its IOException
  protected fun sendJsonRequest(url: URI, method: String, requestString: String, additionalHeaders: Map<String, String>): Pair<Int, String> {
    val connection = url.toURL().openConnection() as HttpURLConnection
    try {
      connection.requestMethod = method
      connection.doOutput = true
      connection.setRequestProperty("Content-Type", "application/json")
      additionalHeaders.forEach { (name, value) -> connection.setRequestProperty(name, value) }
      connection.outputStream.use { it.write(requestString.toByteArray()) }
      val responseCode = connection.responseCode
      // Statuses below 400 are read from inputStream and others from errorStream, which may be
      // null and then yields an empty string.
      val stream = if (responseCode < 400) connection.inputStream else connection.errorStream
      return Pair(responseCode, stream?.use { String(it.readBytes()) } ?: "")
    }
    finally {
      // Runs in finally, so the connection is released even when writing or reading throws.
      connection.disconnect()
    }
  }
}
