// Stand-in for Firebase Remote Config: serverValues plays the server side;
// fetchAndActivate activates them at most once per minimumFetchIntervalInSeconds.
package com.google.firebase.remoteconfig

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor(private val context: Context) {
    val serverValues = mutableMapOf<String, String>()
    private val defaults = mutableMapOf<String, String>()
    private var active = mapOf<String, String>()
    private var interval = 0L
    private var lastFetch = 0L

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        interval = settings.minimumFetchIntervalInSeconds
        return Tasks.forResult(null)
    }

    fun setDefaultsAsync(resourceId: Int): Task<Void?> {
        val xml = context.resources.getXml(resourceId)
        var key: String? = null
        while (xml.next() != XmlPullParser.END_DOCUMENT) {
            if (xml.eventType != XmlPullParser.START_TAG) continue
            when (xml.name) {
                "key" -> key = xml.nextText()
                "value" -> defaults[key!!] = xml.nextText()
            }
        }
        return Tasks.forResult(null)
    }

    fun fetchAndActivate(): Task<Boolean> {
        val due = System.currentTimeMillis() - lastFetch >= interval * 1000
        if (due) {
            lastFetch = System.currentTimeMillis()
            // Copies serverValues at once, whereas Firebase fetches over the network.
            active = serverValues.toMap()
        }
        return Tasks.forResult(due)
    }

    fun getString(key: String) = active[key] ?: defaults[key] ?: ""

    companion object {
        private var instance: FirebaseRemoteConfig? = null

        /**
         * Firebase's getInstance takes no Context. This one keeps a single instance and replaces
         * it with a new, empty one when the application context differs.
         */
        fun getInstance(context: Context) = instance?.takeIf { it.context == context.applicationContext }
            ?: FirebaseRemoteConfig(context.applicationContext).also { instance = it }
    }
}

class FirebaseRemoteConfigSettings(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds = 43200L
        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}
