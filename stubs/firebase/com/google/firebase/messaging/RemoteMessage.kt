// Stand-in for Firebase Cloud Messaging's RemoteMessage (the Firebase SDK is not served here):
// the data map and the optional notification title/body of one push message.
package com.google.firebase.messaging

class RemoteMessage(
    val data: Map<String, String>,
    val notification: Notification? = null,
) {
    class Notification(val title: String?, val body: String?)
}
