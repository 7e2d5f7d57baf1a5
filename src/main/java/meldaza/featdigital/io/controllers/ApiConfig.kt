package meldaza.featdigital.io.controllers

/**
 * Base URLs used by the app.
 *
 * `BASE_API_URL` terminates with `/api/`, so a call site only
 * concatenates a relative path (ex.: `BASE_API_URL + "app/fcm-token"`).
 */
object ApiConfig {
    /**
     * Paths are appended directly after this value, so it must keep its trailing slash.
     */
    const val BASE_API_URL: String = "https://app-backend.example/api/"

    /** Site base (sem `/api/`). */
    const val BASE_SITE_URL: String = "https://app-backend.example/"
}
