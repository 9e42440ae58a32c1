// Stand-in for React Native's bridge (the host program): its real classes wrap native code that
// cannot load on a JVM. Only the members that the module, its package and the host's part call.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

/** The app's Android context; getJSModule hands out the JS side that the host passed in. */
class ReactApplicationContext(base: Context, private val jsSide: Any) : ContextWrapper(base) {
    fun <T> getJSModule(moduleInterface: Class<T>): T = moduleInterface.cast(jsSide)
}

interface NativeModule {
    fun getName(): String
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule

/** Marks the methods that the app's JavaScript may call. */
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface Promise {
    fun resolve(value: Any?)
}

/** A missing key reads as null. */
interface ReadableMap {
    fun hasKey(name: String): Boolean
    fun getString(name: String): String?
    fun getBoolean(name: String): Boolean
    fun getInt(name: String): Int
    fun getDouble(name: String): Double
    fun getArray(name: String): ReadableArray?
}

interface ReadableArray {
    fun size(): Int
    fun getMap(index: Int): ReadableMap?
}

interface WritableMap : ReadableMap {
    fun putString(key: String, value: String?)
    fun putBoolean(key: String, value: Boolean)
    fun putInt(key: String, value: Int)
    fun putDouble(key: String, value: Double)
    fun putArray(key: String, value: ReadableArray?)
    fun copy(): WritableMap
}

class WritableNativeMap : WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    override fun hasKey(name: String) = values.containsKey(name)
    override fun getString(name: String) = values[name] as String?
    override fun getBoolean(name: String) = values[name] as Boolean
    override fun getInt(name: String) = (values[name] as Number).toInt()
    override fun getDouble(name: String) = (values[name] as Number).toDouble()
    override fun getArray(name: String) = values[name] as ReadableArray?
    override fun putString(key: String, value: String?) { values[key] = value }
    override fun putBoolean(key: String, value: Boolean) { values[key] = value }
    override fun putInt(key: String, value: Int) { values[key] = value }
    override fun putDouble(key: String, value: Double) { values[key] = value }
    override fun putArray(key: String, value: ReadableArray?) { values[key] = value }
    override fun copy() = WritableNativeMap().also { it.values.putAll(values) }
    override fun toString() = values.toString()
}

class WritableNativeArray : ReadableArray {
    private val values = ArrayList<Any?>()

    fun pushMap(map: ReadableMap?) { values.add(map) }
    override fun size() = values.size
    override fun getMap(index: Int) = values[index] as ReadableMap?
}
