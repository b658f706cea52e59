package appcheck

import android.content.SharedPreferences
import org.json.JSONException
import org.json.JSONObject
import providers.Provider

class AppCheckToken(@JvmField val token: String) {
    companion object {
        /** Reads the "token" of a stored JSON object; null when the JSON is unreadable. */
        @JvmStatic
        fun parseDefault(json: String): AppCheckToken? = try {
            AppCheckToken(JSONObject(json).getString("token"))
        } catch (e: JSONException) {
            null
        }

        /** Keeps the stored text as it is. */
        @JvmStatic
        fun parseUnknown(json: String): AppCheckToken? = AppCheckToken(json)
    }
}

class Logger(@JvmField val tag: String)

/** `preferences` gives the SharedPreferences that hold the token. */
class TokenStorage(@JvmField val preferences: Provider) {
    companion object {
        @JvmField
        val logger = Logger("StorageHelper")
    }
}

class TokenManager(@JvmField val storage: TokenStorage) {
    @JvmField
    var cachedToken: AppCheckToken? = null
}
