/*
 * Chooses which side a lobby client acts for. The host form adds its fingerprint and session
 * update token to the base URL, and the guest form carries only the base URL.
 */
package com.intellij.cwm.connection.lobby

sealed class LobbyServerSessionClientConfigurations(val apiBaseUrl: String)

class HostLobbyServerClientConfiguration(apiBaseUrl: String,
                                         val hostFingerprint: String,
                                         val sessionUpdateToken: String) : LobbyServerSessionClientConfigurations(apiBaseUrl)

class LobbyServerSessionGuestClientConfigurationForAuthorization(apiBaseUrl: String) : LobbyServerSessionClientConfigurations(apiBaseUrl)
