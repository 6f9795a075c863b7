package org.torravik.koaldmods

import android.content.res.Resources
import android.os.Looper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** Lets the main looper and the network threads run: 2 s of looper time in 1 s. */
fun settle() = repeat(20) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    Thread.sleep(50)
}

/** A MockWebServer that answers every request so, with R.string.mod_list_url pointed at it. */
fun serveModList(body: String, code: Int = 200): MockWebServer {
    val server = MockWebServer()
    server.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(code).setBody(body)
    }
    server.start()
    val app = RuntimeEnvironment.getApplication()
    val url = server.url("/mod_list.json").toString()
    val res = app.resources
    @Suppress("DEPRECATION")
    val pointed = object : Resources(res.assets, res.displayMetrics, res.configuration) {
        override fun getString(id: Int) = if (id == R.string.mod_list_url) url else super.getString(id)
    }
    ReflectionHelpers.setField(app.baseContext, "mResources", pointed)
    return server
}
