// Stand-in for the lobby server: serves one session from memory over HTTP on 127.0.0.1.
// Arguments: <port> <sessionId> <hostFingerprint> <sessionHostToken> <oneTimeToken>...
package lobbyserver

import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.jetbrains.codeWithMe.lobby.ClientConnectedRequest
import com.jetbrains.codeWithMe.lobby.ClientConnectedRequest2
import com.jetbrains.codeWithMe.lobby.ClientDisconnectedRequest
import com.jetbrains.codeWithMe.lobby.ClientDisconnectedRequest2
import com.jetbrains.codeWithMe.lobby.JoinRequest
import com.jetbrains.codeWithMe.lobby.JoinResponse
import com.jetbrains.codeWithMe.lobby.RemoveSessionRequest
import com.jetbrains.codeWithMe.lobby.SessionAuthTokenResponse
import com.jetbrains.codeWithMe.lobby.SessionInfoRequest
import com.jetbrains.codeWithMe.lobby.SessionInfoResponse
import com.jetbrains.codeWithMe.lobby.lobbyModelClientJsonFormat
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID

fun main(args: Array<String>) {
  val server = startLobbyServer(args[0].toInt(), args[1], args[2], args[3], args.drop(4))
  println("http://127.0.0.1:${server.address.port}/sessions/${args[1]}")
}

// Starts the lobby on the given port (0 = a free one)
fun startLobbyServer(port: Int, sessionId: String, hostFingerprint: String, sessionHostToken: String,
                     oneTimeTokens: List<String>): HttpServer {
  val unusedOneTimeTokens = oneTimeTokens.toMutableSet()
  val connectedClients = mutableSetOf<String>()
  var sessionExists = true
  val done = emptyMap<String, String>()

  fun answer(exchange: HttpExchange): Pair<Int, Any> {
    val path = exchange.requestURI.path
    val endpoint = path.removePrefix("/sessions/$sessionId/")
    if (!sessionExists || exchange.requestMethod != "POST" || endpoint == path) return Pair(404, "no such session")
    val body = String(exchange.requestBody.readBytes())
    fun <T> read(type: Class<T>): T = lobbyModelClientJsonFormat.fromJson(body, type) ?: throw JsonParseException("empty body")
    fun asHost(fingerprint: String?, token: String?, action: () -> Unit): Pair<Int, Any> {
      if (fingerprint != hostFingerprint || token != sessionHostToken) return Pair(403, "wrong host credentials")
      action()
      return Pair(200, done)
    }
    return try {
      when (endpoint) {
        "clientConnected2" -> read(ClientConnectedRequest2::class.java).let {
          asHost(it.hostFingerprint, it.sessionHostToken) { connectedClients += it.connectionClientId }
        }
        "clientDisconnected2" -> read(ClientDisconnectedRequest2::class.java).let {
          asHost(it.hostFingerprint, it.sessionHostToken) { connectedClients -= it.connectionClientId }
        }
        "removeSession" -> read(RemoveSessionRequest::class.java).let {
          asHost(it.hostFingerprint, it.sessionHostToken) { sessionExists = false }
        }
        "clientConnected" -> Pair(200, done).also { connectedClients += read(ClientConnectedRequest::class.java).connectionClientId }
        "clientDisconnected" -> Pair(200, done).also { connectedClients -= read(ClientDisconnectedRequest::class.java).connectionClientId }
        "sessionInfo" -> read(SessionInfoRequest::class.java).let { Pair(200, SessionInfoResponse(hostFingerprint, connectedClients.size)) }
        "join" -> read(JoinRequest::class.java).let { Pair(200, JoinResponse(UUID.randomUUID().toString())) }
        "sessionToken" -> {
          read(JsonObject::class.java)
          val token = exchange.requestHeaders.getFirst("Authorization")?.substringAfter("Bearer ", "")
          if (unusedOneTimeTokens.remove(token)) Pair(200, SessionAuthTokenResponse(UUID.randomUUID().toString()))
          else Pair(401, "unknown or used one-time token")
        }
        else -> Pair(404, "no such endpoint")
      }
    }
    catch (e: JsonParseException) {
      Pair(400, "not lobby model JSON")
    }
  }

  val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
  server.createContext("/") { exchange ->
    val (code, answer) = answer(exchange)
    val bytes = lobbyModelClientJsonFormat.toJson(answer).toByteArray()
    exchange.responseHeaders.set("Content-Type", "application/json")
    exchange.sendResponseHeaders(code, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }
  server.start()
  return server
}
