/*
 * Wraps the app's SharedPreferences file, named after the package, with typed get and put calls
 * keyed by string. The accessor is picked from the runtime type of the default or value. Only
 * Long, String, Int, Boolean and Float are handled; any other type throws
 * IllegalArgumentException. The preferences object lives in the companion, so all callers read the
 * same file.
 */
package com.evnenix.android.iemoji.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.evnenix.android.iemoji.app.IEmojiApp

class PreferenceStore private constructor() {
    companion object {
        private val preferences: SharedPreferences =
                IEmojiApp.context.getSharedPreferences(IEmojiApp.context.packageName, Context.MODE_PRIVATE)

        /**
         * The constructor is private, so this lazily created object is the only instance.
         */
        val instance: PreferenceStore by lazy { PreferenceStore() }
    }

    /**
     * The type comes from the default, so get("count", 0) reads an Int. A null default matches no
     * branch and throws.
     */
    operator fun <T> get(key: String, default: T): T{
        @Suppress("UNCHECKED_CAST")
        return when(default){
            is Long -> preferences.getLong(key, default)
            is String -> preferences.getString(key, default)
            is Int -> preferences.getInt(key, default)
            is Boolean -> preferences.getBoolean(key, default)
            is Float -> preferences.getFloat(key, default)
            else -> throw IllegalArgumentException("SharedPreferences can't be get this type")
        } as T
    }

    @SuppressLint("CommitPrefEdits")
    fun <T> put(key: String, value: T){
        // apply() commits the edit in memory and writes to disk asynchronously.
        with(preferences.edit()){
            when(value){
                is Long -> putLong(key, value)
                is String -> putString(key, value)
                is Int -> putInt(key, value)
                is Boolean -> putBoolean(key, value)
                is Float -> putFloat(key, value)
                else -> throw IllegalArgumentException("SharedPreferences can't be set this type")
            }.apply()
        }
    }

    operator fun contains(key: String): Boolean{
        return preferences.contains(key)
    }
}
