/*
 * An IOException for a lobby session that is gone, such as after removal.
 */
package com.intellij.cwm.connection.lobby

import java.io.IOException

class LobbySessionNotFoundException(message: String, cause: Throwable?) : IOException(message, cause)
