// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (the Firebase SDK is not served here).
// The device's FCM token is a random id kept in the app's prefs; a run or test may set it.
package com.google.firebase.messaging

import android.app.Application
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {
    val token: Task<String>
        get() {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // An immediate random id, unlike FCM, whose token comes from its servers.
            val current = prefs.getString(KEY, null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString(KEY, it).apply()
            }
            return Tasks.forResult(current)
        }

    companion object {
        private const val PREFS = "firebase_messaging_stub"
        private const val KEY = "fcm_token"

        @JvmStatic
        fun getInstance(): FirebaseMessaging {
            val app = Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null) as Application
            return FirebaseMessaging(app)
        }
    }
}
