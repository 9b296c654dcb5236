package com.elbenex.chatapp

import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class MainActivityTest : AppTest() {

    @Test
    fun firstStartOffersOnlyTheServerConnection() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.btnConnectServer).visibility)
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.btnCreateIdentity).visibility)
        assertEquals(app.getString(R.string.connect_server_prompt), activity.findViewById<TextView>(R.id.tvStatus).text.toString())
    }
}
