/*
 * Builds an OkHttp request for the given URL that accepts a cached response up to 24 hours old, or
 * stale by up to 3 hours.
 */
package org.torravik.koaldmods

import java.util.concurrent.TimeUnit

import okhttp3.CacheControl
import okhttp3.Request

object HttpRequest {
    fun request(url: String = "https://mods.example/furniture/mod_list.json"): Request {
        val cacheControl = CacheControl.Builder()
            .maxAge(24, TimeUnit.HOURS)
            .maxStale(3, TimeUnit.HOURS)
            .build()
        return Request.Builder()
            .cacheControl(cacheControl)
            .url(url)
            .build()
    }
}
