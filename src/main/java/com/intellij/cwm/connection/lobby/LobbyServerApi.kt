package com.intellij.cwm.connection.lobby

object LobbyServerApi {
  // The `{}` answer of the calls that return nothing
  class EmptyResponse
}
