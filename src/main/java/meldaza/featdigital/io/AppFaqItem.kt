/*
 * Holds one FAQ entry; both video URLs are optional and default to null.
 */
package meldaza.featdigital.io

data class AppFaqItem(
    val id: Int,
    val title: String,
    val description: String,
    val position: Int,
    val created: String,
    val youtubeUrl: String? = null,
    val videoBackgroundUrl: String? = null
)
