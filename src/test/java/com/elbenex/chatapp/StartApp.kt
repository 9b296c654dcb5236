package com.elbenex.chatapp

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode

/**
 * The start (build/start.sh, not a test): the app launched as the launcher does, pointed at the
 * server replacement by the address typed into the connect dialog; prints the screen's texts and
 * saves the screen as target/start/main.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {

    @Test
    fun start() {
        startFirebase()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val main = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(main, launch).setup().get()
        activity.findViewById<View>(R.id.btnConnectServer).performClick()
        idle()
        pick(app.getString(R.string.enter_server_manually))
        answer(server())

        val screen = activity.window.decorView
        println("${main.simpleName} on ${ApiService.baseUrl}:")
        texts(screen).forEach { println("  $it") }
        val png = File("target/start/main.png").apply { parentFile.mkdirs() }
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved as ${png.absolutePath}")
    }

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
