// Stand-in for the lobby server's wire model that the lobby client imports: the request and response
// classes it passes and reads, and the Gson that writes and reads them as JSON.
package com.jetbrains.codeWithMe.lobby

import com.google.gson.Gson

val lobbyModelClientJsonFormat: Gson = Gson()

enum class CodeWithMeTransport { DIRECT, RELAYED }

data class HideableString(val value: String)

data class ClientConnectedRequest2(val hostFingerprint: String,
                                   val sessionHostToken: String,
                                   val transport: CodeWithMeTransport,
                                   val connectionClientId: String,
                                   val connectedClientMonikerOpt: HideableString?,
                                   val connectedUserSubjectOpt: HideableString?)

data class ClientConnectedRequest(val transport: CodeWithMeTransport, val connectionClientId: String)

data class ClientDisconnectedRequest2(val hostFingerprint: String,
                                      val sessionHostToken: String,
                                      val transport: CodeWithMeTransport,
                                      val connectionTimeMs: Long,
                                      val disconnectReason: String,
                                      val connectionClientId: String,
                                      val disconnectedClientMonikerOpt: HideableString?,
                                      val disconnectedUserSubjectOpt: HideableString?)

data class ClientDisconnectedRequest(val transport: CodeWithMeTransport,
                                     val connectionTimeMs: Long,
                                     val disconnectReason: String,
                                     val connectionClientId: String)

data class RemoveSessionRequest(val hostFingerprint: String, val sessionHostToken: String)

class SessionInfoRequest

class JoinRequest

data class SessionInfoResponse(val hostFingerprint: String, val connectedClients: Int)

data class JoinResponse(val connectionClientId: String)

data class SessionAuthTokenResponse(val sessionAuthToken: String)
