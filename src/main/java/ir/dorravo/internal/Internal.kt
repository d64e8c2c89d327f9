/*
 * Provides shared infrastructure: a single background thread, a gate that holds blocks until the
 * user ID is captured, and storage over the private preferences file named metrix. MetrixStorage
 * offers string property delegates and JSON-backed maps. MetrixConfig uses one such map,
 * metrix_config, to read durations in milliseconds.
 */
package ir.dorravo.internal

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import ir.dorravo.utils.common.Time
import java.util.concurrent.Executors
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

private val cpuThread = Executors.newSingleThreadExecutor()

fun cpuExecutor(task: Runnable) = cpuThread.execute(task)

class CoreLifecycle {
    // Non-null until the first userIdCaptured; after that, null means new blocks run at once.
    private var waiting: MutableList<() -> Unit>? = mutableListOf()

    // Runs queued blocks in order on the caller's thread while holding the lock; later calls find
    // null and do nothing.
    @Synchronized fun userIdCaptured() {
        waiting?.forEach { it() }
        waiting = null
    }

    @Synchronized fun waitForUserIdCapture(block: () -> Unit) = waiting?.add(block) ?: block()
}

class MetrixStorage(context: Context) {
    private val prefs = context.getSharedPreferences("metrix", Context.MODE_PRIVATE)

    fun storedString(key: String, default: String) = object : ReadWriteProperty<Any?, String> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = prefs.getString(key, default)!!
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) = prefs.edit().putString(key, value).apply()
    }

    /**
     * Parses the JSON saved under name, or {} when absent, into values of valueType; e.g.
     * {"userIdCaptureInitialDelay":300} with Long yields 300L.
     */
    fun <T> createStoredMap(name: String, valueType: Class<T>): MutableMap<String, T> = StoredMap(name,
            Gson().fromJson<Map<String, T>>(prefs.getString(name, "{}"), TypeToken.getParameterized(Map::class.java, String::class.java, valueType).type))

    inner class StoredMap<T>(private val name: String, stored: Map<String, T>) : HashMap<String, T>(stored) {
        // Only putAll writes back, storing the whole map as JSON after updating it.
        override fun putAll(from: Map<out String, T>) = super.putAll(from).also { prefs.edit().putString(name, Gson().toJson(this)).apply() }
    }
}

class MetrixConfig(storage: MetrixStorage) {
    private val times = storage.createStoredMap("metrix_config", Long::class.javaObjectType)

    /**
     * Returns the stored millis wrapped in Time, else default; the test's 300 gives Time(300).
     */
    fun getTime(key: String, default: Time) = times[key]?.let(::Time) ?: default
}
