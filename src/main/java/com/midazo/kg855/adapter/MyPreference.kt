/*
 * Reads and writes the language under the Language key of My_PREFERENCE, the same file
 * LoginActivity writes; unset reads return en.
 */
package com.midazo.kg855.adapter

import android.content.Context

/** Keeps the user's language. */
class MyPreference(context: Context) {
    private val sp = context.getSharedPreferences("My_PREFERENCE", Context.MODE_PRIVATE)

    fun getLanguage(): String? = sp.getString("Language", "en")

    fun setLanguage(lang: String) {
        sp.edit().putString("Language", lang).apply()
    }
}
