// The library's example: runs each job of the client once against a running lobby.
// Arguments: <sessionUrl> <hostFingerprint> <sessionHostToken> <oneTimeToken>
package example

import com.intellij.cwm.connection.lobby.HostLobbyServerClientConfiguration
import com.intellij.cwm.connection.lobby.LobbyServerSessionClientImpl
import com.intellij.cwm.connection.lobby.LobbyServerSessionGuestClientConfigurationForAuthorization
import com.intellij.cwm.connection.lobby.LobbySessionNotFoundException
import com.jetbrains.codeWithMe.lobby.CodeWithMeTransport
import com.jetbrains.codeWithMe.lobby.JoinRequest
import com.jetbrains.codeWithMe.lobby.SessionInfoRequest

fun main(args: Array<String>) {
  // Destructuring calls get(0) to get(3), so fewer than four arguments throw
  // ArrayIndexOutOfBoundsException; extra ones are ignored.
  val (sessionUrl, hostFingerprint, sessionHostToken, oneTimeToken) = args
  val host = LobbyServerSessionClientImpl(HostLobbyServerClientConfiguration(sessionUrl, hostFingerprint, sessionHostToken))
  val guest = LobbyServerSessionClientImpl(LobbyServerSessionGuestClientConfigurationForAuthorization(sessionUrl))
  // The one-time token is exchanged first and can be spent only once.
  println("session token: ${guest.getSessionToken(oneTimeToken)}")
  println("session info: ${guest.sessionInfo(SessionInfoRequest())}")
  val connectionClientId = guest.join(JoinRequest()).connectionClientId
  println("joined as: $connectionClientId")
  // The host reports the id the guest joined with, so the next sessionInfo should count that
  // client.
  host.clientConnected(CodeWithMeTransport.DIRECT, connectionClientId, "guest", null)
  println("client connected; session info: ${guest.sessionInfo(SessionInfoRequest())}")
  // 60000 is the connection time in milliseconds, one minute.
  host.clientDisconnected(CodeWithMeTransport.DIRECT, 60000, "left", connectionClientId, "guest", null)
  println("client disconnected")
  host.removeSession()
  println("session removed")
  // Once the session is removed, the lookup is expected to throw LobbySessionNotFoundException,
  // which is printed; any other failure propagates.
  try {
    guest.sessionInfo(SessionInfoRequest())
  }
  catch (e: LobbySessionNotFoundException) {
    println("session info: $e")
  }
}
