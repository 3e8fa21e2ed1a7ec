/*
 * Keeps settings and session data in the private "app" SharedPreferences file, each value stored
 * as a JSON string under its property's name. Every property delegates to pref, so reads parse the
 * string with Gson and writes serialize the value and apply it asynchronously.
 */
package be.weltedex.coreSDK.base

import android.content.Context
import be.weltedex.data.model.response.FcmToken
import be.weltedex.data.model.response.User
import be.weltedex.data.model.response.cart.Cart
import com.google.gson.Gson
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class SharedPrefersManager(context: Context) {
    private val prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE)
    private val gson = Gson()

    var authorization: String? by pref()
    var tokenLifeTime: Long by pref(0L)
    var lastTimeRefreshToken: Long by pref(0L)
    var appLanguageCode: String? by pref()
    var appCurrentLat: String? by pref()
    var appCurrentLng: String? by pref()
    var appCurrentAddress: String? by pref()
    var user: User? by pref()
    var fcmToken: FcmToken? by pref()
    var cart: Cart? by pref()

    /**
     * T is reified so that Gson gets the concrete class. An unset key gives the default. Setting
     * null stores the JSON text null, which parses back to null and so reads as the default again.
     * For example, tokenLifeTime = 60 stores "60" and reads back 60L.
     */
    private inline fun <reified T> pref(default: T? = null) = object : ReadWriteProperty<Any, T> {
        override fun getValue(thisRef: Any, property: KProperty<*>): T =
            prefs.getString(property.name, null)?.let { gson.fromJson(it, T::class.java) } ?: default as T

        override fun setValue(thisRef: Any, property: KProperty<*>, value: T) =
            prefs.edit().putString(property.name, gson.toJson(value)).apply()
    }
}
