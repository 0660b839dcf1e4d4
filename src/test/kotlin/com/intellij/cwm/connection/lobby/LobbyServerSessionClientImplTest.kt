package com.intellij.cwm.connection.lobby

import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.lobby.CodeWithMeTransport.DIRECT
import com.jetbrains.codeWithMe.lobby.JoinRequest
import com.jetbrains.codeWithMe.lobby.SessionInfoRequest
import lobbyserver.startLobbyServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class LobbyServerSessionClientImplTest {
  /**
   * Port 0 binds a free port; server.address.port then gives the one actually chosen.
   */
  private val server = startLobbyServer(0, "s1", "fp", "token", listOf("once"))
  private val url = "http://127.0.0.1:${server.address.port}/sessions/s1"
  private val host = LobbyServerSessionClientImpl(HostLobbyServerClientConfiguration(url, "fp", "token"))
  private val guest = LobbyServerSessionClientImpl(LobbyServerSessionGuestClientConfigurationForAuthorization(url))

  @AfterEach
  fun stop() = server.stop(0)

  private fun connectedClients() = guest.sessionInfo(SessionInfoRequest()).connectedClients

  // What a call logs: a fallback to the older requests is logged, the newer requests log nothing
  private fun logged(call: () -> Unit): String {
    val err = System.err
    val log = ByteArrayOutputStream()
    // System.err is swapped for a buffer and restored in finally, so a throwing call still leaves
    // the real stream in place.
    System.setErr(PrintStream(log))
    try {
      call()
    }
    finally {
      System.setErr(err)
    }
    return log.toString()
  }

  @Test
  fun sessionInfo() = assertEquals("fp", guest.sessionInfo(SessionInfoRequest()).hostFingerprint)

  @Test
  fun clientConnectedAndDisconnected() {
    // Correct credentials are expected to produce an empty log here, since the newer request
    // succeeds with no fallback.
    assertEquals("", logged { host.clientConnected(DIRECT, "c1", "guest", null) })
    assertEquals(1, connectedClients())
    assertEquals("", logged { host.clientDisconnected(DIRECT, 5, "left", "c1", "guest", null) })
    assertEquals(0, connectedClients())
  }

  @Test
  fun joinGivesNewClientIds() = assertNotEquals(guest.join(JoinRequest()).connectionClientId, guest.join(JoinRequest()).connectionClientId)

  @Test
  fun removedSessionIsNotFound() {
    host.removeSession()
    assertThrows<LobbySessionNotFoundException> { guest.sessionInfo(SessionInfoRequest()) }
  }

  @Test
  fun oneTimeTokenIsUsedUp() {
    assertEquals(36, guest.getSessionToken("once").sessionAuthToken.length)
    assertEquals(401, assertThrows<ErrorHttpResponseException> { guest.getSessionToken("once") }.responseCode)
  }

  @Test
  fun wrongHostTokenFallsBackToOlderRequestsAndCannotRemove() {
    val wrongHost = LobbyServerSessionClientImpl(HostLobbyServerClientConfiguration(url, "fp", "wrong"))
    wrongHost.clientConnected(DIRECT, "c1", null, null)
    assertEquals(1, connectedClients())
    wrongHost.clientDisconnected(DIRECT, 5, "left", "c1", null, null)
    assertEquals(0, connectedClients())
    assertEquals(403, assertThrows<ErrorHttpResponseException> { wrongHost.removeSession() }.responseCode)
  }

  @Test
  fun callsRequireTheirConfiguration() {
    assertThrows<IllegalArgumentException> { guest.clientConnected(DIRECT, "c1", null, null) }
    assertThrows<IllegalArgumentException> { guest.clientDisconnected(DIRECT, 5, "left", "c1", null, null) }
    assertThrows<IllegalArgumentException> { guest.removeSession() }
    assertThrows<IllegalArgumentException> { host.getSessionToken("once") }
  }
}
