package com.app.adTranquilityPro.app.db

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import timber.log.Timber
import java.io.File

/**
 * Key-value store kept as one JSON object in the file that [fileProvider] gives. Every read and
 * write goes to the file, so values survive a new instance and any instance sees the others'
 * writes.
 */
class FilePreferences(
    private val gson: Gson,
    private val context: Context,
    private val fileProvider: () -> File
) {

    /**
     * The value stored under [key], read as the type of [default]; [default] when the key is
     * unset.
     */
    operator fun <T : Any> get(key: String, default: T): T? {
        synchronized(LOCK) {
            val element: JsonElement = readAll().get(key) ?: return default
            if (element.isJsonNull) return default
            return try {
                gson.fromJson(element, default.javaClass)
            } catch (e: Exception) {
                Timber.e(e)
                default
            }
        }
    }

    operator fun set(key: String, value: Any) {
        synchronized(LOCK) {
            val values = readAll()
            values.add(key, gson.toJsonTree(value))
            write(values)
        }
    }

    /**
     * Without external storage the provider's file has no directory; the app's cache directory
     * stands in for it then.
     */
    private fun file(): File =
        fileProvider().let { if (it.parentFile == null) File(context.cacheDir, it.name) else it }

    private fun readAll(): JsonObject {
        val file = file()
        if (!file.exists()) return JsonObject()
        return try {
            val parsed = JsonParser.parseString(file.readText())
            if (parsed.isJsonObject) parsed.asJsonObject else JsonObject()
        } catch (e: Exception) {
            Timber.e(e)
            JsonObject()
        }
    }

    private fun write(values: JsonObject) {
        val file = file()
        file.parentFile?.mkdirs()
        file.writeText(gson.toJson(values))
    }

    private companion object {
        val LOCK = Any()
    }
}
