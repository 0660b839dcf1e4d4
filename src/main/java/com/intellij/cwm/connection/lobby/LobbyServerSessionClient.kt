/*
 * Declares what a lobby session client can do. Host-side calls report guests connecting and
 * disconnecting and remove the session. Guest-side calls read session info, join, and trade a
 * one-time token for a session token. Each call returns the decoded response model, or Unit for
 * the host reports and removal.
 */
package com.intellij.cwm.connection.lobby

import com.jetbrains.codeWithMe.lobby.CodeWithMeTransport
import com.jetbrains.codeWithMe.lobby.JoinRequest
import com.jetbrains.codeWithMe.lobby.JoinResponse
import com.jetbrains.codeWithMe.lobby.SessionAuthTokenResponse
import com.jetbrains.codeWithMe.lobby.SessionInfoRequest
import com.jetbrains.codeWithMe.lobby.SessionInfoResponse
import java.net.URI

interface LobbyServerSessionClient {
  fun getSessionUrl(): URI

  fun clientConnected(transport: CodeWithMeTransport,
                      connectionClientId: String,
                      connectedClientMoniker: String?,
                      connectedUserSubject: String?)

  fun clientDisconnected(transport: CodeWithMeTransport,
                         connectionTimeMs: Long,
                         disconnectReason: String,
                         connectionClientId: String,
                         disconnectedClientMoniker: String?,
                         disconnectedUserSubject: String?)

  fun sessionInfo(request: SessionInfoRequest): SessionInfoResponse

  fun join(request: JoinRequest): JoinResponse

  fun removeSession()

  fun getSessionToken(oneTimeToken: String): SessionAuthTokenResponse
}
