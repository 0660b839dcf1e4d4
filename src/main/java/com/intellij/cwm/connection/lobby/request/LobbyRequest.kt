/*
 * Models each lobby call as an object that holds what an HTTP post needs. A kind supplies a
 * readable description and the endpoint path segment. The base class appends that segment to the
 * session URL and serialises the request model to JSON once, at construction. It fixes the method
 * to POST and allows no error codes. Each subclass binds one kind to its request model type. These
 * fields line up with the parameters of jsonPostRequest.
 */
package com.intellij.cwm.connection.lobby.request

import com.jetbrains.codeWithMe.lobby.ClientConnectedRequest
import com.jetbrains.codeWithMe.lobby.ClientConnectedRequest2
import com.jetbrains.codeWithMe.lobby.ClientDisconnectedRequest
import com.jetbrains.codeWithMe.lobby.ClientDisconnectedRequest2
import com.jetbrains.codeWithMe.lobby.JoinRequest
import com.jetbrains.codeWithMe.lobby.RemoveSessionRequest
import com.jetbrains.codeWithMe.lobby.SessionInfoRequest
import com.jetbrains.codeWithMe.lobby.lobbyModelClientJsonFormat
import java.net.URI

/**
 * description suits failure messages such as "Join session failed: HTTP 500"; endpoint is the last
 * path segment. The kinds marked older API use the endpoint names without the 2 suffix.
 */
enum class LobbyRequestKind(val description: String, val endpoint: String) {
  CLIENT_CONNECTED_2("Client connected", "clientConnected2"),
  CLIENT_CONNECTED("Client connected (older API)", "clientConnected"),
  CLIENT_DISCONNECTED_2("Client disconnected", "clientDisconnected2"),
  CLIENT_DISCONNECTED("Client disconnected (older API)", "clientDisconnected"),
  SESSION_INFO("Session info", "sessionInfo"),
  JOIN("Join session", "join"),
  REMOVE_SESSION("Remove session", "removeSession"),
  SESSION_TOKEN("Get session token", "sessionToken")
}

abstract class LobbyRequest(val kind: LobbyRequestKind,
                            sessionUrl: URI,
                            request: Any,
                            val additionalHeaders: Map<String, String> = emptyMap()) {
  val url: URI = URI("$sessionUrl/${kind.endpoint}")
  val method: String = "POST"
  /**
   * Serialised here, so changing the request object after construction does not alter the body.
   */
  val requestString: String = lobbyModelClientJsonFormat.toJson(request)
  /**
   * Empty, so under jsonPostRequest's check only a 2xx status passes for every request kind.
   */
  val allowedHttpErrorCodes: Set<Int> = emptySet()
}

class ClientConnected2LobbyRequest(sessionUrl: URI, clientConnectedRequest2: ClientConnectedRequest2)
  : LobbyRequest(LobbyRequestKind.CLIENT_CONNECTED_2, sessionUrl, clientConnectedRequest2)

class ClientConnectedLobbyRequest(sessionUrl: URI, clientConnectedRequest: ClientConnectedRequest)
  : LobbyRequest(LobbyRequestKind.CLIENT_CONNECTED, sessionUrl, clientConnectedRequest)

class ClientDisconnected2LobbyRequest(sessionUrl: URI, clientDisconnectedRequest2: ClientDisconnectedRequest2)
  : LobbyRequest(LobbyRequestKind.CLIENT_DISCONNECTED_2, sessionUrl, clientDisconnectedRequest2)

class ClientDisconnectedLobbyRequest(sessionUrl: URI, clientDisconnectedRequest: ClientDisconnectedRequest)
  : LobbyRequest(LobbyRequestKind.CLIENT_DISCONNECTED, sessionUrl, clientDisconnectedRequest)

class SessionInfoLobbyRequest(sessionUrl: URI, sessionInfoRequest: SessionInfoRequest)
  : LobbyRequest(LobbyRequestKind.SESSION_INFO, sessionUrl, sessionInfoRequest)

class JoinSessionLobbyRequest(sessionUrl: URI, joinRequest: JoinRequest)
  : LobbyRequest(LobbyRequestKind.JOIN, sessionUrl, joinRequest)

class RemoveSessionLobbyRequest(sessionUrl: URI, removeSessionRequest: RemoveSessionRequest)
  : LobbyRequest(LobbyRequestKind.REMOVE_SESSION, sessionUrl, removeSessionRequest)

/**
 * Only this request overrides additionalHeaders. Its body is an empty map, which Gson writes as
 * {}, and the token travels as the header "Bearer <token>".
 */
class GetSessionTokenLobbyRequest(sessionUrl: URI, oneTimeToken: String)
  : LobbyRequest(LobbyRequestKind.SESSION_TOKEN, sessionUrl, emptyMap<String, String>(),
                 mapOf("Authorization" to "Bearer $oneTimeToken"))
