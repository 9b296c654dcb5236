package com.elbenex.chatapp

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate

/**
 * Process start: the saved server address, the theme, and per activity the screen-security flag;
 * counts started activities to tell AppLock when the app goes to the background and to show the
 * lock screen when it comes back.
 */
class ChatApplication : Application() {

    private var started = 0

    override fun onCreate() {
        super.onCreate()
        ServerConfig.getUrl(this)?.let { ApiService.baseUrl = it }
        AppCompatDelegate.setDefaultNightMode(SessionManager.getThemeMode(this))
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                if (SessionManager.isScreenSecurityEnabled(activity)) {
                    activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }
            }

            override fun onActivityStarted(activity: Activity) {
                // Only the first started activity (cold start or return from the background) counts.
                if (++started != 1 || activity is AppLockActivity) return
                if (AppLock.suppressNextLock) {
                    AppLock.suppressNextLock = false
                } else if (AppLock.shouldLockOnForeground(activity)) {
                    activity.startActivity(Intent(activity, AppLockActivity::class.java))
                }
            }

            override fun onActivityStopped(activity: Activity) {
                if (--started == 0) AppLock.onAppBackgrounded(activity)
            }

            // An app screen resumed (the return, or an in-app scanner): the skip is used up.
            override fun onActivityResumed(activity: Activity) { AppLock.suppressNextLock = false }
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
