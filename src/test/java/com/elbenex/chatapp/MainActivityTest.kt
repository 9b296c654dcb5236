/*
 * Drives the launch screen through connecting to a server, creating an identity and logging in
 * again on later starts, checking each outcome on the views, in stored settings and on the server.
 * Each test builds a fresh MainActivity with Robolectric and leads it step by step through the
 * dialogs. The connect and chat-list helpers bundle the recurring steps, and the login tests rely
 * on a configured server URL being set before the activity is created.
 */
package com.elbenex.chatapp

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTest() {

    @Test
    fun firstStartOffersOnlyTheServerConnection() {
        // With no server configured yet, the connect button is the only action shown and the
        // identity button stays gone.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.btnConnectServer).visibility)
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.btnCreateIdentity).visibility)
        assertEquals(app.getString(R.string.connect_server_prompt), activity.findViewById<TextView>(R.id.tvStatus).text.toString())
    }

    /**
     * Robolectric's setup() runs the activity through create, start and resume, so any work the
     * screen starts on resume has already begun.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Clicks connect, lets the main looper run so the choice dialog is showing, then picks the
     * entry whose label is the string resource way.
     */
    private fun connect(activity: MainActivity, way: Int) {
        activity.findViewById<Button>(R.id.btnConnectServer).performClick()
        idle()
        pick(app.getString(way))
    }

    /**
     * The screen hands over by finishing itself, so the test waits for that before reading the
     * chat list as the next started activity.
     */
    private fun opensChatList(activity: MainActivity) {
        waitFor { activity.isFinishing }
        assertEquals(ChatListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun connectsByTypedAddressOrScannedQrCode() {
        val url = "https://" + server()
        var activity = start()
        // An input with no dot is refused with a toast and leaves nothing configured.
        connect(activity, R.string.enter_server_manually); answer("chat server")
        assertEquals(app.getString(R.string.server_url_invalid), ShadowToast.getTextOfLatestToast())
        assertFalse(ServerConfig.isConfigured(app))
        connect(activity, R.string.enter_server_manually); answer(" ${server()}/ ")
        assertEquals(url, ApiService.baseUrl)
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.btnCreateIdentity).visibility)

        // Clearing the config lets a fresh start offer the connection again for the QR path.
        ServerConfig.clear(app)
        activity = start()
        connect(activity, R.string.scan_server_qr)
        // The QR choice starts the ZXing scan intent for a result. The scanned text carries a
        // trailing slash that must be stripped before it is saved.
        val scan = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("com.google.zxing.client.android.SCAN", scan.action)
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "$url/"))
        idle()
        assertEquals(app.getString(R.string.server_connected, url), ShadowToast.getTextOfLatestToast())
        assertEquals(url, ServerConfig.getUrl(app))
    }

    @Test
    fun createsIdentityRegistersAndLogsIn() {
        ServerConfig.setUrl(app, server())
        startFirebase()
        val activity = start()
        activity.findViewById<Button>(R.id.btnCreateIdentity).performClick()
        opensChatList(activity)
        // The key the server returns for the new uuid must be the same public key that was saved
        // locally.
        val keys = ApiService.gson.fromJson(ApiService.getPublicKeySync(SessionManager.getUuid(app)!!), JsonObject::class.java)
        assertEquals(CryptoManager.publicKeyToString(SessionManager.getPublicKey(app)!!), keys["public_key"].asString)
        assertNotNull(SessionManager.getToken(app))
        // Offline, Firebase gives no push token: nothing is saved or sent.
        val fcm = FirebaseMessaging.getInstance().token
        // The token task only completes with a failure here, and no push token is stored.
        waitFor { fcm.isComplete }
        idle()
        assertFalse(fcm.isSuccessful)
        assertNull(SessionManager.getFcmToken(app))
    }

    @Test
    fun logsInAgainOnALaterStartOrShowsWhyNot() {
        ServerConfig.setUrl(app, server())
        startFirebase()
        val me = register()
        opensChatList(start())
        // The later start logs in with the saved identity and gets a fresh token rather than
        // reusing the one from registration.
        assertNotEquals(me.token, SessionManager.getToken(app))

        // Saves uuid with a newly generated key pair, starts the screen and waits until its status
        // leaves "logging in", then returns the final status text.
        fun status(uuid: String): String {
            SessionManager.saveIdentity(app, uuid, CryptoManager.generateIdentityKeyPair())
            val status = start().findViewById<TextView>(R.id.tvStatus)
            waitFor { status.text.toString() != app.getString(R.string.status_logging_in) }
            return status.text.toString()
        }
        // A seed that does not match the registered key is rejected; an unknown uuid gets no challenge.
        assertEquals(app.getString(R.string.status_login_rejected), status(me.uuid))
        assertEquals(app.getString(R.string.status_challenge_error), status("unknown"))
        // A failed login is tried again when the screen comes back.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { again.get().findViewById<TextView>(R.id.tvStatus).text.toString() == app.getString(R.string.status_challenge_error) }
        become(me)
        // Pausing and resuming the same activity brings the failed screen back, and with the
        // registered identity restored the retry opens the chat list.
        again.pause().resume()
        opensChatList(again.get())
    }
}
