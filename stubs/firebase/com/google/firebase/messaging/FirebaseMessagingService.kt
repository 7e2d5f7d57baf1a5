// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (the Firebase SDK is not served here):
// a plain Service; whoever plays the push server calls onMessageReceived/onNewToken.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}
    open fun onNewToken(token: String) {}
    override fun onBind(intent: Intent?): IBinder? = null
}
