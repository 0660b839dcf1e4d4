/*
 * Sends session lifecycle and lookup calls to a lobby server as JSON POST requests, using the base
 * client's jsonPostRequest. Each public method wraps its payload in a LobbyRequest aimed at the
 * URI from getSessionUrl and posts it. Most calls go through postWithErrorResponseHandle, which
 * turns an HTTP 404 into LobbySessionNotFoundException. The connect and disconnect notifications
 * first send the newer request form, which carries host credentials, and retry with the older form
 * on IOException. Log messages come from a private companion that unpacks masked string constants
 * once at class load and decodes each one on first use.
 */
package com.intellij.cwm.connection.lobby

import com.intellij.cwm.connection.lobby.request.ClientConnected2LobbyRequest
import com.intellij.cwm.connection.lobby.request.ClientConnectedLobbyRequest
import com.intellij.cwm.connection.lobby.request.ClientDisconnected2LobbyRequest
import com.intellij.cwm.connection.lobby.request.ClientDisconnectedLobbyRequest
import com.intellij.cwm.connection.lobby.request.GetSessionTokenLobbyRequest
import com.intellij.cwm.connection.lobby.request.JoinSessionLobbyRequest
import com.intellij.cwm.connection.lobby.request.LobbyRequest
import com.intellij.cwm.connection.lobby.request.RemoveSessionLobbyRequest
import com.intellij.cwm.connection.lobby.request.SessionInfoLobbyRequest
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.lobby.ClientConnectedRequest
import com.jetbrains.codeWithMe.lobby.ClientConnectedRequest2
import com.jetbrains.codeWithMe.lobby.ClientDisconnectedRequest
import com.jetbrains.codeWithMe.lobby.ClientDisconnectedRequest2
import com.jetbrains.codeWithMe.lobby.CodeWithMeTransport
import com.jetbrains.codeWithMe.lobby.HideableString
import com.jetbrains.codeWithMe.lobby.JoinRequest
import com.jetbrains.codeWithMe.lobby.JoinResponse
import com.jetbrains.codeWithMe.lobby.RemoveSessionRequest
import com.jetbrains.codeWithMe.lobby.SessionAuthTokenResponse
import com.jetbrains.codeWithMe.lobby.SessionInfoRequest
import com.jetbrains.codeWithMe.lobby.SessionInfoResponse
import com.jetbrains.codeWithMe.lobby.lobbyModelClientJsonFormat
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException

/**
 * Host-only operations and the guest token call check the configuration subtype at runtime with
 * require, so a wrong configuration raises IllegalArgumentException before any request is built.
 */
