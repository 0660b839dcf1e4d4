// Stand-in for the editor's HTTP error exception that the lobby client imports: an HTTP answer outside 2xx.
package com.intellij.remoteDev.downloader.exceptions

import java.io.IOException

class ErrorHttpResponseException(val responseCode: Int, val presentableMessage: String) : IOException(presentableMessage)
