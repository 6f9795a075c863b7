/*
 * Walks the app's screens by following each started intent. A MockWebServer on the port of the
 * app's own list URL serves files from stubs/mods-server. start() sets up MainActivity, then
 * repeatedly settles, records the screen and moves to the activity it started, until a screen
 * starts nothing.
 */
package org.torravik.koaldmods

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.InetAddress

/**
 * Starts the app as its host would (mvn -B test -Pstart): serves stubs/mods-server on the port of
 * R.string.mod_list_url, launches App's launcher activity and each activity that it starts, and
 * prints each screen's visible texts with a screenshot under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp")
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The request path is appended to stubs/mods-server, so /a.json reads
                // stubs/mods-server/a.json under the working directory; anything that is not a
                // regular file gets a 404.
                val file = File("stubs/mods-server" + request.requestUrl!!.encodedPath)
                return if (file.isFile) MockResponse().setBody(Buffer().write(file.readBytes()))
                else MockResponse().setResponseCode(404)
            }
        }
        // Binding the list URL's own port means the app's unchanged URL reaches this server;
        // binding to loopback keeps it on this machine.
        server.start(InetAddress.getLoopbackAddress(), app.getString(R.string.mod_list_url).toHttpUrl().port)
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        var screen: ActivityController<out Activity> = Robolectric.buildActivity(MainActivity::class.java).setup()
        while (true) {
            repeat(2) { settle() }
            show(screen.get())
            // Only the first intent a screen queued is followed, and a screen that starts nothing
            // ends the walk.
            val next = shadowOf(screen.get()).nextStartedActivity ?: break
            // The old screen pauses before the next one is set up and stops after it, matching the
            // platform's order when one activity covers another.
            val covered = screen.pause()
            @Suppress("UNCHECKED_CAST")
            screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup()
            covered.stop()
        }
        server.shutdown()
    }

    private fun show(activity: Activity) {
        val root = activity.window.decorView
        println("== ${activity.javaClass.simpleName}")
        texts(root)
        // The decor view is drawn at its laid-out size, and the PNG is named after the activity
        // class, so a class shown twice overwrites its earlier file.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        File("target/screens/${activity.javaClass.simpleName}.png").outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    private fun texts(view: View) {
        // Hidden views and all their children print nothing; shown text views print their
        // non-empty text in tree order.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { texts(view.getChildAt(it)) }
    }
}