internal class LobbyServerSessionClientImpl(private val configuration: LobbyServerSessionClientConfigurations)
  : LobbyServerClientBase(configuration), LobbyServerSessionClient {

  /**
   * Parses the base URL again on every call, so a malformed value throws URISyntaxException from
   * whichever request method called it.
   */
  @Throws(URISyntaxException::class)
  override fun getSessionUrl() = URI(configuration.apiBaseUrl)

  /**
   * Exceptions other than IOException from the newer request, including a bad URL, are logged at
   * warn level and swallowed. A failure inside the IOException fallback is not caught by the later
   * Throwable clause, so it propagates to the caller.
   */
  override fun clientConnected(transport: CodeWithMeTransport,
                               connectionClientId: String,
                               connectedClientMoniker: String?,
                               connectedUserSubject: String?) {
    // Smart-casts configuration so hostFingerprint and sessionUpdateToken can be read; this check
    // sits outside the try, so its failure reaches the caller.
    require(configuration is HostLobbyServerClientConfiguration)

    try {
      // The moniker and subject are wrapped in HideableString only when non-null, so a null
      // argument becomes a null optional field.
      val request = ClientConnectedRequest2(
        hostFingerprint = configuration.hostFingerprint,
        sessionHostToken = configuration.sessionUpdateToken,
        transport = transport,
        connectionClientId = connectionClientId,
        connectedClientMonikerOpt = connectedClientMoniker?.let { HideableString(it) },
        connectedUserSubjectOpt = connectedUserSubject?.let { HideableString(it) }
      )

      val lobbyRequest =
        ClientConnected2LobbyRequest(sessionUrl = getSessionUrl(), clientConnectedRequest2 = request)
      postWithErrorResponseHandle<LobbyServerApi.EmptyResponse>(lobbyRequest)
    }
    catch (connectedRequest2Failure: IOException) {
      // Fall back to the older ClientConnected API
      logger.info(decryptString(-1578344940 - 20564, -1578344940 - 5149, 39618356697286L.toInt()), connectedRequest2Failure)
      // The older request carries only the transport and client id; the fingerprint, token,
      // moniker and subject are dropped.
      val lobbyRequest = ClientConnectedLobbyRequest(getSessionUrl(), ClientConnectedRequest(transport, connectionClientId))
      // Posted directly rather than through postWithErrorResponseHandle, so a 404 here is not
      // converted to LobbySessionNotFoundException.
      jsonPostRequest<LobbyServerApi.EmptyResponse>(lobbyRequest.kind.description,
                                                    lobbyRequest.url,
                                                    lobbyRequest.method,
                                                    lobbyRequest.requestString,
                                                    lobbyRequest.allowedHttpErrorCodes,
                                                    lobbyModelClientJsonFormat,
                                                    lobbyRequest.additionalHeaders)
    }
    catch (t: Throwable) {
      logger.warn(decryptString(-1578344940 - 20563, 1578344940 + 11408, 39618356697286L.toInt()), t)
    }
  }

  /**
   * Mirrors clientConnected: it sends the newer request with host credentials first, falls back to
   * the older request on IOException, and logs and swallows other failures.
   */
  override fun clientDisconnected(transport: CodeWithMeTransport,
                                  connectionTimeMs: Long,
                                  disconnectReason: String,
                                  connectionClientId: String,
                                  disconnectedClientMoniker: String?,
                                  disconnectedUserSubject: String?) {
    require(configuration is HostLobbyServerClientConfiguration)

    try {
      val request = ClientDisconnectedRequest2(
        hostFingerprint = configuration.hostFingerprint,
        sessionHostToken = configuration.sessionUpdateToken,
        transport = transport,
        connectionTimeMs = connectionTimeMs,
        disconnectReason = disconnectReason,
        connectionClientId = connectionClientId,
        disconnectedClientMonikerOpt = disconnectedClientMoniker?.let { HideableString(it) },
        disconnectedUserSubjectOpt = disconnectedUserSubject?.let { HideableString(it) }
      )

      val lobbyRequest = ClientDisconnected2LobbyRequest(getSessionUrl(), request)
      postWithErrorResponseHandle<LobbyServerApi.EmptyResponse>(lobbyRequest)
    }
    catch (disconnectedRequest2Failure: IOException) {
      // Fall back to the older ClientDisconnected API
      logger.info(decryptString(-1327426309, -1327429492, 140094570676723L.toInt()), disconnectedRequest2Failure)
      // The fallback keeps the connection time and reason but loses the host fingerprint, token,
      // moniker and subject.
      val lobbyRequest = ClientDisconnectedLobbyRequest(getSessionUrl(),
                                                        ClientDisconnectedRequest(transport, connectionTimeMs, disconnectReason,
                                                                                  connectionClientId))
      jsonPostRequest<LobbyServerApi.EmptyResponse>(lobbyRequest.kind.description,
                                                    lobbyRequest.url,
                                                    lobbyRequest.method,
                                                    lobbyRequest.requestString,
                                                    lobbyRequest.allowedHttpErrorCodes,
                                                    lobbyModelClientJsonFormat,
                                                    lobbyRequest.additionalHeaders)
    }
    catch (t: Throwable) {
      logger.warn(decryptString(-1327426310, -1327408882, 140094570676723L.toInt()), t)
    }
  }

  /**
   * Needs no particular configuration subtype; a 404 surfaces as LobbySessionNotFoundException.
   */
  override fun sessionInfo(request: SessionInfoRequest): SessionInfoResponse {
    val lobbyRequest =  SessionInfoLobbyRequest(getSessionUrl(), request)
    return postWithErrorResponseHandle(lobbyRequest)
  }

  /**
   * Like sessionInfo, this works with any configuration subtype and maps a 404 to
   * LobbySessionNotFoundException.
   */
  override fun join(request: JoinRequest): JoinResponse {
    val lobbyRequest =  JoinSessionLobbyRequest(getSessionUrl(), request)
    return postWithErrorResponseHandle(lobbyRequest)
  }

  /**
   * Unlike the connect notifications, this has no fallback and no catch, so every failure reaches
   * the caller.
   */
  override fun removeSession() {
    require(configuration is HostLobbyServerClientConfiguration)
    val removeSessionRequest = RemoveSessionRequest(
      hostFingerprint = configuration.hostFingerprint,
      sessionHostToken = configuration.sessionUpdateToken
    )
    val lobbyRequest =  RemoveSessionLobbyRequest(getSessionUrl(), removeSessionRequest)
    postWithErrorResponseHandle<LobbyServerApi.EmptyResponse>(lobbyRequest)
  }

  /**
   * Bypasses postWithErrorResponseHandle, so an HTTP error arrives as whatever jsonPostRequest
   * throws, with no 404 mapping. Only the first component of the result is returned as the
   * response.
   */
  override fun getSessionToken(oneTimeToken: String): SessionAuthTokenResponse {
    require(configuration is LobbyServerSessionGuestClientConfigurationForAuthorization)
    val lobbyRequest =  GetSessionTokenLobbyRequest(getSessionUrl(), oneTimeToken)
    return jsonPostRequest<SessionAuthTokenResponse>(lobbyRequest.kind.description,
                                                     lobbyRequest.url,
                                                     lobbyRequest.method,
                                                     lobbyRequest.requestString,
                                                     lobbyRequest.allowedHttpErrorCodes,
                                                     lobbyModelClientJsonFormat,
                                                     lobbyRequest.additionalHeaders).first

  }

  /**
   * Inline with a reified type so jsonPostRequest can deserialize into TResp at each call site.
   * Only a 404 is remapped, and the original exception is kept as the cause. Every other
   * ErrorHttpResponseException is rethrown unchanged, and other exception types pass through
   * untouched.
   */
  private inline fun <reified TResp : Any> postWithErrorResponseHandle(request: LobbyRequest): TResp {
    return try {
      jsonPostRequest<TResp>(
        request.kind.description,
        request.url,
        request.method,
        request.requestString,
        request.allowedHttpErrorCodes,
        lobbyModelClientJsonFormat,
        request.additionalHeaders
      ).first
    } catch (e: ErrorHttpResponseException) {
      // 404 means that the session was not found
      if (e.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
        throw LobbySessionNotFoundException(e.presentableMessage, e)
      }
      throw e
    }
  }

  private companion object {
    /**
     * Seven per-position masks, cycled by index % 7 in unpackStrings, so the eighth char of a
     * chunk reuses the first mask.
     */
    private val CHUNK_KEYS = intArrayOf(64, 118, 11, 107, 3, 105, 111)

    /**
     * Has 256 entries indexed by the low byte of an encoded string's first char, so any char code
     * maps into range.
     */
    private val KEY_TABLE = intArrayOf(
      8, 176, 207, 100, 136, 130, 148, 128, 206, 141,
      51, 236, 109, 116, 26, 146, 27, 115, 24, 54,
      7, 103, 232, 145, 94, 150, 88, 15, 153, 1,
      86, 67, 189, 173, 164, 17, 87, 157, 149, 203,
      135, 131, 127, 102, 74, 225, 255, 31, 34, 2,
      11, 234, 98, 185, 200, 158, 55, 42, 21, 78,
      161, 48, 167, 118, 235, 180, 183, 133, 129, 72,
      85, 231, 84, 218, 196, 246, 20, 205, 216, 247,
      126, 13, 60, 49, 244, 0, 154, 224, 240, 239,
      39, 198, 46, 241, 95, 82, 4, 33, 165, 117,
      89, 191, 44, 71, 192, 110, 211, 147, 69, 97,
      237, 70, 3, 112, 122, 83, 77, 152, 248, 168,
      12, 90, 174, 171, 64, 162, 58, 186, 179, 210,
      253, 119, 59, 121, 5, 254, 143, 113, 220, 201,
      195, 16, 229, 181, 194, 123, 92, 18, 137, 80,
      166, 99, 106, 114, 43, 105, 76, 144, 22, 29,
      32, 61, 124, 156, 75, 62, 52, 226, 151, 79,
      134, 9, 228, 104, 125, 57, 202, 249, 132, 6,
      91, 219, 63, 230, 66, 217, 197, 188, 81, 213,
      169, 251, 227, 242, 56, 53, 175, 208, 214, 107,
      28, 101, 243, 139, 250, 182, 41, 120, 14, 221,
      108, 142, 38, 23, 140, 25, 163, 35, 193, 184,
      65, 238, 10, 45, 223, 111, 73, 204, 138, 47,
      177, 93, 212, 209, 245, 50, 36, 30, 199, 233,
      172, 155, 96, 19, 190, 252, 187, 215, 178, 37,
      222, 159, 160, 40, 68, 170
    )

    /**
     * Seventeen slots, filled in order by the two unpackStrings calls in init.
     */
    private val encodedStrings: Array<String?>
    /**
     * A lazily filled cache parallel to encodedStrings; a null slot means that string has not been
     * decoded yet.
     */
    private val decodedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(17)
      // The first blob fills slots from 0 and returns the next free slot, where the second blob
      // continues. Together the two blobs must yield exactly 17 chunks: more would overflow the
      // array, and fewer would leave null slots that decryptString's !! rejects.
      val count = unpackStrings("j4A:-~%8u_Gh^\u00017\u0003=0O\u00013\u0004r^Sq\u00024#", 13, 124, strings, 0)
      unpackStrings("y/<1gon7D^B+XnUff<g4_vLVrcTut24w485X.B.=aiYuxCL4sUz_*>\u0004Ib+o\u0002wa\u0003C>#\u0004iGrz\u0004&%7p", 54, 89, strings, count)
      encodedStrings = strings
      decodedStrings = arrayOfNulls(17)
    }

    // Splits a length-prefixed blob into chunks and unmasks each chunk
    private fun unpackStrings(blob: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
      // Each chunk is XORed with key combined with CHUNK_KEYS, and the char after a chunk holds
      // the next chunk's length. For example, a 3-char chunk at pos 0 is read from 0..2, char 3
      // gives the next length, and the next chunk starts at 4. The method returns once pos reaches
      // the end of the blob, giving the next free slot.
      var count = start
      var chunkLength = firstLength
      var pos = 0
      while (true) {
        val chars = blob.substring(pos, pos + chunkLength).toCharArray()
        var index = 0
        // The do-while body runs before its test, so every chunk length must be at least 1; a zero
        // length would index into an empty array.
        do {
          chars[index] = (chars[index].code xor (key xor CHUNK_KEYS[index % 7])).toChar()
          index++
        } while (index < chars.size)
        // Interning lets equal decoded strings share one instance.
        into[count++] = String(chars).intern()
        pos += chunkLength
        if (pos >= blob.length) return count
        chunkLength = blob[pos].code
        pos++
      }
    }

    // Decodes one of the encoded string constants on first use and caches it
    private fun decryptString(first: Int, second: Int, key: Int): String {
      // Folds the first argument with key and a fixed constant and keeps 16 bits; the result must
      // lie in 0..16 to address the two arrays.
      val index = (first xor key xor 0xffffd502.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The shift is looked up from the first encoded char, so both starting keys depend on the
        // string itself as well as on second.
        val shift = KEY_TABLE[chars[0].code and 0xff]
        val mixed = second xor key
        // Takes the low byte of second xor key, subtracts shift and wraps the result into 0..255.
        // For example, a low byte of 10 with a shift of 30 gives -20, which becomes 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // Does the same for bits 8 to 15 of the mixed value, which seed the key for odd positions.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate running keys. After each char is unmasked, its key
        // is rotated right by 3 within 8 bits and XORed with that unmasked char. Each char's mask
        // therefore depends on the decoded chars before it at the same parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Caches the result, so later calls that resolve to the same index skip decoding.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
