/*
 * Builds a new OkHttp client per call, with a whole-call timeout defaulting to 15 seconds.
 */
package org.torravik.koaldmods

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

object HttpClient {
  fun make(timeOutInSeconds: Long = 15): OkHttpClient {
    return OkHttpClient.Builder().callTimeout(timeOutInSeconds, TimeUnit.SECONDS).build()
  }
}
