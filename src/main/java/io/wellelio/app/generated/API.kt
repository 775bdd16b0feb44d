/*
 * Holds the service's base address and relative endpoint paths; the functions splice an id into a
 * thread, favorite or follow path verbatim, with no encoding.
 */
package io.wellelio.app.generated

object API {
    /**
     * Every path below starts with a slash and has no host.
     */
    const val BASE_URL = "https://service.example"
    const val OVERVIEW = "/api/overview"
    fun thread(id: String): String = "/api/threads/$id"
    fun press(id: String): String = "/api/threads/$id/press"
    fun threadAsk(id: String): String = "/api/threads/$id/ask"
    fun threadRefresh(id: String): String = "/api/threads/$id/refresh"
    fun quotes(id: String): String = "/api/threads/$id/quotes"
    const val DIGEST = "/api/digest"
    const val SEARCH = "/api/search"
    const val FAVORITES = "/api/favorites"
    fun favoriteAdd(id: String): String = "/api/favorites/$id"
    /**
     * Builds the same path as favoriteAdd for a given id, just as followRemove matches followAdd
     * and SETTINGS_PATCH matches SETTINGS.
     */
    fun favoriteRemove(id: String): String = "/api/favorites/$id"
    const val FOLLOWS = "/api/follows"
    fun followAdd(id: String): String = "/api/follows/$id"
    fun followRemove(id: String): String = "/api/follows/$id"
    const val TAGS = "/api/tags"
    const val RELEASES = "/api/releases"
    const val SETTINGS = "/api/settings"
    const val SETTINGS_PATCH = "/api/settings"
    const val ASK = "/api/ask"
    const val POLL = "/api/poll"
    const val REGISTER = "/api/auth/register"
    const val LOGIN = "/api/auth/login"
    const val ME = "/api/auth/me"
    const val LOGOUT = "/api/auth/logout"
}
