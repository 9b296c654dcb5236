package com.elbenex.chatapp

import android.app.Application
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.FileProvider
import com.google.firebase.FirebaseApp
import com.google.gson.JsonObject
import java.security.KeyPair
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import com.google.firebase.provider.FirebaseInitProvider
import java.io.File
import java.net.Socket
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Base of the tests. Robolectric keeps the app's classes loaded from one test to the next, so the
 * objects' cached stores and the session flags are cleared before each test, as a new process
 * would have them. Also starts the chat server replacement (stubs/server) as its own process.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    protected val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun newProcess() {
        for (store in listOf(SessionManager, AppLock, UploadStateStore, MessageStore, ContactsManager, DecoyStore)) {
            store.javaClass.declaredFields.filter { it.type == SharedPreferences::class.java }
                .forEach { it.isAccessible = true; it.set(store, null) }
        }
        AppLock.decoySession = false
        AppLock.sessionLocked = false
        AppLock.lastBackgroundAt = 0L
        AppLock.suppressNextLock = false
        ApiService.baseUrl = ""
        ChatActivity::class.java.getDeclaredField("active").apply { isAccessible = true }.set(null, null)
        // FileProvider keeps the paths of the first test's data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Activities of earlier tests are never destroyed; a theme change would recreate them.
        AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates")
            .apply { isAccessible = true }.let { (it.get(null) as MutableCollection<*>).clear() }
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    /** Runs the main looper until [done] holds; network callbacks arrive from other threads. */
    protected fun waitFor(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Syncs as the current identity until [done] holds. */
    protected fun fetchUntil(done: () -> Boolean) = waitFor {
        var synced = false
        MessageSync.fetchAndStore(app) { _, _ -> synced = true }
        waitFor { synced }
        done()
    }

    /** The dialog on screen; the app builds AppCompat AlertDialogs. */
    protected fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** Taps the entry [label] of the list dialog on screen. */
    protected fun pick(label: String) {
        val list = dialog().listView
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        list.performItemClick(null, position, 0)
        idle()
    }

    /** Types [text] (if any) into the dialog's field and presses its button [which]. */
    protected fun answer(text: String? = null, which: Int = DialogInterface.BUTTON_POSITIVE) {
        val d = dialog()
        if (text != null) firstEditText(d.window!!.decorView)!!.setText(text)
        d.getButton(which).performClick()
        idle()
    }

    private fun firstEditText(v: View): EditText? = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { firstEditText(v.getChildAt(it)) }
        else -> null
    }

    /** Starts Firebase as FirebaseInitProvider does on a phone before the app starts. */
    protected fun startFirebase() {
        if (FirebaseApp.getApps(app).isEmpty()) Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
    }

    class Identity(val uuid: String, val keys: CryptoManager.IdentityKeyPair, val enc: KeyPair, val token: String)

    /** Registers a new identity on the configured server and logs it in, as MainActivity does, then makes it the session's. */
    protected fun register(): Identity {
        val keys = CryptoManager.generateIdentityKeyPair()
        val enc = CryptoManager.generateKeyPair()
        val uuid = call { ApiService.register(keys.publicKeyBase64, CryptoManager.publicKeyToString(enc.public), it) }["uuid"].asString
        val nonce = call { ApiService.loginChallenge(uuid, it) }["nonce"].asString
        val token = call { ApiService.loginVerify(uuid, CryptoManager.signNonce(nonce, keys.seedBase64), it) }["token"].asString
        return Identity(uuid, keys, enc, token).also { become(it) }
    }

    /** Switches the session to [id], as if that user's phone were in hand. */
    protected fun become(id: Identity) {
        SessionManager.saveIdentity(app, id.uuid, id.keys)
        SessionManager.saveKeyPair(app, id.enc.private, id.enc.public)
        SessionManager.saveToken(app, id.token)
    }

    protected fun call(request: ((Boolean, String) -> Unit) -> Unit): JsonObject {
        val answer = LinkedBlockingQueue<String>()
        request { ok, body -> answer.put(if (ok) body else "{}") }
        return ApiService.gson.fromJson(answer.poll(15, TimeUnit.SECONDS), JsonObject::class.java)
    }

    companion object {
        val port: Int = System.getProperty("chat.server.port", "8443").toInt()

        /** The address a user types to reach the server replacement, started on first use. */
        fun server(versionCode: Int = BuildConfig.VERSION_CODE, at: Int = port): String {
            if (!listening(at)) {
                val log = File("target/server/server-$at.log").apply { parentFile.mkdirs() }
                val process = ProcessBuilder("bash", "stubs/server/run.sh", "$at", "$versionCode", "target/app.ap_")
                    .redirectErrorStream(true).redirectOutput(log).start()
                Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
                val end = System.currentTimeMillis() + 60_000
                while (!listening(at)) {
                    check(process.isAlive && System.currentTimeMillis() < end) { "server did not start: " + log.readText() }
                    Thread.sleep(100)
                }
            }
            return "127.0.0.1:$at"
        }

        private fun listening(at: Int) = try { Socket("127.0.0.1", at).close(); true } catch (e: Exception) { false }
    }
}
